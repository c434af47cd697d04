/*
 * Keeps the signed-in user's state in default shared preferences and clears it on logout. saveUuid
 * sets the isLogin flag and the uuid that the log uploader reads. logout resets SyncManager,
 * deletes local rows whose ids appear in the versions table, removes the login and version keys,
 * and finally empties versions. The profile fields are read once when an instance is built, so an
 * instance does not see later preference changes.
 */
package com.valrovo.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.async.SyncManager;
import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.database.LibraryDatabase;

public final class UserSession {

    private final SharedPreferences prefs;

    public String email;
    public String userName;
    public String picUrl;
    public String phone;
    public String education;

    private Context context;

    public UserSession(Context context) {
        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each profile field is null when its key has never been written.
        email = prefs.getString("email", null);
        userName = prefs.getString("user_name", null);
        picUrl = prefs.getString("user_picUrl", null);
        phone = prefs.getString("user_phone", null);
        education = prefs.getString("user_education", null);
    }

    /**
     * saveUuid sets this flag to true and logout removes it, so it reads false before the first
     * saveUuid and after logout.
     */
    public final boolean isLoggedIn() {
        return prefs.getBoolean("isLogin", false);
    }

    /**
     * commit blocks until the login flag and uuid are written.
     */
    public static void saveUuid(Context context, String uuid) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("isLogin", true)
                .putString("uuid", uuid)
                .commit();
    }

    /**
     * Returns null when no uuid has been saved, or after logout.
     */
    public static String getUuid(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("uuid", null);
    }

    public final void logout() {
        SyncManager.getInstance().reset();

        SQLiteDatabase db = LibraryDatabase.getInstance(MainApplication.appContext).getDatabase();

        // Each delete selects ids from versions for one table_type value, so these statements must
        // run before versions is emptied at the end of logout.
        db.execSQL("delete from notes where _id in (select id from versions where table_type = 1)");
        db.execSQL("delete from highlight where _id in (select id from versions where table_type = 0)");
        db.execSQL("delete from last_search where _id in (select id from versions where table_type = 4)");
        db.execSQL("delete from fav_books where _id in (select id from versions where table_type = 2)");
        db.execSQL("delete from notes_labels where _id in (select id from versions where table_type = 6)");
        db.execSQL("delete from labels where _id in (select id from versions where table_type = 5)");
        // Books with no pic_path are removed whether or not they appear in versions.
        db.execSQL("delete from books where pic_path is null");

        prefs.edit()
                .remove("version_table_1")
                .remove("version_table_2")
                .remove("version_table_4")
                .remove("version_table_0")
                .remove("version_table_3")
                .remove("version_table_6")
                .remove("version_table_5")
                .remove("isLogin")
                .remove("uuid")
                .commit();

        // reset version table
        LibraryDatabase.getInstance(context).getDatabase().execSQL("delete from versions");
    }

    public static void showSessionExpired(Activity activity, Runnable runnable) {

        // The dialog can't be cancelled by back or an outside touch, so the user must pick sign-in
        // or cancel. Cancel logs out through LogoutClickListener and then runs runnable.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.session_expire_message)
                .setPositiveButton(R.string.signin, new SignInClickListener(activity, runnable))
                .setNegativeButton(android.R.string.cancel,
                        new LogoutClickListener(activity, runnable))
                .setCancelable(false)
                .create()
                .show();
    }
}
