/*
 * Syncs notes_labels, the link rows between labels of type 5 and notes of type 1; the link rows
 * themselves are type 6. Both the payload and queryChanges carry the server ids of the label and
 * the note. applyRemote resolves each to a local id and then inserts or updates the link.
 */
package com.valrovo.async;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class NotesLabelSync implements SyncTable {
	private String tableName;

	public NotesLabelSync() {
		this.tableName = "notes_labels";
	}

	public final int getTableType() {
		return 6;
	}

	public final Cursor queryChanges(final SQLiteDatabase sqLiteDatabase) {
		// The two inner joins hold back a link until both its label and its note have server ids.
		return sqLiteDatabase.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), v2.server_id, v3.server_id from " + this.tableName + " h left join versions v on h._id = v.id and v.table_type = " + this.getTableType() + " inner join versions v2 on h.label_id = v2.id and v2.table_type = 5 and v2.server_id is not null inner join versions v3 on h.note_id = v3.id and v3.table_type = 1 and v3.server_id is not null where v.modified > 0 or v.version is null union all select 2, 1, version,  ifnull(server_id, -1 * id), null, null from versions where modified = 2 and table_type = " + this.getTableType(), (String[])null);
	}

	public final JSONArray applyRemote(final JSONArray array, final SQLiteDatabase sqLiteDatabase, final int versionId, final int versionNumber, final int clientId, final String createdAt) throws SyncException, JSONException {
		final ContentValues contentValues = new ContentValues();
		final int serverLabelId = !array.isNull(0) ? array.getInt(0) : -1;
		final int labelLocalId = SyncVersions.findLocalId(serverLabelId, 5, sqLiteDatabase);
		// If the label is missing, the row is logged; if the note is missing, it is dropped
		// silently. Every path returns null.
		if (labelLocalId != -1) {
			contentValues.put("label_id", labelLocalId);
			final int serverNoteId = !array.isNull(1) ? array.getInt(1) : -1;
			final int noteLocalId = SyncVersions.findLocalId(serverNoteId, 1, sqLiteDatabase);
			if (noteLocalId != -1) {
				contentValues.put("note_id", noteLocalId);
				final int localId;
				// The literal 6 here must match getTableType.
				if ((localId = SyncVersions.findLocalId(versionId, 6, sqLiteDatabase)) == -1) {
					if (!SyncManager.shouldSkipInsert(clientId, createdAt, versionId, 6, versionNumber, this.tableName)) {
						final long insert = sqLiteDatabase.insert(this.tableName, null, contentValues);
						SyncVersions.insertVersion(6, insert, versionId, versionNumber);
					}
				}
				else {
					sqLiteDatabase.update(this.tableName, contentValues, "_id = " + localId, null);
				}
			}
		} else {
			System.out.println("### [NotesLabelsV1new] labelLocalId not founded  "+array.toString());
		}
		return null;
	}

	public final void deleteRemote(final SQLiteDatabase sqLiteDatabase, final JSONArray array) {
		for (int i = 0; i < array.length(); ++i) {
			try {
				final int serverId = array.getInt(i);
				// The local id is looked up before deleteVersion removes the mapping.
				final int localId = SyncVersions.findLocalId(serverId, 6, sqLiteDatabase);
				sqLiteDatabase.execSQL("delete from " + this.tableName + " where _id = " + localId);
				SyncVersions.deleteVersion(serverId, 6);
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
