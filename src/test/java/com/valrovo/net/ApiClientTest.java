/*
 * Tests ApiClient's server URL config against StubServer: a first fetch loads and stores it, and
 * later fetches answer from the stored copy. Failures and incomplete JSON must reach the callback
 * and observers without being stored. Server errors must show as toasts, and the image loader must
 * load from the stored file URL. Each test gets its own temporary folder as the server root.
 */
package com.valrovo.net;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrovo.TestSupport;
import com.valrovo.stub.StubServer;
import com.valrovo.sync.UserSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private Application app;
    private ApiClient client;

    /**
     * Callback that records the base URL on success or the error on failure.
     */
    static class Result implements ApiClient.ConfigCallback {
        String baseUrl;
        Throwable error;

        public void onConfigLoaded(String baseUrl, String baseFileUrl, String zipFileUrl) {
            this.baseUrl = baseUrl;
        }

        public void onConfigError(Throwable e) {
            error = e;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(folder.getRoot());
        client = ApiClient.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts a fetch and waits until either field is set, so both success and failure return.
     */
    private Result fetch() throws Exception {
        Result result = new Result();
        client.fetchServerUrls(result);
        TestSupport.idleUntil(() -> result.baseUrl != null || result.error != null);
        return result;
    }

    @Test
    public void configIsFetchedOnceAndAnsweredFromTheStore() throws Exception {
        List<ApiClient.ServerUrls> observed = new ArrayList<>();
        // Subscribes before fetching so the emission from the first load is seen.
        client.observeServerUrls().subscribe(observed::add);
        // A successful fetch gives the /topics/ URL as the base URL, and the observer gets /files/
        // as the file URL.
        assertEquals(StubServer.HOST + "/topics/", fetch().baseUrl);
        TestSupport.idleUntil(() -> observed.size() == 1);
        assertEquals(StubServer.HOST + "/files/", observed.get(0).baseFileUrl);

        // With the server stopped, fetchServerUrls answers at once from the stored config: the
        // result is checked without any waiting.
        server.stop();
        Result stored = new Result();
        client.fetchServerUrls(stored);
        assertEquals(StubServer.HOST + "/topics/", stored.baseUrl);
        ApiClient.ServerUrls urls = ApiClient.readServerUrls();
        // For id 450 the image URL is files/flat.png/600/450.jpg. For id 123456789 the small one
        // is files/flat_small.png/123600/123456789.jpg.
        assertEquals(StubServer.HOST + "/files/flat.png/600/450.jpg", ImageUrlBuilder.buildImageUrl(urls, 450));
        assertEquals(StubServer.HOST + "/files/flat_small.png/123600/123456789.jpg",
                ImageUrlBuilder.buildSmallImageUrl(urls, 123456789));
    }

    @Test
    public void failedOrIncompleteConfigReachesTheCallerAndIsNotStored() throws Exception {
        server.stop();
        List<Throwable> errors = new ArrayList<>();
        // A success would fail the test; the error must arrive through onError.
        client.observeServerUrls().subscribe(urls -> fail(), errors::add);
        // With no server the fetch ends in a VolleyError passed to onConfigError.
        assertTrue(fetch().error instanceof VolleyError);
        TestSupport.idleUntil(() -> errors.size() == 1);

        Result incomplete = new Result();
        // JSON with only BookList_Zip and Topics_Url must make the listener report a JSONException
        // to the callback.
        new ServerUrlListener(client, PreferenceManager.getDefaultSharedPreferences(app), incomplete)
                .onResponse(new JSONObject("{\"BookList_Zip\":\"z\",\"Topics_Url\":\"t\"}"));
        assertTrue(incomplete.error instanceof JSONException);
        // Nothing is stored after either failure.
        assertNull(ApiClient.readServerUrls());
    }

    @Test
    public void serverErrorsShowTheirMessageAndType1LogsOut() {
        UserSession.saveUuid(app, "uuid-1");
        // An error body with a message and type 1 shows the message as a toast and logs out the
        // saved session.
        VolleyError expired = new VolleyError(new NetworkResponse("{\"message\":\"Expired\",\"type\":1}".getBytes()));
        new ApiClient.ServerException(new RuntimeException(expired)).report();
        assertEquals("Expired", ShadowToast.getTextOfLatestToast());
        assertFalse(new UserSession(app).isLoggedIn());

        UserSession.saveUuid(app, "uuid-1");
        // A VolleyError with no body still gets a non-empty message. toServerException itself
        // shows it as the latest toast, and the session stays logged in.
        ApiClient.ServerException plain = ApiClient.toServerException(new VolleyError());
        assertFalse(plain.getMessage().isEmpty());
        assertEquals(plain.getMessage(), ShadowToast.getTextOfLatestToast());
        assertTrue(new UserSession(app).isLoggedIn());
    }

    @Test
    public void imageLoadersAreSetUpOnceAndLoadFromTheServer() throws Exception {
        // Written at the path buildImageUrl gives for id 450, relative to the server root.
        File image = new File(folder.getRoot(), "flat.png/600/450.jpg");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8 by 8 PNG, so the loader has a real image to decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stores the server URLs that the image URL is built from.
        fetch();
        ImageLoader loader = AppImageLoader.getImageLoader();
        // Both entry points must return the same loader instance.
        assertSame(loader, ImageLoaderFactory.getImageLoader(app));
        assertTrue(loader.isInited());
        assertNotNull(loader.loadImageSync(ImageUrlBuilder.buildImageUrl(ApiClient.readServerUrls(), 450)));
    }
}
