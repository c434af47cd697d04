/*
 * Static helpers for the versions table, which maps a table type and a local row id to a server id
 * and a version. findLocalId reads through the database it is given. deleteVersion and
 * insertVersion write through the app's shared LibraryDatabase.
 */
package com.valrovo.async;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.database.LibraryDatabase;

public final class SyncVersions
{
	public static int findLocalId(final int serverId, final int tableType, final SQLiteDatabase db)
	{
		// Returns the id of the first matching row, or -1 when there is none.
		final Cursor cursor = db.rawQuery("select id from versions where server_id = " + serverId + " and table_type = " + tableType, null);
		int localId = -1;
		if (cursor.moveToFirst())
		{
			localId = cursor.getInt(0);
		}
		cursor.close();
		return localId;
	}

	public static void deleteVersion(final int serverId, final int tableType)
	{
		final SQLiteDatabase db = LibraryDatabase.getInstance(MainApplication.instance).getDatabase();
		final String[] args = new String[] { String.valueOf(serverId), String.valueOf(tableType) };
		db.execSQL("delete from versions where server_id = ? and table_type = ?", args);
	}

	public static void insertVersion(final int tableType, long localId, final int serverId, final int version)
	{
		final SQLiteDatabase db = LibraryDatabase.getInstance(MainApplication.instance).getDatabase();
		// This insert is positional, so the versions columns must be in this order: table type,
		// local id, version, modified (0), server id.
		db.execSQL("insert into versions values (" + tableType + ", " + localId + ", " + version + ", 0, " + serverId + ")");
	}

	public SyncVersions() {}
}
