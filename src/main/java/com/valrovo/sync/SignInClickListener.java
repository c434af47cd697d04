/*
 * Serves as both the dialog button handler and the login callback. The first onClick, with no
 * fields yet, builds email and password fields, fills the email from UserManager, and opens a
 * dialog that cannot be cancelled and whose button points back to this same listener. The next
 * onClick sends the typed values to UserManager.login with this object as callback. onResult then
 * either stores the user and session and runs the runnable, or shows an error and hands over to
 * UserSession.showSessionExpired.
 */
package com.valrovo.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.user.UserManager;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First click asks for email and password; the second signs in again through UserManager.login,
 * keeps the user and its session and runs the runnable. A failed sign-in asks again.
 */
final class SignInClickListener implements DialogInterface.OnClickListener, UserManager.ResultCallback {
    final Activity activity;
    final Runnable runnable;
    EditText emailText;
    EditText passwordText;

    SignInClickListener(Activity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UserManager userManager = UserManager.getInstance(activity);
        // emailText doubles as the state flag: null means the sign-in dialog has not been shown
        // yet.
        if (emailText == null) {
            emailText = new EditText(activity);
            emailText.setHint(R.string.email);
            emailText.setText(userManager.email);
            passwordText = new EditText(activity);
            passwordText.setHint(R.string.password);
            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(emailText);
            layout.addView(passwordText);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.signin)
                    .setView(layout)
                    .setPositiveButton(R.string.signin, this)
                    .setCancelable(false)
                    .show();
            return;
        }
        try {
            userManager.login(emailText.getText().toString(), passwordText.getText().toString(), this);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onResult(int result, JSONObject responseObject) {
        // Only result code 5 counts as success. Any other code, or a JSONException while loading
        // the user or reading "session", falls through to the error toast.
        if (result == 5) {
            try {
                UserManager.getInstance(activity).loadUser(responseObject);
                UserSession.saveUuid(activity, responseObject.getString("session"));
                // runnable may be null; the return skips the failure path below.
                if (runnable != null) runnable.run();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(activity, R.string.problem_in_registerd_information, Toast.LENGTH_LONG).show();
        // The same runnable is handed on, together with the activity.
        UserSession.showSessionExpired(activity, runnable);
    }
}
