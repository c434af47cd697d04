/*
 * Syncs fav_books rows, each of which links two books by local id. In the payload both references
 * travel as book server ids. queryChanges converts local ids to server ids through versions rows
 * of type 3, and applyRemote converts them back. A row is inserted or updated only when both
 * referenced books are known locally.
 */
package com.valrovo.async;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class  FavBookSync implements SyncTable {
	private final String tableName;
	private int tableType;

	public FavBookSync() {
		this.tableName = "fav_books";
		this.tableType = 2;
	}

	public final int getTableType() {
		return this.tableType;
	}

	public final Cursor queryChanges(final SQLiteDatabase sqLiteDatabase) {
		// The inner joins drop any row whose book_id or fav_book has no book versions row with a
		// server id, so such a row is held back until both books are synced. The union part
		// returns modified-2 rows with null references.
		return sqLiteDatabase.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), v2.server_id, v3.server_id from fav_books h left join versions v on h._id = v.id and v.table_type = " + this.tableType + " inner join versions v2 on h.book_id = v2.id and v2.table_type = 3 and v2.server_id is not null inner join versions v3 on h.fav_book = v3.id and v3.table_type = 3 and v3.server_id is not null where v.modified > 0 or v.version is null union all select 2, 1, version, ifnull(server_id, -1 * id), null, null from versions where modified = 2 and table_type = " + this.tableType, (String[])null);
	}

	public final JSONArray applyRemote(final  JSONArray array, final SQLiteDatabase sqLiteDatabase, final int versionId, final int versionNumber, final int clientId, final String createdAt) throws SyncException, JSONException {
		final ContentValues contentValues = new ContentValues();
		// Both references point at books, so they are resolved with the books table type.
		final int tableType = 3;
		// A null reference becomes -1 and is then looked up like any other server id.
		final int serverBookId = !array.isNull(0) ? array.getInt(0) : -1;
		final int serverFavBookId = !array.isNull(1) ? array.getInt(1) : -1;
		final int bookLocalId = SyncVersions.findLocalId(serverBookId, tableType, sqLiteDatabase);
		final int favBookLocalId = SyncVersions.findLocalId(serverFavBookId, tableType, sqLiteDatabase);
		// If either book is unknown, the row is dropped and null is returned.
		if (bookLocalId == -1 || favBookLocalId == -1) {
			return null;
		}
		contentValues.put("book_id", Integer.valueOf(bookLocalId));
		contentValues.put("fav_book", Integer.valueOf(favBookLocalId));
		final int localId;
		// The fav_books row itself is looked up under this table's own type 2.
		if ((localId = SyncVersions.findLocalId(versionId, this.tableType, sqLiteDatabase)) == -1) {
			if (!SyncManager.shouldSkipInsert(clientId, createdAt, versionId, this.tableType, versionNumber, this.tableName)) {
				final long insert = sqLiteDatabase.insert(this.tableName, null, contentValues);
				SyncVersions.insertVersion(this.tableType, insert, versionId, versionNumber);
			}
		}
		else {
			sqLiteDatabase.update(this.tableName, contentValues, "_id = " + localId, (String[])null);
		}
		return null;
	}

	public final void deleteRemote(final SQLiteDatabase sqLiteDatabase, final JSONArray array) {
		for (int i = 0; i < array.length(); ++i) {
			try {
				final int serverId = array.getInt(i);
				// The local id is resolved first, because deleteVersion removes the versions row
				// that findLocalId reads.
				sqLiteDatabase.execSQL("delete from " + this.tableName + " where _id = " + SyncVersions.findLocalId(serverId, this.tableType, sqLiteDatabase));
			SyncVersions.deleteVersion(serverId, this.tableType);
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
		// All tables in this package except books return -1 here.
		return -1;
	}
}
