/*
 * Holds contacts in memory. install registers a single instance, and tests seed rows through rows.
 * insert and query both pick the table by the URI's first path segment, so profile, raw_contacts
 * and data each get their own list in one map. delete and update change nothing and report zero
 * rows.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's contacts provider (authority com.android.contacts), which Robolectric does not ship:
 * keeps the rows inserted per table (raw_contacts, data, groups) with an _id each and lists a
 * table back. Of selections only "column = ?" is applied (the app's other one asks for its visible groups).
 */
public class PhoneContacts extends ContentProvider {
	/**
	 * Each table is created on first use, so a query on an unseen table returns an empty cursor,
	 * not an error.
	 */
	public final Map<String, List<ContentValues>> tables = new HashMap<>();

	public static PhoneContacts install() {
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Returns the live list, so adding to it seeds later query results directly.
	 */
	public List<ContentValues> rows(String table) {
		return tables.computeIfAbsent(table, t -> new ArrayList<>());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = rows(uri.getPathSegments().get(0));
		ContentValues row = new ContentValues(values);
		// The id is the list size plus one before the add, so ids run 1, 2, 3 per table. The
		// returned URI appends the new size, which is the same id. For example, a third insert
		// into data gets _id 3 and the URI ends in /3.
		row.put("_id", rows.size() + 1);
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Only the first segment counts, so a URI carrying an id after the table name still lists
		// the whole table.
		List<ContentValues> rows = rows(uri.getPathSegments().get(0));
		Set<String> cols = new LinkedHashSet<>();
		for (ContentValues r : rows)
			cols.addAll(r.keySet());
		// A projection replaces the union of row keys. Columns a row lacks come back as null.
		if (projection != null)
			cols = new LinkedHashSet<>(java.util.Arrays.asList(projection));
		MatrixCursor c = new MatrixCursor(cols.toArray(new String[0]));
		for (ContentValues r : rows) {
			// Only "word = ?" selections filter. For example, "mimetype = ?" with args ["x"] keeps
			// rows whose mimetype equals x and skips rows without that column. Any other selection
			// returns every row.
			if (selection != null && selection.matches("\\w+ = \\?") && !args[0].equals(r.getAsString(selection.split(" ")[0])))
				continue;
			MatrixCursor.RowBuilder b = c.newRow();
			for (String col : cols)
				b.add(col, r.get(col));
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
