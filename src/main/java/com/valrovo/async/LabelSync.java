/*
 * Syncs the labels table, whose rows form a tree through parent_id, with 0 for a top-level label.
 * The payload holds the parent's server id, name, date and an optional _order. queryChanges sends
 * the parent's server id for child labels and 0 for top-level ones. applyRemote turns a non-zero
 * parent server id back into a local id before it inserts or updates.
 */
package com.valrovo.async;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class LabelSync implements SyncTable {
	private String tableName;

	public LabelSync() {
		this.tableName = "labels";
	}

	public final int getTableType() {
		return 5;
	}

	public final Cursor queryChanges(final SQLiteDatabase sqLiteDatabase) {
		// There are three parts. Child labels are inner joined to their parent's type-5 versions
		// row, so they are held back until the parent has a server id. Top-level labels send
		// parent_id 0 as it is. Versions rows with modified 2 send ids only.
		return sqLiteDatabase.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), v2.server_id, h.name, h.date, h._order from labels h left join versions v on h._id = v.id and v.table_type = " + this.getTableType() + " inner join versions v2 on h.parent_id = v2.id and v2.table_type = " + this.getTableType() + " and v2.server_id is not null where v.modified > 0 or v.version is null union all select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), h.parent_id, h.name, h.date, h._order from labels h left join versions v on h._id = v.id and v.table_type = " + this.getTableType() + " where h.parent_id = 0 and (v.modified > 0 or v.version is null) union all select 2, 1, version,  ifnull(server_id, -1 * id), null, null, null, null from versions where modified = 2 and table_type = " + this.getTableType(), (String[])null);
	}

	public final JSONArray applyRemote(final JSONArray array, final SQLiteDatabase sqLiteDatabase, final int versionId, final int versionNumber, final int clientId, final String createdAt) throws SyncException, JSONException {
		final String[] columns = { "name", "date" };
		final ContentValues contentValues = new ContentValues();
		// Payload index 0 is the parent, so name and date come from indexes 1 and 2.
		for (int i = 0; i < 2; ++i) {
			String value;
			if (array.isNull(i + 1)) {
				value = null;
			}
			else {
				value = array.getString(i + 1);
			}
			contentValues.put(columns[i], value);
		}
		// _order is written only when the payload has at least 4 entries, so a 3-entry update
		// leaves the stored _order as it was.
		if (array.length() >= 4) {
			String order;
			if (array.isNull(3)) {
				order = null;
			}
			else {
				order = array.getString(3);
			}
			contentValues.put("_order", order);
		}
		final int serverParentId = !array.isNull(0) ? array.getInt(0) : -1;
		// A null parent becomes -1, which is not 0, so it is looked up like any server id.
		if (serverParentId != 0) {
			final int parentLocalId = SyncVersions.findLocalId(serverParentId, this.getTableType(), sqLiteDatabase);
			if (parentLocalId == -1) {
				System.out.println("### [LabelsV1new] labelLocalId not founded " + array.toString());
				// When the parent is not known locally, the row is returned unchanged and nothing
				// is written.
				return array;
			}
			contentValues.put("parent_id", parentLocalId);
		}
		if (serverParentId == 0) {
			contentValues.put("parent_id", Integer.valueOf(0));
		}
		final int localId;
		if ((localId = SyncVersions.findLocalId(versionId, this.getTableType(), sqLiteDatabase)) == -1) {
			if (!SyncManager.shouldSkipInsert(clientId, createdAt, versionId, this.getTableType(), versionNumber, this.tableName)) {
				final long insert = sqLiteDatabase.insert(this.tableName, null, contentValues);
				if(versionId == 2773)
					System.out.println("### [LabelsV1new] label 2773 added by id "+insert);
				// When _order is missing, null or 0, the new label gets its own rowid as _order;
				// an insert with id 42 gets _order 42.
				if (!contentValues.containsKey("_order") || contentValues.getAsString("_order") == null || contentValues.getAsInteger("_order") == 0) {
					sqLiteDatabase.execSQL("update labels set _order = " + insert + " where _id = " + insert);
				}
				SyncVersions.insertVersion(this.getTableType(), insert, versionId, versionNumber);
			}
		}
		else {
			// The update path never fills in a default _order.
			sqLiteDatabase.update(this.tableName, contentValues, "_id = " + localId, null);
		}
		return null;
	}

	public final void deleteRemote(final SQLiteDatabase sqLiteDatabase, final JSONArray array) {
		for (int i = 0; i < array.length(); ++i) {
			try {
				final int serverId = array.getInt(i);
				final int localId = SyncVersions.findLocalId(serverId, this.getTableType(), sqLiteDatabase);
				// The local id is resolved before the versions row is deleted.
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
