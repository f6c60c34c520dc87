/*
 * Checks the message store's queries directly. write stores a message for user "u" from sender 2
 * with a given type and returns writeMessage's result; bodies joins a page's bodies for
 * comparison. The tests cover paging, where the offset counts from the newest and each page is
 * oldest first, marking a voice message read, deleting one row by content and time, an upgrade
 * that empties the store, and deleting by age range.
 */
package com.dralato.talkcat.utils.dralato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.dralato.talkcat.TalkCatHost;
import com.dralato.talkcat.Xmpp;
import com.dralato.talkcat.service.dralato.MessageText;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message store's count, pages, mark read and deletes, each for one user and friend only. */
@RunWith(RobolectricTestRunner.class)
public class DralaToDatabaseHelpTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private final TalkCatHost host = new TalkCatHost();
	private DralaToDatabaseHelp store;

	private long write(String friend, String body, long time, int type) {
		// The returned value serves as the row id that updateVoiceMessageType takes.
		return store.writeMessage(new MessageText(null, null, body, false, new Date(time), 2, type), "u", friend);
	}

	private String bodies(List<MessageText> page) {
		StringBuilder sb = new StringBuilder();
		for (MessageText m : page) {
			sb.append(m.getMessage()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void pagesAreNewestPagesOldestFirstAndMarkReadAndDeleteByContentHitOneRow() throws Exception {
		Xmpp.start(host);
		store = new DralaToDatabaseHelp(host.app);
		long t = System.currentTimeMillis() - DAY;
		long voice = 0;
		for (int i = 0; i < 25; i++) {
			voice = write("f", "m" + i, t + i * 1000, i == 24 ? 4 : 1);
		}
		// Same body and time for friend g, so counts and deletes must filter by friend as well as
		// content.
		write("g", "m3", t + 3000, 1);
		assertEquals(25, store.getHisMessageCount("u", "f"));
		// Offset 0, count 20 takes the newest 20 rows, m5 to m24, listed oldest first.
		assertEquals("m5 m6 m7 m8 m9 m10 m11 m12 m13 m14 m15 m16 m17 m18 m19 m20 m21 m22 m23 m24", bodies(store.readHisMes("u", "f", 0, 20)));
		assertEquals("m0 m1 m2 m3 m4", bodies(store.readHisMes("u", "f", 20, 20)));
		// Offset 23 of 25 rows leaves only the two oldest, m0 and m1.
		assertEquals("m0 m1", bodies(store.readHisMes("u", "f", 23, 20)));
		// voice is m24's id, the only type 4 row; afterwards the newest row has type 2.
		store.updateVoiceMessageType(voice);
		assertEquals(2, store.readHisMes("u", "f", 0, 1).get(0).getMessageType());
		// Only f's m3 goes; g's m3 with the same time is kept.
		store.deleteByMessageContentAndTime("m3", t + 3000, "u", "f");
		assertEquals("m0 m1 m2 m4", bodies(store.readHisMes("u", "f", 20, 20)));
		assertEquals(1, store.getHisMessageCount("u", "g"));
	}

	@Test
	public void anUpgradeStartsTheStoreAfreshAndItStillStoresMessages() throws Exception {
		Xmpp.start(host);
		store = new DralaToDatabaseHelp(host.app);
		write("f", "old", System.currentTimeMillis(), 1);
		SQLiteDatabase db = store.getWritableDatabase();
		// After the upgrade the store is empty, yet writes still work, so the table is created
		// again.
		store.onUpgrade(db, 1, 2);
		db.close();
		assertEquals(0, store.getHisMessageCount("u", "f"));
		write("f", "new", System.currentTimeMillis(), 1);
		assertEquals(1, store.getHisMessageCount("u", "f"));
	}

	@Test
	public void rangesDeleteWhatIsOlderThanTodayThreeDaysAMonthThreeMonthsOrAllAndAnUnknownOneNothing() throws Exception {
		Xmpp.start(host);
		store = new DralaToDatabaseHelp(host.app);
		int[] ranges = { DralaToDatabaseHelp.TODAY, DralaToDatabaseHelp.THREEDAYS, DralaToDatabaseHelp.AMONTH,
				DralaToDatabaseHelp.THREEMONTHS, DralaToDatabaseHelp.ALL, 9 };
		long now = System.currentTimeMillis();
		for (int range : ranges) {
			// Ages of 0, 2, 10, 60 and 100 days. Each range has its own friend, so the deletes
			// never touch one another's rows.
			for (long age : new long[] { 0, 2 * DAY, 10 * DAY, 60 * DAY, 100 * DAY }) {
				write("r" + range, "age " + age, now - age, 1);
			}
		}
		int[] kept = new int[ranges.length];
		// All deletes run before any count, so a delete that hit another friend's rows would show.
		for (int i = 0; i < ranges.length; i++) {
			store.deleteHisMessage("u", "r" + ranges[i], ranges[i]);
		}
		for (int i = 0; i < ranges.length; i++) {
			kept[i] = store.getHisMessageCount("u", "r" + ranges[i]);
		}
		// Today keeps age 0, three days keeps 0 and 2, a month keeps 3 rows, three months 4, all
		// keeps none, and unknown range 9 keeps all 5.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 0, 5 }, kept);
	}
}
