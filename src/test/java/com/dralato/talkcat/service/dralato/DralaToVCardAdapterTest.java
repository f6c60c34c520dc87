package com.dralato.talkcat.service.dralato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;
import com.dralato.talkcat.service.aidl.IXmppFacade;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the service's vCard calls. */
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
		otherDevice.getRoster().createEntry(friend + "@localhost", "韩梅梅", null);
		IXmppFacade service = Xmpp.login(host, me);

		DralaToVCardAdapter cards = (DralaToVCardAdapter) service.getIVCard();
		DralaToVCard mine = new DralaToVCard();
		mine.setName("李华");
		mine.setPhoneNumber("13712345678");
		assertTrue(cards.saveVCard(service.getUserInfo().getJid(), mine));
		List<DralaToVCard> all = cards.getAllUserInfo();
		assertEquals(2, all.size());
		assertEquals("韩梅梅", all.get(0).getName());
		assertEquals("广州", all.get(0).getCity());
		assertEquals("李华", all.get(1).getName());
		assertEquals("13712345678", all.get(1).getPhoneNumber());
	}
}
