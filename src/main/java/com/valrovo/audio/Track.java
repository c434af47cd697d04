package com.valrovo.audio;

import com.valrovo.reader.engine.database.BookEntry;
import com.valrovo.reader.engine.database.LibraryDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One audio track of a book. A book's tracks are listed in tracks.txt in the book's folder, one
 * a line: order, file name, title and subtitle, separated by tabs; the files themselves live in
 * the book's resources folder.
 */
public final class Track implements Comparable<Track> {
    public int bookId;
    public int order;
    public String fileName;
    public String title;
    public String subtitle;

    /**
     * The book's tracks sorted by order; an empty list when the book or its list is missing.
     */
    public static ArrayList<Track> getTracksForBook(int bookNumber) {
        ArrayList<Track> tracks = new ArrayList<>();
        // Books are looked up by their number as a string.
        BookEntry bookEntry = LibraryDatabase.getDefaultInstance().getBookByNumber(bookNumber + "");
        if (bookEntry == null) return tracks;
        File file = new File(bookEntry.getDirPath(), "tracks.txt");
        if (!file.exists()) return tracks;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t");
                // Lines with fewer than three fields are skipped; the subtitle is optional.
                if (parts.length < 3) continue;
                Track track = new Track();
                track.bookId = bookNumber;
                // An order that is not a number throws and stops reading. The tracks read so far
                // are still sorted and returned.
                track.order = Integer.parseInt(parts[0].trim());
                track.fileName = parts[1];
                track.title = parts[2];
                track.subtitle = parts.length > 3 ? parts[3] : "";
                tracks.add(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The order field decides, not the line position. Collections.sort is stable, so equal
        // orders keep their file order.
        Collections.sort(tracks);
        return tracks;
    }

    @Override
    public final int compareTo(Track other) {
        // Integer.compare avoids the overflow that subtracting orders could cause.
        return Integer.compare(order, other.order);
    }
}
