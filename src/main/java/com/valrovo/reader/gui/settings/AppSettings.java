/*
 * Holds the app's settings in static fields and resolves the storage folders and server addresses
 * the reader uses. Folder lookups go through ensureBaseFolder, which rereads the stored base
 * folder on each call and, on first use, stores the primary external files directory.
 * setBaseFolder stores a new base folder and then starts the book move on a background thread,
 * calling back on the caller's thread. ServerConfigLoader is a shared loader that fetches the
 * server config, keeps it for two minutes, and answers queued listeners when a fetch ends.
 */
package com.valrovo.reader.gui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyError;
import com.valrovo.net.ApiClient;
import com.valrovo.reader.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class AppSettings {
    /**
     * Overwritten from preferences by ensureBaseFolder on every folder lookup, so the stored
     * preference is what counts.
     */
    private static String baseFolderPath;
    public static boolean useSdcard = false;
    public static boolean showPageNumber = true;
    public static boolean breakOnPageBreakTag = false;

    /**
     * Parsed from the string preference screen_on_new, and 0 when that value is not a number.
     */
    public static int screenOnSetting = 0;

    public static boolean autoDownload = true;

    /**
     * Unlike getBooksPath, this ignores the base folder and builds on the app's external files
     * directory; see getStoragePath.
     */
    public static String getInstallPath() {
        String path = getStoragePath(isSingleBook()? "single-book": "books");
        System.out.println("### getInstallPath = " + path);
        return path;
    }

    public static String getBooksPath(Context context) {
        return getOrCreateFolder(isSingleBook()? "standalones": "books", context);
    }

    public static String replaceHost(String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApplication.context);


        String host = sp.getString("select-host", "books.example");

        // Every occurrence of the placeholder host is swapped for the chosen host, and with no
        // choice stored the url comes back unchanged.
        return url.replace("books.example", host);
    }

    private static String getOrCreateFolder(String name, Context context) {
        ensureBaseFolder(context);
        File rst = new File(baseFolderPath, name);
        if (!rst.exists())
            rst.mkdirs();
        return rst.getPath();
    }

    public static void setBaseFolder(String baseFolder, Context context, Runnable callback) {
        ensureBaseFolder(context);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the move thread started below already sees the new
        // folder when getBooksPath rereads it.
        preferences.edit().putString("baseFolderPath", baseFolder).commit();
        baseFolderPath = baseFolder;
        ir.a.a.a.a_2.a(context, getExternalFilesPath(context)).a(getExternalFilesPath(context));

        // A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
        // that has one, and the callback runs there.
        Handler handler = new Handler();

        MoveFilesThread thread = new MoveFilesThread(callback, handler);
        thread.start();
    }


    public static String getExternalCachePath() {
        return ContextCompat.getExternalCacheDirs(MainApplication.context)[0].getAbsolutePath();
    }

    public static String getExternalFilesPath(Context context) {
        return ContextCompat.getExternalFilesDirs(context, null)[0].getAbsolutePath();
    }

    private static String getStoragePath(String name) {
        // With the card option on, index 1 of the external files dirs is used, since the platform
        // lists primary storage first; fewer than two entries throws.
        boolean useSd = PreferenceManager.getDefaultSharedPreferences(MainApplication.context).getBoolean("UseSdcard", false);
        File[] files = ContextCompat.getExternalFilesDirs(MainApplication.context, null);
        if (files == null || files.length == 0)
            throw new IllegalStateException("ExternalFilesDirs Not Existed.");

        if (useSd && files.length < 2)
            throw new IllegalStateException("ExternalFilesDirs Not Existed.");

        File baseDir = files[useSd ? 1 : 0];


        File installDir = new File(baseDir.getAbsolutePath(), name);
        if (!installDir.exists())
            installDir.mkdirs();
        return (installDir.getAbsolutePath());


    }

    public static DisplaySettings getDisplaySettings(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        float scale = context.getResources().getDisplayMetrics().density;

        int iWidth, iHeight;

        // At least 800 by 700 pixels in either orientation counts as a large screen and gets
        // bigger thumbnails.
        if ((size.x >= 800 && size.y >= 700) || (size.x >= 700 && size.y >= 800)) {
            iWidth = 96;
            iHeight = 112;
        } else {
            iWidth = 84;
            iHeight = 98;
        }

        // Converts dp to pixels with rounding: at density 2.0, 96 by 112 becomes 192 by 224, and
        // at density 1.5, 84 by 98 becomes 126 by 147.
        iWidth = (int) (iWidth * scale + 0.5f);
        iHeight = (int) (iHeight * scale + 0.5f);


        return new DisplaySettings(iWidth, iHeight, width, scale, height);
    }

    public static boolean isSingleBook() {
        return MainApplication.context.getResources().getBoolean(R.bool.is_single_book);
    }

    public static void loadPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        ensureBaseFolder(context);

        try {
            // The value is stored as a string, so a non-numeric value lands in the catch and falls
            // back to 0.
            screenOnSetting = Integer.parseInt(preferences.getString("screen_on_new", "0"));
        } catch (Exception e) {
            e.printStackTrace();
            screenOnSetting = 0;
        }

        showPageNumber = preferences.getBoolean("show_page_number", true);
        breakOnPageBreakTag = preferences.getBoolean("break_on_pagebreak_tag", false);


    }

    public static boolean showSplash() {
        return MainApplication.context.getResources().getBoolean(R.bool.show_splash);
    }

    public static String getBaseUrlWithTimestamp() {
        // The current time is appended as a t parameter, so each call yields a distinct url.
        return MainApplication.context.getResources().getString(R.string.base_url) + "&t=" + System.currentTimeMillis();
    }

    private static String ensureBaseFolder(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read fresh on every call, so a folder stored by setBaseFolder takes effect on the next
        // lookup.
        baseFolderPath = preferences.getString("baseFolderPath", null);
        if (baseFolderPath == null) {
            // On first run, the primary external files directory becomes the base folder and is
            // stored.
            File[] files = ContextCompat.getExternalFilesDirs(MainApplication.context, null);

            File baseDir = files[0];
            baseFolderPath = baseDir.getAbsolutePath();
            preferences.edit().putString("baseFolderPath", baseFolderPath).commit();
            DocumentFile baseFolder = DocumentFile.fromFile(new File(baseFolderPath));
            baseFolder.getUri();
        }

        return baseFolderPath;
    }

    public static String getBookId() {
        String url = getBaseUrlWithTimestamp();
        // The greedy prefix runs to the last id= followed by digits, so a url holding id=42&x=1
        // yields 42; with no match, the whole url is returned.
        return url.replaceAll(".*id=(\\d+).*", "$1");
    }


    public static String getBaseUrlNumber() {
        String url = MainApplication.context.getResources().getString(R.string.base_url);
        // Keeps only the trailing digits, so a url ending in /123 yields 123, and a url not ending
        // in a digit is returned whole.
        return url.replaceAll(".*?(\\d+)$", "$1");
    }


    /**
     * Thumbnail size in pixels, computed by getDisplaySettings, together with the screen size in
     * pixels and the density.
     */
    public final static class DisplaySettings {
        public int pictureWidth;
        public int pictureHeight;
        public int maxWidth;
        public float scale;
        public int maxHeight;

        public DisplaySettings(int pictureWidth, int pictureHeight, int maxWidth, float scale, int maxHeight) {
            this.pictureWidth = pictureWidth;
            this.pictureHeight = pictureHeight;
            this.maxWidth = maxWidth;
            this.scale = scale;
            this.maxHeight = maxHeight;
        }

        @Override
        public final String toString() {
            return "[DisplaySettings] " +
                    "pictureWidth: " + pictureWidth +
                    " pictureHeight: " + pictureHeight +
                    " maxWidth: " + maxWidth +
                    " maxHeight: " + maxHeight +
                    " scale: " + scale;
        }
    }

    public final static class ServerConfigLoader {
        /**
         * The last config received, which is kept when the cache expires; only cachedConfig is
         * cleared.
         */
        public JSONObject lastConfig;
        JSONObject cachedConfig;
        /**
         * Handed to each waiting error listener when a fetch fails.
         */
        VolleyError lastError;
        long lastFetchTime;
        /**
         * Listeners waiting for a config; each one is removed once it has been answered.
         */
        private ArrayList<PendingRequest> pendingRequests = new ArrayList<>();
        /**
         * A cached config older than 120000 ms is dropped, and the next load refetches it.
         */
        private long cacheTimeoutMs = 2 * 60 * 1000;

        final class PendingRequest {
            Response.Listener<JSONObject> successListener;
            Response.ErrorListener errorListener;
        }

        private static ServerConfigLoader instance;

        /**
         * Synchronized so that concurrent first calls share one instance.
         */
        public static synchronized ServerConfigLoader getInstance() {
            if (instance == null)
                instance = new ServerConfigLoader();

            return instance;
        }

        /**
         * Answers and removes each queued request: with no config, its error listener gets
         * lastError; otherwise the config's addresses are saved and its success listener gets the
         * config.
         */
        final void notifyPending() {
            Iterator<PendingRequest> iterator = pendingRequests.iterator();

            while (iterator.hasNext()) {
                ServerConfigLoader.PendingRequest request = iterator.next();

                if (cachedConfig == null) {
                    request.errorListener.onErrorResponse(lastError);
                } else {
                    try {
                        SharedPreferences preferences =
                                PreferenceManager.getDefaultSharedPreferences(MainApplication.context);

                        // getString and getInt throw on a missing key; the exception is swallowed,
                        // the writes that follow are skipped, and the success listener still runs.
                        String zipUrl = cachedConfig.getString("BookList_Zip");
                        String baseTopicUrl = cachedConfig.getString("Topics_Url");
                        String baseFileUrl = cachedConfig.getString("Download_Url");
                        int version = cachedConfig.getInt("version");
                        if (cachedConfig.has("FlatImage_1")) {
                            String flatImage = cachedConfig.getString("FlatImage_1");
                            String flatImageSmall = cachedConfig.getString("FlatImage_2");
                            preferences.edit().putString("flatImage", flatImage).putString("flatImageSmall", flatImageSmall).commit();
                        }
                        preferences.edit()
                                .putString("baseurl", baseTopicUrl)
                                .putString("zipfileUrl", zipUrl)
                                .putString("basefileurl", baseFileUrl)
                                .commit();
                    } catch (Exception e) {
                    }

                    request.successListener.onResponse(cachedConfig);
                }

                iterator.remove();
            }
        }

        public final void load(Response.Listener<JSONObject> successListener,
                               Response.ErrorListener errorListener) {
            ServerConfigLoader.PendingRequest pendingRequest = new ServerConfigLoader.PendingRequest();
            pendingRequest.successListener = successListener;
            pendingRequest.errorListener = errorListener;

            pendingRequests.add(pendingRequest);

            // Before the first fetch lastFetchTime is 0, so this check clears the cache; after a
            // fetch it clears once 120000 ms have passed.
            if (System.currentTimeMillis() - lastFetchTime > cacheTimeoutMs) {
                cachedConfig = null;
                lastFetchTime = 0;
            }

            // Each call made without a cached config sends its own request, and the first response
            // answers every request queued so far.
            if (cachedConfig == null) {
                String url = AppSettings.getBaseUrlWithTimestamp();
                ApiClient.getInstance(MainApplication.context).getRequestQueue()
                        .add(new JsonObjectRequest(url,
                                new ConfigSuccessListener(this),
                                new ConfigErrorListener(this)));
            } else {
                // A fresh cached config answers at once, on the caller's thread.
                notifyPending();
            }
        }
    }


}
