/*
 * Syncs highlight rows, each tied to a book. The payload's first value is the book's server id,
 * and the eleven column values follow it. queryChanges converts the local book_id to that server
 * id through a type-3 versions row. applyRemote resolves it back before it inserts or updates,
 * under versions rows of type 0.
 */
package com.valrovo.async;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class HighlightSync implements SyncTable {
	private String tableName;

	public HighlightSync() {
		this.tableName = "highlight";
	}

	public final int getTableType() {
		return 0;
	}

	public final Cursor queryChanges(final SQLiteDatabase sqLiteDatabase) {
		// The inner join holds back highlights whose book has no server id yet. The data columns
		// are selected in the same order as the columns array in applyRemote. The second part pads
		// to 16 columns with 12 nulls.
		return sqLiteDatabase.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), v2.server_id, h.start_index, h.block_number, h.end_index, h.color, h.description_title, h.description_text, h.note, h.page_in_book,h.ref, h.related_id , h.book_number from highlight h left join versions v on h._id = v.id and v.table_type = " + this.getTableType() + " inner join versions v2 on h.book_id = v2.id and v2.table_type = 3 and v2.server_id is not null where v.modified > 0 or v.version is null union all select 2, 1, version,  ifnull(server_id, -1 * id), null, null, null, null, null, null, null, null, null, null, null, null from versions where modified = 2 and table_type = " + this.getTableType(), (String[])null);
	}

	public final JSONArray applyRemote(final JSONArray array, final SQLiteDatabase sqLiteDatabase, final int versionId, final int versionNumber, final int clientId, final String createdAt) throws SyncException, JSONException {
		// Payload index k+1 maps to columns[k], so a full row has 12 entries.
		final String[] columns = { "start_index", "block_number", "end_index", "color", "description_title", "description_text", "note", "page_in_book", "ref", "related_id", "book_number" };
		final ContentValues contentValues = new ContentValues();
		// Index 0 holds the book's server id, the columns follow it
		for (int i = 1; i < array.length(); ++i) {
			String value;
			if (array.isNull(i)) {
				value = null;
			}
			else {
				value = array.getString(i);
			}
			contentValues.put(columns[i - 1], value);
		}
		final int tableType = 3;
		// A null book reference becomes -1 and is looked up like any other id.
		final int serverBookId = !array.isNull(0) ? array.getInt(0) : -1;
		final int bookLocalId = SyncVersions.findLocalId(serverBookId, tableType, sqLiteDatabase);
		if (bookLocalId == -1) {
			// When the book is not known locally, the row is returned unchanged and the values
			// built so far are discarded.
			return array;
		}
		contentValues.put("book_id", Integer.valueOf(bookLocalId));
		final int localId;
		if ((localId = SyncVersions.findLocalId(versionId, this.getTableType(), sqLiteDatabase)) == -1) {
			if (!SyncManager.shouldSkipInsert(clientId, createdAt, versionId, this.getTableType(), versionNumber, this.tableName)) {
				// The id of the new highlight row goes straight into the new versions row.
				SyncVersions.insertVersion(this.getTableType(), sqLiteDatabase.insert(this.tableName, null, contentValues), versionId, versionNumber);
			}
		}
		else {
			// The update also rewrites book_id from the resolved book.
			sqLiteDatabase.update(this.tableName, contentValues, "_id = " + localId, (String[])null);
		}
		return null;
	}

	public final void deleteRemote(final SQLiteDatabase sqLiteDatabase, final JSONArray array) {
		for (int i = 0; i < array.length(); ++i) {
			try {
				final int serverId = array.getInt(i);
				// The local id is looked up before deleteVersion removes the mapping that
				// findLocalId depends on.
				final int localId = SyncVersions.findLocalId(serverId, this.getTableType(), sqLiteDatabase);
				sqLiteDatabase.execSQL("delete from " + this.tableName + " where _id = " + localId);
				SyncVersions.deleteVersion(serverId, this.getTableType());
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
