package ir.a.a.a;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the obfuscated library class ir.a.a.a.a_2 that AppSettings.setBaseFolder calls and
 * nothing here identifies: called members only; afterwards the folder it is given exists.
 */
public final class a_2 {
    final Context context;
    final String path;

    a_2(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public static a_2 a(Context context, String path) {
        return new a_2(context, path);
    }

    public void a(String folder) {
        new File(folder).mkdirs();
    }
}
