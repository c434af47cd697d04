package com.valrovo.books;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.audio.AudioPlayer;
import com.valrovo.audio.TrackPanel;
import com.valrovo.async.SyncManager;
import com.valrovo.net.ApiClient;
import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.gui.settings.AppSettings;
import com.valrovo.sync.UserSession;
import com.valrovo.util.LanguageSelector;

import rx.Observable;

/**
 * The launcher: the library's books, with the sync status bar; asks for the language on the
 * first start, and a tapped book opens its audio tracks.
 */
public class BooksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);
        AppSettings.loadPreferences(this);
        BookEntry.initUserOrder();
        // The server's URLs (Download_Url for tracks and page scans) are fetched once and stored.
        ApiClient.getInstance(this).observeServerUrls().subscribe(new ApiClient.DefaultSubscriber<>());
        // Each new activity replaces the status bar; onDestroy clears it again.
        SyncManager.getInstance().callback = new SyncManager.StatusBar(findViewById(R.id.sync_bar), findViewById(R.id.sync_text));
        if (new UserSession(this).isLoggedIn()) {
            // Only a signed-in user is synced.
            SyncManager.getInstance().syncAll();
        }
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.books_container, new BookListDragableFragment())
                    .commitNow();
            Observable.create(new LanguageSelector(this)).subscribe();
        }
        // Opened from the player's notification with a track loaded, the panel of that track's
        // book opens again.
        if (getIntent().getBooleanExtra("from_notification", false) && AudioPlayer.getInstance().currentTrack != null) {
            new TrackPanel(this, AudioPlayer.getInstance().currentTrack.bookId);
        }
    }

    @Override
    protected void onDestroy() {
        SyncManager.getInstance().callback = null;
        super.onDestroy();
    }

    final void onBookSelected(BookEntry book) {
        new TrackPanel(this, book.bookNumber);
    }
}
