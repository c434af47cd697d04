/*
 * Reads book archives in zip format. readBookInfo and readPicEntry scan for one exact root-level
 * entry name and return its contents, parsed into book info for "bookinfo.xml". unzipAll and
 * unzipDecrypted extract every entry under a destination directory. unzipDecrypted copies most
 * entries unchanged but sends seven fixed metadata names through a cache temp file into
 * EncryptedFile.encryptFile, so those are stored in chunked encrypted form. Both extractors
 * resolve each target through entryFile, which throws before anything is written outside the
 * destination.
 */
package com.valrovo.reader.engine.book.archive;

import android.content.Context;

import com.valrovo.reader.engine.book.BookInfo;
import com.valrovo.reader.engine.book.crypto.EncryptedFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public final class BookZip {

    /**
     * Scans entries in archive order and stops at the first one named exactly "bookinfo.xml"
     * (case-sensitive, root only). It buffers that entry in memory before parsing and returns null
     * when no entry matches.
     */
    public static ArrayList<BookInfo> readBookInfo(String zipFile) throws IOException, XPathExpressionException, ParserConfigurationException, SAXException {
        ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry;
        while ((zipEntry = input.getNextEntry()) != null) {
            if (zipEntry.getName().equals("bookinfo.xml")) {
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int l = 0;
                while ((l = input.read(buffer)) > 0) {
                    s.write(buffer, 0, l);
                }
                s.flush();
                s.close();
                input.closeEntry();
                input.close();
                return BookInfo.parse(s.toByteArray());
            }
        }
        input.close();
        return null;
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links, against the destination.
     * For destDir "/data/book", an entry "../x" resolves to "/data/x" and throws IOException.
     */
    private static File entryFile(String destDir, String zipedPath) throws IOException {
        File f = new File(destDir + File.separator + zipedPath);
        String base = new File(destDir + File.separator).getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/bookX" from passing the prefix
        // test for "/data/book".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        if (!f.getCanonicalPath().startsWith(base)) {
            throw new IOException("Zip entry outside of target directory: " + zipedPath);
        }
        return f;
    }


    /**
     * Extracts every entry to destDir, overwriting existing files. Only destDir itself is made
     * with mkdir, so its parent must already exist, while entry parents come from mkdirs. Closing
     * the zip stream at the end also closes the caller's input.
     */
    public static void unzipAll(InputStream input, String destDir)
            throws IOException {
        (new File(destDir)).mkdir();
        ZipEntry entry;
        ZipInputStream zis = new ZipInputStream(input);
        byte[] buffer = new byte[8192];
        while ((entry = zis.getNextEntry()) != null) {
            String zipedPath = entry.getName();
            // Backslashes become slashes first, so a name like a\b is checked and created as a
            // nested path and a trailing backslash marks a directory.
            zipedPath = zipedPath.replaceAll("\\\\", "/");
            File f = entryFile(destDir, zipedPath);
            if (zipedPath.endsWith("/")) {
                f.mkdirs();
                continue;
            }
            if (f.exists() == false) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(f);
            int bytes_read;
            while ((bytes_read = zis.read(buffer)) > 0) {
                fos.write(buffer, 0, bytes_read);
            }
            fos.flush();
            fos.close();
            zis.closeEntry();
        }
        zis.close();
    }


    /**
     * Same extraction as unzipAll, but from a file path. The seven listed names, matched only at
     * the archive root after slash conversion, are written encrypted by encryptedFile at the same
     * destination path.
     */
    public static void unzipDecrypted(String zipFile, String destDir, EncryptedFile encryptedFile, Context context)
            throws IOException, GeneralSecurityException {
        (new File(destDir)).mkdir();
        ZipEntry entry;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        byte[] buffer = new byte[8192];
        while ((entry = zis.getNextEntry()) != null) {
            String zipedPath = entry.getName();
            zipedPath = zipedPath.replaceAll("\\\\", "/");
            File f = entryFile(destDir, zipedPath);
            if (zipedPath.endsWith("/")) {
                f.mkdirs();
                continue;
            }
            if (f.exists() == false) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            int bytes_read;
            // Every other entry is copied byte for byte.
            if (!zipedPath.equals("bookinfo.xml") && !zipedPath.equals("map") && !zipedPath.equals("map-pos") && !zipedPath.equals("out.xml") && !zipedPath.equals("toc.xml") && !zipedPath.equals("pages.xml") && !zipedPath.equals("blocks.xml")) {
                FileOutputStream fos = new FileOutputStream(f);
                while ((bytes_read = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytes_read);
                }
                fos.flush();
                fos.close();
                zis.closeEntry();
            } else {
                // The raw entry is staged in the cache directory because encryptFile takes file
                // paths rather than a stream. The temp file is deleted once encryptFile returns.
                File temp = new File(context.getCacheDir(), "" + new Random().nextInt());
                FileOutputStream fos = new FileOutputStream(temp);
                while ((bytes_read = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, bytes_read);
                }
                fos.flush();
                fos.close();
                zis.closeEntry();
                encryptedFile.encryptFile(temp.getAbsolutePath(), destDir + File.separator + zipedPath);
                temp.delete();
            }
        }
        zis.close();
    }

    /**
     * Works like readBookInfo for the entry named "pic", but returns its raw bytes without
     * parsing, or null when it is absent.
     */
    public static byte[] readPicEntry(String zipFile) throws IOException,
            XPathExpressionException, ParserConfigurationException, SAXException {
        ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry;
        while ((zipEntry = input.getNextEntry()) != null) {
            if (zipEntry.getName().equals("pic")) {
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int l = 0;
                while ((l = input.read(buffer)) > 0) {
                    s.write(buffer, 0, l);
                }
                s.flush();
                s.close();
                input.closeEntry();
                input.close();
                return s.toByteArray();
            }
        }
        input.close();
        return null;
    }


}
