/*
 * Drives the service's vCard adapter against the local XMPP server, with extra Smack clients
 * saving cards and roster entries beforehand. The first test checks that getAllUserInfo returns
 * each reachable contact's card followed by the user's own. It also checks that saving fields
 * keeps an avatar saved from another device. The second test makes the server reject a save and
 * checks that the listener hears false and that nothing is cached in the UserVCardInfo
 * preferences.
 */
package com.dralato.talkcat.service.dralato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;
import com.dralato.talkcat.service.aidl.IXmppFacade;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's vCard calls. */
@RunWith(RobolectricTestRunner.class)
public class DralaToVCardAdapterTest {
	@Test
	public void getAllUserInfoGivesEachContactsCardThenMine() throws Exception {
		TalkCatHost host = new TalkCatHost();
		String friend = Xmpp.account(), me = Xmpp.account();
		VCard card = new VCard();
		card.setFirstName("韩梅梅");
		card.setAddressFieldHome("LOCALITY", "广州");
		card.save(Xmpp.client(friend));
		XMPPConnection otherDevice = Xmpp.client(me);
		VCard withAvatar = new VCard();
		withAvatar.setAvatar(new byte[] { 1, 2, 3 });
		withAvatar.save(otherDevice);
		// The entry is added from another client before login, so the app's session finds the
		// friend when it loads its roster.
		otherDevice.getRoster().createEntry(friend + "@localhost", "韩梅梅", null);
		otherDevice.getRoster().createEntry("nobody@nowhere.example", "no answer", null); // left out, not waited for
		IXmppFacade service = Xmpp.login(host, me);

		DralaToVCardAdapter cards = (DralaToVCardAdapter) service.getIVCard();
		DralaToVCard mine = new DralaToVCard();
		mine.setName("李华");
		mine.setPhoneNumber("13712345678");
		assertTrue(cards.saveVCard(service.getUserInfo().getJid(), mine));
		// Runs on a separate thread with a 60 second limit, so a stalled lookup fails the test
		// instead of hanging it.
		List<DralaToVCard> all = Executors.newSingleThreadExecutor().submit(cards::getAllUserInfo).get(60, TimeUnit.SECONDS);
		// Two cards come back: the friend's first, then the user's own. The unreachable contact
		// adds none.
		assertEquals(2, all.size());
		assertEquals("韩梅梅", all.get(0).getName());
		assertEquals("广州", all.get(0).getCity());
		assertEquals("李华", all.get(1).getName());
		assertEquals("13712345678", all.get(1).getPhoneNumber());
		assertArrayEquals(new byte[] { 1, 2, 3 }, all.get(1).getAvatar()); // saving the fields keeps the avatar
	}

	@Test
	public void aSaveTheServerRefusesIsToldAsFailedAndNotKept() throws Exception {
		TalkCatHost host = new TalkCatHost();
		String me = Xmpp.account();
		IXmppFacade service = Xmpp.login(host, me);
		DralaToVCardAdapter cards = (DralaToVCardAdapter) service.getIVCard();
		List<Boolean> told = new CopyOnWriteArrayList<Boolean>();
		cards.addVCardListener(new IVCardListener.Stub() {
			public void getVCard(DralaToVCard vcard) {
			}

			public void saveSuccess(boolean isSuccess) {
				told.add(isSuccess);
			}
		});
		DralaToVCard mine = new DralaToVCard();
		mine.setName("李华");
		File store = new File("stubs/data/prosody/localhost/vcard/" + me + ".dat");
		store.mkdirs(); // Prosody cannot write the card there and answers the save with an error
		try {
			assertFalse(cards.saveVCard(service.getUserInfo().getJid(), mine));
		} finally {
			// Removes the blocking directory and a tilde-suffixed sibling path, even when the
			// assertion fails.
			store.delete();
			new File(store.getPath() + "~").delete();
		}
		// Exactly one saveSuccess call is expected, and it carries false.
		assertEquals(Arrays.asList(false), told);
		// A refused save must leave no name in the UserVCardInfo preferences.
		assertNull(host.app.getSharedPreferences("UserVCardInfo", 0).getString("name", null));
	}
}
