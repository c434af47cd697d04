/*
 * The contract each synced table implements: a table type that keys its versions rows, a query of
 * pending local changes, and methods to apply or delete server rows.
 */
package com.valrovo.async;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public interface SyncTable {
	int getTableType();

	Cursor queryChanges(SQLiteDatabase db);

	/**
	 * The implementations here return null, or in some cases the incoming row.
	 */
	JSONArray applyRemote(JSONArray row, SQLiteDatabase db, int versionId,
			int versionNumber, int clientId, String createdAt)
			throws JSONException, SyncException;

	void deleteRemote(SQLiteDatabase db, JSONArray tableRows);

	String getTableName();

	int getPriority();
}
