/*
 * Logs the service in against the local XMPP server and checks how incoming voice files are
 * handled. The first test has a second Smack client offer files to the app's Smack resource, then
 * inspects the audio folder, the message rows and the notification, and opens the chat from that
 * notification. The second test puts files in the relay stub's folder and expects them at a
 * listener instead, because that friend's chat is open.
 */
package com.dralato.talkcat.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;
import com.dralato.talkcat.service.dralato.DralaToFileTransfer;
import com.dralato.talkcat.service.dralato.IFileTransferListener;
import com.dralato.talkcat.service.dralato.MessageText;
import com.dralato.talkcat.ui.PhoneVoiceActivity;
import com.dralato.talkcat.utils.DralaToEnvironmentShare;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice files from a friend, by XMPP file transfer and from the relay. */
@RunWith(RobolectricTestRunner.class)
public class DralaToFileTransferTest {
	private final TalkCatHost host = new TalkCatHost();
	/**
	 * Both tests read posted notifications through this manager: the first expects one, the second
	 * none.
	 */
	private final NotificationManager notes = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void fileTransferIsStoredUnplayedAndItsNotificationOpensTheChat() throws Exception {
		String me = Xmpp.account(), friend = Xmpp.account();
		Xmpp.login(host, me);
		File sent = File.createTempFile("voice", ".amr");
		Files.write(sent.toPath(), new byte[] { 1, 2, 3 });
		XMPPConnection friendClient = Xmpp.client(friend);
		FileTransferNegotiator offers = FileTransferNegotiator.getInstanceFor(friendClient);
		offers.negotiateOutgoingTransfer(me + "@localhost/Smack", offers.getNextStreamID(), "lost.amr", 1, "voice", 10000);
		// accepted, but its stream never comes: the failed transfer is neither stored nor announced
		assertFalse(host.until(16000, () -> !shadowOf(notes).getAllNotifications().isEmpty()));
		FileTransferManager friendSends = new FileTransferManager(friendClient);
		// This name climbs out of the audio folder, so the checks below expect it to be neither
		// stored as a row nor written beside that folder.
		friendSends.createOutgoingFileTransfer(me + "@localhost/Smack").sendStream(new ByteArrayInputStream(new byte[1]), "../out.amr", 1, "voice");
		friendSends.createOutgoingFileTransfer(me + "@localhost/Smack").sendFile(sent, "voice");
		// Waits up to 20 seconds for the first notification, which the checks below take to be the
		// voice file's.
		assertTrue(host.until(20000, () -> !shadowOf(notes).getAllNotifications().isEmpty()));
		// The received file keeps the sender's temp file name inside the audio record folder.
		File got = new File(DralaToEnvironmentShare.getAudioRecordDir(), sent.getName());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(got.toPath()));
		List<MessageText> stored = new DralaToDatabaseHelp(host.app).readHisMes(me, friend, 0, 20);
		assertEquals(1, stored.size()); // a name leaving the audio folder is refused
		assertFalse(new File(DralaToEnvironmentShare.getAudioRecordDir().getParentFile(), "out.amr").exists());
		assertEquals(got.getAbsolutePath(), stored.get(0).getMessage());
		assertEquals(4, stored.get(0).getMessageType());
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		// The notification's PendingIntent is unwrapped to the Intent it would fire. Starting that
		// Intent must open the chat, showing the friend as name(name) together with the play
		// label.
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertTrue(host.start(open) instanceof PhoneVoiceActivity);
		assertTrue(host.until(3000, () -> host.screen().contains(friend + "(" + friend + ")") && host.screen().contains("播放")));
	}

	@Test
	public void relayFilesGoToTheListenerWhileTheFriendIsOpen() throws Exception {
		// The friend needs no XMPP account, because its files are placed straight into the relay
		// stub's folder.
		String me = Xmpp.account(), friend = "139" + System.currentTimeMillis() % 100000000;
		DralaToFileTransfer transfer = (DralaToFileTransfer) Xmpp.login(host, me).getIFileTransfer();
		File waiting = new File("stubs/data/relay/" + me + "@localhost/" + friend);
		waiting.mkdirs();
		Files.write(new File(waiting, "a.amr").toPath(), new byte[] { 1 });
		// The sizes differ (1 byte and 20000 bytes), so each callback can be matched to its file
		// by name and length.
		Files.write(new File(waiting, "b.amr").toPath(), new byte[20000]);
		List<String> heard = new CopyOnWriteArrayList<String>();
		transfer.addListener(new IFileTransferListener.Stub() {
			public void audioRevDone(String path, long id) {
				heard.add(new File(path).getName() + " " + new File(path).length() + " " + id);
			}
		});
		// The friend's chat is opened before the socket starts. That is the condition under which
		// the files are expected at the listener and not as a notification.
		transfer.open(friend);
		transfer.startSocket(friend);
		// Success needs both callbacks and an empty relay folder, so received files must also
		// leave the relay.
		assertTrue(host.until(20000, () -> heard.size() == 2 && waiting.list().length == 0));
		List<MessageText> stored = new DralaToDatabaseHelp(host.app).readHisMes(me, friend, 0, 20);
		// Each callback id must equal the database id of the matching stored row, in the order a
		// then b.
		assertEquals("a.amr 1 " + stored.get(0).getmId(), heard.get(0));
		assertEquals("b.amr 20000 " + stored.get(1).getmId(), heard.get(1));
		assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
	}
}
