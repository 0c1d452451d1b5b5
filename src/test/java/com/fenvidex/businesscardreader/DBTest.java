package com.fenvidex.businesscardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's database, created fresh and upgraded from each older version; connection rows edited. */
@RunWith(RobolectricTestRunner.class)
public class DBTest {
	@Test
	public void createsFreshAndUpgradesFromEveryOlderVersion() {
		Context ctx = RuntimeEnvironment.getApplication();
		String path = ctx.getDatabasePath(DB.DATABASE_NAME).getPath();
		String fresh = null;
		for (int v = 1; v < 14; v++) {
			ctx.deleteDatabase(DB.DATABASE_NAME);
			DB current = new DB(ctx);
			SQLiteDatabase db = current.getWritableDatabase();
			if (fresh == null) {
				fresh = schema(db);
				for (String t : new String[]{"contact", "phone", "address", "email", "web", "messenger", "social_network",
						"enrichment", "location", "urls", "crm", "log", "baner"})
					assertTrue(t, fresh.contains("\n" + t + "("));
				assertTrue(fresh, fresh.contains("custom_field TEXT,pred_custom_value TEXT,)"));
			}
			current.close();
			// version v as the upgrade steps imply it: the fresh schema less what the steps from v on
			// add (urls came with 2, crm and log with 3, baner with 8, log.custom_field and
			// pred_custom_value with 12, the crm rows above the highest _id of v's types)
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
			if (v < 2) db.execSQL("drop table urls");
			if (v < 3) {
				db.execSQL("drop table crm");
				db.execSQL("drop table log");
			} else {
				if (v < 12) {
					db.execSQL("alter table log drop column custom_field");
					db.execSQL("alter table log drop column pred_custom_value");
				}
				db.execSQL("insert into log (crm_id, nameConn, login) values (2, 'Old conn', 'ann')");
				db.execSQL("delete from crm where _id > " + new int[]{0, 0, 0, 25, 26, 26, 26, 27, 27, 28, 30, 31, 31, 33}[v]);
			}
			if (v < 8) db.execSQL("drop table baner");
			db.execSQL("insert into contact (date_time, first_name) values (1, 'Ann')");
			db.setVersion(v);
			db.close();

			current = new DB(ctx);
			db = current.getWritableDatabase();
			assertEquals("from v" + v, fresh, schema(db));
			// every CRM type of crm_set_array, as a fresh database has them
			assertArrayEquals("from v" + v, new String[]{"1", v < 3 ? "0" : "1", "34"}, DBManager.getSingleRow(db,
					"select (select count(*) from contact where first_name='Ann'), (select count(*) from log where login='ann'), (select count(*) from crm)", 3));
			current.close();
		}
	}

	@Test
	public void connectionRowsEditedThroughDBManager() throws Exception {
		Context ctx = Host.start();
		AtomicInteger refreshes = new AtomicInteger();
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshes.incrementAndGet();
			}
		}, new IntentFilter("aa.refresh.list.broadcast"));

		int id = (int) DBManager.changeTableLog(-1, 2, "Sales", "", "http://crm.example", "ann", "pw", "", "", 1, 1, "", "", true);
		assertTrue(id > 0);
		assertEquals(1, DBManager.changeTableLog(id, 2, "Sales", "", "http://crm2.example", "ann", "pw2", "", "", 0, 1, "f", "v", false));
		assertEquals(1, DBManager.changeNameConnTableLog(id, "Team"));
		assertArrayEquals(new String[]{"Team", "http://crm2.example", "pw2", "0", "f", "v"}, DBManager.getSingleRow(null,
				"select nameConn, url, psw, is_lead, custom_field, pred_custom_value from log where _id=" + id, 6));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, refreshes.get());
		DBManager.deleteFtomTableLog(id);
		assertNull(DBManager.getSingleRow(null, "select _id from log where _id=" + id, 1));
	}

	/** Each table (but SQLite's own) with its columns and their types, in order. */
	private static String schema(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		try (Cursor t = db.rawQuery("select name from sqlite_master where type='table' and name not like 'sqlite%' order by name", null)) {
			while (t.moveToNext()) {
				sb.append('\n').append(t.getString(0)).append('(');
				try (Cursor c = db.rawQuery("pragma table_info(" + t.getString(0) + ")", null)) {
					while (c.moveToNext())
						sb.append(c.getString(1)).append(' ').append(c.getString(2).toUpperCase()).append(',');
				}
				sb.append(')');
			}
		}
		return sb.toString();
	}
}
