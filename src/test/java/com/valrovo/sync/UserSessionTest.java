/*
 * Robolectric tests of the session-expired dialog. setUp stores the uuid old, starts the local
 * StubServer and shows the dialog with a callback that counts its runs. The dialog's positive
 * button is expected to open a sign-in form. A sign-in the server accepts must store the new
 * session as the uuid and run the callback. A refused one shows the expired message again, and its
 * negative button logs out and runs the callback once.
 */
package com.valrovo.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.TestSupport;
import com.valrovo.stub.StubServer;
import com.valrovo.user.UserManager;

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

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private Activity activity;
    private int runs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = StubServer.start(folder.getRoot());
        activity = Robolectric.setupActivity(Activity.class);
        UserSession.saveUuid(activity, "old");
        UserSession.showSessionExpired(activity, () -> runs++);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Presses a button on the newest dialog, idles the main looper so posted work and any new
     * dialog appear, and returns the dialog then on top.
     */
    private AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void signIn(String email, String password) {
        // The form's first two children are taken as the email and password fields.
        ViewGroup fields = (ViewGroup) shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getView();
        ((EditText) fields.getChildAt(0)).setText(email);
        ((EditText) fields.getChildAt(1)).setText(password);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void sessionExpiredSignsInAgainThenRuns() throws Exception {
        signIn("reader@example.org", "secret");
        // Sign-in goes over HTTP to the stub's account handler, which accepts any non-empty
        // username and password, so the test waits for the callback.
        TestSupport.idleUntil(() -> runs == 1);
        String session = UserManager.getInstance(activity).getSession();
        assertNotNull(session);
        assertEquals(session, UserSession.getUuid(activity));
        assertEquals("reader@example.org",
                activity.getSharedPreferences("last_config.xml", 0).getString("email", null));
    }

    @Test
    public void refusedSignInAsksAgainAndCancelLogsOut() throws Exception {
        // An empty password gets HTTP 400 from the account handler.
        signIn("reader@example.org", "");
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.problem_in_registerd_information), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.session_expire_message),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, runs);

        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, runs);
        assertFalse(new UserSession(activity).isLoggedIn());
        assertNull(UserSession.getUuid(activity));
    }
}
