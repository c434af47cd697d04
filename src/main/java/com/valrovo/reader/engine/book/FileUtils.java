package com.valrovo.reader.engine.book;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Byte-level file helpers for the book files and the database backup.
 */
public final class FileUtils {

    /**
     * Reads len bytes from the stream, fewer only when the stream ends first.
     */
    public static byte[] readStream(InputStream in, int len) throws IOException {
        byte[] buffer = new byte[len];
        int offset = 0;
        int read;
        // read may return fewer bytes than asked for, so the loop runs until len bytes are in or
        // the stream ends.
        while (offset < len && (read = in.read(buffer, offset, len - offset)) != -1) {
            offset += read;
        }
        // A short stream gives a trimmed copy, so the array length always equals the bytes read;
        // len 0 gives an empty array.
        if (offset < len) {
            byte[] shorter = new byte[offset];
            System.arraycopy(buffer, 0, shorter, 0, offset);
            return shorter;
        }
        return buffer;
    }

    /**
     * Reads the bytes from start (inclusive) to end (exclusive) of the file.
     */
    public static byte[] readRange(String path, int start, int end) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            // An end below start throws NegativeArraySizeException, and a file shorter than end
            // makes readFully throw EOFException.
            byte[] buffer = new byte[end - start];
            file.seek(start);
            file.readFully(buffer);
            return buffer;
        } finally {
            file.close();
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(src, dst);
    }
}
