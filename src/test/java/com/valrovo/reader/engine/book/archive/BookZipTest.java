/*
 * Builds zip archives in memory and checks BookZip on them. It covers reading book metadata and
 * the pic entry, and unpacking with some entries encrypted through EncryptedFile. It also covers
 * unpacking everything from a stream and refusing an entry whose name climbs out of the target
 * folder.
 */
package com.valrovo.reader.engine.book.archive;

import static org.junit.Assert.*;

import com.valrovo.reader.MainApplication;
import com.valrovo.reader.engine.book.BookInfo;
import com.valrovo.reader.engine.book.crypto.EncryptedFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BookZipTest {
    /**
     * The first book sets subject, subject_1 and version but has no third subject, which must read
     * as -1. The second book has only a title.
     */
    static final String INFO = "<books><book><title>Tafsir</title><book_number>99358</book_number>"
            + "<subject>3</subject><subject_1>4</subject_1><version>5</version></book><book><title>Second</title></book></books>";

    /**
     * Takes name and text pairs in turn; a name ending in / with empty text makes a directory
     * entry. An odd count of arguments would read past the end of the array.
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndTexts[i]));
            out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void archiveIsReadAndUnpacked() throws Exception {
        File dir = MainApplication.appContext.getFilesDir();
        File book = new File(dir, "book.zip");
        // Entry names mix a directory entry, a backslash path (text\1.html) and files at the root.
        Files.write(book.toPath(), zip("text/", "", "text\\1.html", "<p>one</p>", "bookinfo.xml", INFO, "pic", "PNG", "map", "1 2 3"));

        ArrayList<BookInfo> infos = BookZip.readBookInfo(book.getPath());
        // Both books in bookinfo.xml are returned, the first one first.
        assertEquals(2, infos.size());
        BookInfo info = infos.get(0);
        // Joins the fields so one assert compares them all; -1 is subject3, which is absent from
        // the XML.
        assertEquals("Tafsir|99358|3|4|-1|5", info.title + "|" + info.bookNumber + "|" + info.subject1 + "|" + info.subject2 + "|" + info.subject3 + "|" + info.version);
        assertEquals("PNG", new String(BookZip.readPicEntry(book.getPath())));

        EncryptedFile encrypted = new EncryptedFile("twelve bytes".getBytes());
        File out = new File(dir, "out");
        BookZip.unzipDecrypted(book.getPath(), out.getPath(), encrypted, MainApplication.appContext);
        // The backslash name is written as text/1.html, and this entry stays plain text.
        assertEquals("<p>one</p>", new String(Files.readAllBytes(new File(out, "text/1.html").toPath())));
        // map and bookinfo.xml are written encrypted and read back with the same EncryptedFile.
        assertEquals("1 2 3", new String(encrypted.decryptToBytes(new File(out, "map").getPath())));
        assertEquals(INFO, new String(encrypted.decryptToBytes(new File(out, "bookinfo.xml").getPath()), "UTF-8"));

        File all = new File(dir, "all");
        // Nested paths are created, and the c/ directory entry does not stop c/d.txt from being
        // written.
        BookZip.unzipAll(new ByteArrayInputStream(zip("a/b.txt", "b", "c/", "", "c/d.txt", "d")), all.getPath());
        assertEquals("b", new String(Files.readAllBytes(new File(all, "a/b.txt").toPath())));
        assertEquals("d", new String(Files.readAllBytes(new File(all, "c/d.txt").toPath())));
        try {
            // An entry named ..\evil.txt must raise IOException, and no evil.txt may appear in the
            // folder above all.
            BookZip.unzipAll(new ByteArrayInputStream(zip("ok.txt", "ok", "..\\evil.txt", "evil")), all.getPath());
            fail();
        } catch (IOException expected) {
            assertFalse(new File(dir, "evil.txt").exists());
        }
    }
}
