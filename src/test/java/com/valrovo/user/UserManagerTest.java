/*
 * Robolectric tests of UserManager against the local StubServer. setUp signs in, expecting result
 * 5, and loads the answer as the current user, so each test starts signed in. The call helper
 * turns each callback-taking method into a blocking result. It clears result to -1, lets the
 * callback store the code and the JSON answer, and idles until a code arrives.
 */
package com.valrovo.user;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.TestSupport;
import com.valrovo.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private Activity activity;
    private UserManager users;
    private int result;
    private JSONObject response;

    /**
     * Lets a lambda pass the helper's callback into any UserManager method and throw checked
     * exceptions.
     */
    interface Call {
        void run(UserManager.ResultCallback callback) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = StubServer.start(folder.getRoot());
        activity = Robolectric.setupActivity(Activity.class);
        users = UserManager.getInstance(activity);
        assertEquals(5, call(c -> users.login("reader@example.org", "secret", c)));
        users.loadUser(response);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int call(Call call) throws Exception {
        // -1 marks that no answer has come yet, so no awaited call may answer -1.
        result = -1;
        call.run((r, json) -> {
            result = r;
            response = json;
        });
        TestSupport.idleUntil(() -> result != -1);
        return result;
    }

    private SharedPreferences config() {
        return activity.getSharedPreferences("last_config.xml", 0);
    }

    @Test
    public void signedInUserIsKeptAcrossRestartsUntilLogout() throws Exception {
        users.setPurchases(new JSONArray("[\"b1\"]"));
        users.setName("Ali");
        // Dropping the singletons makes getInstance build a new UserManager, so session, email,
        // name and purchases must come back from stored state.
        TestSupport.resetSingletons();
        UserManager restored = UserManager.getInstance(activity);
        assertEquals(users.getSession(), restored.getSession());
        assertEquals("reader@example.org", restored.email);
        assertEquals("Ali", restored.userName);
        assertEquals(List.of("b1"), restored.purchases);

        restored.logout();
        // After logout a fresh instance must find no session, and loadSavedSession must report
        // that nothing is saved.
        TestSupport.resetSingletons();
        assertNull(UserManager.getInstance(activity).getSession());
        assertFalse(UserManager.getInstance(activity).loadSavedSession());
    }

    @Test
    public void accountCallsReachTheServer() throws Exception {
        // The local credit 9 must be replaced by the 0 that the stub's checkcredit answers, saved
        // under credit in last_config.xml.
        users.setCredit(9);
        assertEquals(5, call(users::checkCredit));
        assertEquals(0, config().getInt("credit", -1));
        assertEquals(5, call(c -> users.register("new@example.org", "pw", "0912", "New", c)));
        assertEquals(5, call(c -> users.resetPassword("reader@example.org", c)));
        assertEquals(5, call(c -> users.activateUser("id", "puzzle", c)));
        assertEquals(5, call(c -> users.isActiveUser("id", "pw", c)));
        assertEquals(5, call(c -> users.changePassword("secret", "new", c)));
        assertEquals(5, call(c -> users.addReview(3, "Good book", 4, c)));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals(5, call(c -> users.addComment(8, "Thanks", c)));
    }

    @Test
    public void credentialsWithReservedCharactersArriveWhole() throws Exception {
        // The stub splits the raw query on & and URL-decodes the values. Sent unencoded, the +
        // would arrive as a space, and &pass would leave the password empty, which gets HTTP 400.
        assertEquals(5, call(c -> users.login("reader+books@example.org", "&pass", c)));
        assertEquals("reader+books@example.org", response.getString("email"));
    }

    @Test
    public void unpaidPurchaseAndEmptyInputAreRefused() throws Exception {
        // The stub answers buybook with HTTP 402, which is expected here as result 0. Result 3 is
        // expected for the null book id, null email, whitespace-only review and empty comment.
        assertEquals(0, call(c -> users.buyBook("3", c)));
        assertEquals(3, call(c -> users.buyBook(null, c)));
        assertEquals(3, call(c -> users.login(null, "secret", c)));
        assertEquals(3, call(c -> users.addReview(3, " ", 4, c)));
        assertEquals(3, call(c -> users.addComment(8, "", c)));
    }

    @Test
    public void userInfoDialogSavesTheName() throws Exception {
        users.showUserInfoDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // This id is the dialog's save button; with the fields empty it must show the full_name
        // text as a toast.
        dialog.findViewById(R.id.reader_font_size_plus).performClick();
        assertEquals(activity.getString(R.string.full_name), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.editText1)).setText("Ali Reza");
        ((EditText) dialog.findViewById(R.id.editText2)).setText("0912");
        dialog.findViewById(R.id.reader_font_size_plus).performClick();
        // Saving closes the dialog later, so the test idles until it is gone before checking the
        // toast and the stored name.
        TestSupport.idleUntil(() -> !dialog.isShowing());
        assertEquals(activity.getString(R.string.information_was_registered_successfully),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Ali Reza", config().getString("name", null));
    }
}
