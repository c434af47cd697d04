/*
 * Maps the local books table to the sync payload format. queryChanges returns the book rows that
 * have pending changes. applyRemote writes one server row into the table, and deleteRemote removes
 * rows by server id. Each book is tied to a server id through a versions row with table type 3,
 * which SyncVersions reads and writes. The order of columnNames is the position order of the
 * values in both directions.
 */
package com.valrovo.async;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class BookSync implements SyncTable {
	private final String tableName;
	private final String[] columnNames;
	private int tableType;

	public BookSync() {
		this.tableName = "books";
		this.tableType = 3;
		// The order here is the payload order: queryChanges selects the columns in this order, and
		// applyRemote maps array index i to columnNames[i], so index 6 is book_number.
		this.columnNames = new String[] { "title", "author", "year", "subject",
				"subject_1", "subject_2", "book_number", "version",
				"build_version", "lang", "is_favorite", "last_read_time",
				"reader_info_isfirst", "reader_info_islast", "reader_info_pos",
				"reader_info_page", "user_order" };
	}

	public final int getTableType() {
		return this.tableType;
	}

	public final Cursor queryChanges(final SQLiteDatabase db) {
		// Turns each name into "h.title", "h.author" and so on, which qualifies it with the books
		// alias so it cannot clash with versions columns of the same name.
		final Collection collection = Collections2.transform(Arrays.asList(this.columnNames), new ColumnPrefixer(this));
		int length = this.columnNames.length;
		final String[] args = new String[length];
		// Holds one literal null per data column, so the second select of the union has as many
		// columns as the first; 17 columns give 17 nulls.
		Arrays.fill(args, "null");
		// The first select takes books whose versions row has modified above 0, or that have no
		// versions row; ifnull sends the negated local id when there is no server id (_id 5 gives
		// -5). The second select takes versions rows with modified 2 and sends only ids.
		return db.rawQuery("select v.modified, 1 as queryVersion, v.version, ifnull(v.server_id, -1 * h._id), " + TextUtils.join(", ", collection) + " from books h left join versions v on h._id = v.id and v.table_type = " + this.tableType + " where v.modified > 0 or v.version is null union all select 2, 1, version, ifnull(server_id, -1 * id), " + TextUtils.join(", ", args) + " from versions where modified = 2 and table_type = " + this.tableType, (String[])null);
	}

	public final JSONArray applyRemote(final  JSONArray array, final SQLiteDatabase sqLiteDatabase, final int versionId, final int versionNumber, final int clientId, final String createdAt) throws JSONException {
		System.out.println("[restore] row = " + array);
		final ContentValues contentValues = new ContentValues();
		// Each payload value is stored as a string or null under the column at the same position.
		for (int i = 0; i < array.length(); ++i) {
			String value;
			if (array.isNull(i)) {
				value = null;
			}
			else {
				value = array.getString(i);
			}
			contentValues.put(this.columnNames[i], value);
		}
		int localId;
		// findLocalId gives -1 when no versions row of type 3 points at this server id.
		if ((localId = SyncVersions.findLocalId(versionId, this.tableType, sqLiteDatabase)) == -1) {
			final BookEntry book;
			// The book already exists locally: link its version row to the server id
			if ((book = LibraryDatabase.getInstance(MainApplication.instance).getBookByNumber(array.getString(6))) != null) {
				SQLiteDatabase database = LibraryDatabase.getInstance(MainApplication.instance).getDatabase();
				ContentValues versionValues = new ContentValues();
				versionValues.put("server_id", versionId);
				// When the book has no versions row yet, the update changes 0 rows, so a new
				// versions row is inserted with version 0.
				if (database.update("versions", versionValues, "table_type = " + this.tableType + " and id = " + book.id, null) == 0) {
					SyncVersions.insertVersion(this.tableType, book.id, versionId, 0);
				}
				// This branch returns the incoming row, while the insert and update paths return
				// null.
				return array;
			}
			// When shouldSkipInsert returns true, neither the book nor its versions row is
			// written.
			if (!SyncManager.shouldSkipInsert(clientId, createdAt, versionId, this.tableType, versionNumber, "books")) {
				final long insert = sqLiteDatabase.insert("books", null, contentValues);
				SyncVersions.insertVersion(this.tableType, insert, versionId, versionNumber);
			}
		}
		else {
			// An already linked book is overwritten with every column the payload carries.
			sqLiteDatabase.update("books", contentValues, "_id = " + localId, (String[])null);
		}
		return null;
	}

	public final void deleteRemote(final SQLiteDatabase sqLiteDatabase, final JSONArray array) {
		final int tableType = this.tableType;
		// Each element is a server id; a JSON error on one element is printed and the loop goes on
		// with the next.
		for (int i = 0; i < array.length(); ++i) {
			try {
				final int serverId = array.getInt(i);
				// With no linked row, findLocalId gives -1 and the delete targets _id = -1.
				sqLiteDatabase.execSQL("delete from books where _id = " + SyncVersions.findLocalId(serverId, tableType, sqLiteDatabase));
				SyncVersions.deleteVersion(serverId, tableType);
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
		// This is higher than the -1 returned by every other table in this package.
		return 10;
	}
}
