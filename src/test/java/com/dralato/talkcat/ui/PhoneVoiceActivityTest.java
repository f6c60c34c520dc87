/*
 * Drives the chat screen end to end. It seeds 25 messages for a fresh friend in the local store
 * and opens the chat. It then checks paging, playing an unheard voice message, and recording a new
 * one by holding the talk panel, followed by the upload and the SMS that announces it. The store,
 * the list adapter and the shadowed SmsManager are checked against each other, so the steps must
 * run in this order: each later count (25, then 26) depends on the rows written before it. The
 * last part points external storage below a plain file so recording fails, then leaves the chat
 * and returns to see the newest page reload.
 */
package com.dralato.talkcat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralato.host.RealSmsManager;
import com.dralato.talkcat.R;
import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;
import com.dralato.talkcat.service.dralato.MessageText;
import com.dralato.talkcat.utils.DralaToEnvironmentShare;
import com.dralato.talkcat.utils.dralato.DralaToDatabaseHelp;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The chat, opened as the friend list opens it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVoiceActivityTest {
	private final TalkCatHost host = new TalkCatHost();

	@Test
	public void pagesPlaysAndMarksReadAndARecordingIsStoredUploadedAndAnnouncedBySms() throws Exception {
		// "138" plus up to 8 digits of the clock gives each run a friend with no earlier history
		// in the store.
		String me = Xmpp.account(), friend = "138" + System.currentTimeMillis() % 100000000;
		Xmpp.login(host, me);
		DralaToDatabaseHelp store = new DralaToDatabaseHelp(host.app);
		long t = System.currentTimeMillis() - 3600000;
		for (int i = 0; i < 24; i++) {
			// The 24 text messages all have type 1 and alternate the sender field between 1 and 2,
			// each a second apart, so their order is fixed by time.
			store.writeMessage(new MessageText(null, null, "m" + i, false, new Date(t + i * 1000), i % 2 + 1, 1), me, friend);
		}
		String unheard = new File(DralaToEnvironmentShare.getAudioRecordDir(), "unheard.amr").getPath();
		// The newest row, type 4, has a file path as its body; later steps read it back as the top
		// row of readHisMes(me, friend, 0, 1).
		store.writeMessage(new MessageText(null, null, unheard, false, new Date(t + 24000), 2, 4), me, friend);
		// Registering a 60-second duration for that path lets the shadow MediaPlayer play it
		// without any real audio data.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unheard), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's SD card
		PhoneVoiceActivity chat = (PhoneVoiceActivity) host.start(new Intent(host.app, PhoneVoiceActivity.class)
				.putExtra("userName", friend).putExtra("userPhone", friend));
		// The first page holds the newest 20 of the 25 rows, so the earlier-messages link reads
		// 20/25.
		assertTrue(host.until(3000, () -> host.screen().contains("显示更早的消息(20/25)")));
		ListView list = (ListView) chat.findViewById(R.id.dralato_chat_messagelist);
		// Pages are shown oldest first, so position 19, the last row of the page, is the unheard
		// voice message.
		list.getAdapter().getView(19, null, list).findViewById(R.id.playvoice).performClick();
		host.run(100);
		// The row is built again after the click so the views show the state left by playback.
		View row = list.getAdapter().getView(19, null, list);
		assertEquals("暂停 已读", ((TextView) row.findViewById(R.id.mess)).getText() + " " + ((TextView) row.findViewById(R.id.voiceread)).getText());
		// Playing marks the message read in the store as well as on screen: its type goes from 4
		// to 2.
		assertEquals(2, store.readHisMes(me, friend, 0, 1).get(0).getMessageType());

		// The extracted shadow records every sent text in sent; before marks where this
		// recording's parts will start.
		RealSmsManager sms = (RealSmsManager) Shadow.extract(SmsManager.getDefault());
		int before = sms.sent.size();
		View panel = chat.findViewById(R.id.dralato_chat_talk_panel);
		// Down, 300 ms of run time, then up is one held press, long enough to produce a recording.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		host.run(300);
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 0, 0, 0));
		MessageText recorded = store.readHisMes(me, friend, 0, 1).get(0);
		File file = new File(recorded.getMessage());
		assertEquals(DralaToEnvironmentShare.getAudioRecordDir(), file.getParentFile());
		assertTrue(file.exists() && recorded.getFrom() == 1 && recorded.getMessageType() == 2);
		// Upload and SMS happen after the press, so the test waits until the last sent part ends
		// with the recorded file's name.
		assertTrue(host.until(10000, () -> sms.sent.size() > before && sms.sent.get(sms.sent.size() - 1).endsWith(file.getName())));
		// The upload is stored under a name ending in "_" plus the local file name, and exactly
		// one such file must exist.
		String[] uploaded = new File("stubs/data/files").list((dir, name) -> name.endsWith("_" + file.getName()));
		assertEquals(1, uploaded.length);
		List<String> parts = new ArrayList<String>();
		// The expected text is split with the same divideMessage, and each part gets the "friend:
		// " prefix that sent uses, so the sent parts must match one for one.
		for (String part : SmsManager.getDefault().divideMessage(me + "给你发来一条语音消息，点击收听：http://service.example/files/" + uploaded[0])) {
			parts.add(friend + ": " + part);
		}
		assertEquals(parts, sms.sent.subList(before, sms.sent.size()));

		// The recording was appended to the open page, so the link now reads 21/26; clicking it
		// loads the rest and the oldest row, m0, comes first.
		host.click("显示更早的消息(21/26)");
		assertTrue(host.until(1000, () -> host.screen().contains("显示更早的消息(26/26)")));
		assertEquals("m0", ((MessageText) list.getAdapter().getItem(0)).getMessage());

		// A press whose file the SD card cannot take sends nothing, not even the last recording.
		File full = new File(DralaToEnvironmentShare.getAudioRecordDir(), "full");
		// A plain file named full sits where a folder would go, so any storage path below it
		// cannot be created.
		full.createNewFile();
		ShadowEnvironment.setExternalStorageDirectory(new File(full, "sd").toPath());
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("录音失败", ShadowToast.getTextOfLatestToast());
		// The failed press wrote no row, so the count stays at 26.
		assertEquals(26, store.getHisMessageCount(me, friend));
		// Leaving the chat and coming back shows the newest page again.
		host.start(new Intent(host.app, Settings.class));
		host.top().finish();
		assertTrue(host.until(3000, () -> host.screen().contains("显示更早的消息(20/26)")));
		assertEquals(recorded.getMessage(), ((MessageText) list.getAdapter().getItem(19)).getMessage());
	}
}
