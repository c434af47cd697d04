/*
 * Syncs the notes table. Its payload is date, last_modified_date, title, body and _order, with no
 * references to other tables. On apply it also derives searchable copies of the title and body.
 * For each, Jsoup strips the HTML to text, then TextNormalizer removes accents and normalizes, and
 * the result is trimmed. The copies are stored in title_normalized and body_normalized.
 */
package com.valrovo.async;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.text.TextNormalizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Jsoup;

public class NoteSync implements SyncTable {
	private String tableName;

	public NoteSync() {
		this.tableName = "notes";
	}

	public final int getTableType() {
		return 1;
	}

	public final Cursor queryChanges(final SQLiteDatabase sqLiteDatabase) {
		// The table type is written here as a literal 1, which must stay equal to getTableType.
		return sqLiteDatabase.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), h.date, h.last_modified_date, h.title, h.body, h._order from notes h left join versions v on h._id = v.id and v.table_type = 1 where v.modified > 0 or version is null union all select 2, 1, version,  ifnull(server_id, -1 * id), null, null, null, null, null from versions where modified = 2 and table_type = 1", (String[])null);
	}

	public final JSONArray applyRemote(final JSONArray array, final SQLiteDatabase sqLiteDatabase, final int versionId, final int versionNumber, final int clientId, final String createdAt) throws JSONException {
		final ContentValues contentValues = new ContentValues();
		final String[] columns = { "date", "last_modified_date", "title", "body", "_order" };
		// Index i maps to columns[i], so the payload has at most 5 entries.
		for (int i = 0; i < array.length(); ++i) {
			String value;
			if (array.isNull(i)) {
				value = null;
			}
			else {
				value = array.getString(i);
			}
			contentValues.put(columns[i], value);
		}
		String title;
		// A null title is treated as empty so that Jsoup always gets a string.
		if (contentValues.getAsString("title") == null) {
			title = "";
		}
		else {
			title = contentValues.getAsString("title");
		}
		// The order is: HTML to plain text, accent removal, normalization, trim.
		final String titleNormalized = TextNormalizer.normalize(TextNormalizer.removeAccents(Jsoup.parse(title).text())).trim();
		String body;
		if (contentValues.getAsString("body") == null) {
			body = "";
		}
		else {
			body = contentValues.getAsString("body");
		}
		final String bodyNormalized = TextNormalizer.normalize(TextNormalizer.removeAccents(Jsoup.parse(body).text())).trim();
		contentValues.put("title_normalized", titleNormalized);
		contentValues.put("body_normalized", bodyNormalized);
		final int[] modified = { 0 };
		// The local id and the modified flag are read in one query, instead of through
		// findLocalId.
		final Cursor cursor = sqLiteDatabase.rawQuery("select id, modified from versions where server_id = " + versionId + " and table_type = " + this.getTableType(), (String[])null);
		int localId = -1;
		if (cursor.moveToFirst()) {
			localId = cursor.getInt(0);
			modified[0] = cursor.getInt(1);
		}
		cursor.close();
		if (localId == -1) {
			if (!SyncManager.shouldSkipInsert(clientId, createdAt, versionId, this.getTableType(), versionNumber, this.tableName)) {
				SyncVersions.insertVersion(this.getTableType(), sqLiteDatabase.insert(this.tableName, null, contentValues), versionId, versionNumber);
			}
		}
		else {
			// A modified value of 1 is only logged; the update below still overwrites the local
			// row.
			if (modified[0] == 1) {
				System.out.println("### synv notes modified[0] = " + modified[0] + " title = " + contentValues.getAsString("title"));
			}
			sqLiteDatabase.update(this.tableName, contentValues, "_id = " + localId, (String[])null);
		}
		return null;
	}

	public final void deleteRemote(final SQLiteDatabase sqLiteDatabase, final JSONArray array) {
		for (int i = 0; i < array.length(); ++i) {
			try {
				final int serverId = array.getInt(i);
				// The literal 1 here must match getTableType.
				final int localId = SyncVersions.findLocalId(serverId, 1, sqLiteDatabase);
				sqLiteDatabase.execSQL("delete from " + this.tableName + " where _id = " + localId);
				SyncVersions.deleteVersion(serverId, 1);
			}
			catch (JSONException ex) {
			ex.printStackTrace();
		}
		}
	}

	public final String getTableName() {
		return this.tableName;
	}

	public final int getPriority() {
		return -1;
	}
}
