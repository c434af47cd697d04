/*
 * Syncs the last_search table, whose rows hold scope, time and query and have no references to
 * other tables. queryChanges sends changed rows and versions rows with modified 2. applyRemote
 * inserts or updates through versions rows of type 4.
 */
package com.valrovo.async;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchSync implements SyncTable {
	private String tableName;
	private int tableType;

	public SearchSync() {
		this.tableName = "last_search";
		this.tableType = 4;
	}

	public final int getTableType() {
		return this.tableType;
	}

	public final Cursor queryChanges(final SQLiteDatabase sqLiteDatabase) {
		// A plain left join is enough because the rows point at no other synced table.
		return sqLiteDatabase.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), h.scope, h.time, h.query from last_search h left join versions v on h._id = v.id and v.table_type = " + this.tableType + " where v.modified > 0 or version is null union all select 2, 1, version, ifnull(server_id, -1 * id), null, null, null from versions where modified = 2 and table_type = " + this.tableType, (String[])null);
	}

	public final JSONArray applyRemote(final JSONArray array, final SQLiteDatabase sqLiteDatabase, final int versionId, final int versionNumber, final int clientId, final String createdAt) throws JSONException {
		final String[] columns = { "scope", "time", "query" };
		final ContentValues contentValues = new ContentValues();
		// Index i maps to columns[i], so the payload has at most 3 entries.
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
		final int localId;
		// An unknown server id means a new row, unless shouldSkipInsert vetoes it.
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
				// The local id is resolved before the versions mapping is deleted.
				final int localId = SyncVersions.findLocalId(serverId, this.tableType, sqLiteDatabase);
				sqLiteDatabase.execSQL("delete from " + this.tableName + " where _id = " + localId);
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
		return -1;
	}
}
