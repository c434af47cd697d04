/*
 * Robolectric tests of log upload. Rows put in the logs table by LogEntry.insertLog are sent by
 * LogSyncer to the local StubServer. Its logs handler records each upload as its uuid and entry
 * array, and answers with the entries' ids. One test runs a whole sync and checks batching and
 * deletion. The other gives LogSyncSuccessListener an answer directly, to see that only the rows
 * it names are removed.
 */
package com.valrovo.sync;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.TestSupport;
import com.valrovo.reader.engine.database.LibraryDatabase;
import com.valrovo.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogSyncerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(folder.getRoot());
        db = LibraryDatabase.getInstance(app).getDatabase();
        // The uuid ends the upload path /api/logs/put/<uuid>, which the handler records as
        // upload[0] and the test checks.
        UserSession.saveUuid(app, "uuid-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsAreUploadedInBatchesOf50AndDeleted() throws Exception {
        for (int i = 0; i < 120; i++) {
            LogEntry.insertLog(7, 2, "page " + i, app);
        }
        new LogSyncer(app).startSync();
        // The upload finishes after startSync returns, so the test idles until every row is gone.
        TestSupport.idleUntil(() -> DatabaseUtils.queryNumEntries(db, "logs") == 0);

        List<Integer> sizes = new ArrayList<>();
        for (Object[] upload : server.logs.received) {
            assertEquals("uuid-1", upload[0]);
            sizes.add(((JSONArray) upload[1]).length());
        }
        // Batches may arrive in any order, so sizes are sorted first: 120 rows in batches of 50
        // give 50, 50 and 20.
        Collections.sort(sizes);
        assertEquals(List.of(20, 50, 50), sizes);
        JSONObject entry = ((JSONArray) server.logs.received.get(0)[1]).getJSONObject(0);
        assertEquals(7, entry.getInt("bookNumber"));
        assertTrue(entry.getString("detail").startsWith("page "));
    }

    @Test
    public void onlyTheAnsweredIdsAreDeleted() throws Exception {
        LogEntry.insertLog(1, 2, "a", app);
        LogEntry.insertLog(1, 2, "b", app);
        long first = DatabaseUtils.longForQuery(db, "select min(_id) from logs", null);
        // Only the smaller id, the row with detail a, is answered, so the row with b must stay
        // unsynced and be the only row left.
        new LogSyncSuccessListener(new LogSyncer(app)).onResponse(new JSONArray().put(first));
        assertEquals("b", DatabaseUtils.stringForQuery(db, "select detail from logs where synced = 0", null));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "logs"));
    }
}
