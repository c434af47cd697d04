package com.valrovo.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Ghaemiyeh.tafserahsanolhadesj99358.R;
import com.valrovo.net.download.DownloadManager;
import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Panel over an activity that lists a book's audio tracks: a track not yet downloaded is
 * downloaded when tapped, a downloaded one is played. The player's controls (pause, resume, seek) show
 * at the panel's foot, and again on a tap on the panel's sheet. A tap outside the list closes it.
 */
public final class TrackPanel {
    int bookId;
    BookEntry book;
    TrackListAdapter trackAdapter;
    private final View view;
    private final AdapterTrackListener trackListener;
    final MediaController controller;

    /**
     * Shows the panel of the book with this book number and loads its tracks in the background.
     */
    public TrackPanel(Activity activity, int bookId) {
        this.bookId = bookId;
        // The book must exist, since its title is shown below.
        this.book = LibraryDatabase.getDefaultInstance().getBookByNumber(bookId + "");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Inflated against the content view for its layout params but not attached; addView below
        // attaches it.
        view = LayoutInflater.from(activity).inflate(R.layout.track_panel, content, false);
        view.setOnClickListener(new PanelClickListener(this));
        ((TextView) view.findViewById(R.id.track_panel_title)).setText(book.title);
        trackAdapter = new TrackListAdapter(activity);
        ((ListView) view.findViewById(R.id.track_list)).setAdapter(trackAdapter);
        content.addView(view);
        controller = new MediaController(activity);
        controller.setMediaPlayer(AudioPlayer.getInstance());
        // Anchored to the panel, so the controls show at its foot.
        controller.setAnchorView(view);
        // Shown once the panel is in its window; the controls hide themselves a while after a tap.
        view.post(() -> controller.show(0));
        view.findViewById(R.id.track_sheet).setOnClickListener(sheet -> controller.show(0));
        trackListener = new AdapterTrackListener(this);
        AudioPlayer.getInstance().setHandler(new Handler(Looper.getMainLooper()));
        // Removed again in close(), which must be called to unregister the panel.
        AudioPlayer.getInstance().addListener(trackListener);
        // The track file is read on an IO thread, and the adapter is filled on the main thread.
        Observable.create(new TrackListProducer(this)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new TrackListSubscriber(this));
    }

    static void refreshItems(TrackPanel panel) {
        panel.view.findViewById(R.id.track_loading).setVisibility(View.GONE);
        panel.trackAdapter.notifyDataSetChanged();
    }

    public final void close() {
        AudioPlayer.getInstance().removeListener(trackListener);
        controller.hide();
        ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * A track of the list, with its state: 0 downloading, 1 not downloaded, 2 downloaded,
     * 3 download failed, 4 playing.
     */
    public static final class TrackItem {
        public final Track track;
        public final String fileName;
        /**
         * Every track starts as not downloaded (1).
         */
        public int state = 1;
        public int progress;
        public String progressText = "";

        TrackItem(Track track) {
            this.track = track;
            this.fileName = track.fileName;
        }
    }

    final class TrackListAdapter extends ArrayAdapter<TrackItem> implements View.OnClickListener {
        private final DownloadProgressListener downloadListener = new DownloadProgressListener(this);

        TrackListAdapter(Context context) {
            // Resource 0 because getView inflates its own rows.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every field below is set again on each bind, including the click
            // listener.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.track_item, parent, false);
            TrackItem item = getItem(position);
            // Only a downloaded or playing track can be played.
            boolean playable = item.state == 2 || item.state == 4;
            ((TextView) row.findViewById(R.id.track_title)).setText(item.track.title);
            ((TextView) row.findViewById(R.id.track_subtitle)).setText(item.track.subtitle);
            row.findViewById(R.id.track_play).setVisibility(playable ? View.VISIBLE : View.INVISIBLE);
            ProgressBar progress = row.findViewById(R.id.track_progress);
            progress.setVisibility(item.state == 0 ? View.VISIBLE : View.GONE);
            progress.setProgress(item.progress);
            ((TextView) row.findViewById(R.id.track_status)).setText(item.state == 0 ? item.progressText
                    : getContext().getString(item.state == 2 ? R.string.track_downloaded : item.state == 3 ? R.string.track_failed
                    : item.state == 4 ? R.string.track_playing : R.string.track_download));
            // The tag lets onClick find the row's item.
            row.setTag(item);
            row.setOnClickListener(playable ? new PlayTrackClickListener(this, item) : this);
            return row;
        }

        /**
         * Downloads the tapped track into the book's resources folder, unless it is downloading.
         */
        @Override
        public void onClick(View row) {
            TrackItem item = (TrackItem) row.getTag();
            // A second tap during a download does not start another one.
            if (item.state == 0) return;
            // The row shows as downloading at once, before any progress arrives.
            item.state = 0;
            item.progress = 0;
            item.progressText = "";
            notifyDataSetChanged();
            // All rows share one progress listener.
            DownloadManager.getInstance().downloadTrack(book.getDirPath(), bookId, item.track.order, item.fileName, downloadListener);
        }
    }
}
