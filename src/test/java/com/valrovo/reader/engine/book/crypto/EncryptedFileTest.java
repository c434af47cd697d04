/*
 * Checks that EncryptedFile's chunked output decrypts back to the same bytes through every read
 * path: whole file, stream, in memory, byte ranges and the ChunkReader. setUp fills the plaintext
 * with seeded random bytes that span three chunks, writes them to a temporary file and encrypts
 * that file once into chunked. Each test then decrypts from chunked. The range tests place their
 * bounds on both sides of the chunk border at 16383 and past the end of the data.
 */
package com.valrovo.reader.engine.book.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class EncryptedFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final byte[] key = "twelve bytes".getBytes();
    final EncryptedFile file = new EncryptedFile(key);
    // Three chunks: two full ones of 16383 bytes and a short one.
    final byte[] plain = new byte[2 * 16383 + 7234];
    String chunked;

    @Before
    public void setUp() throws Exception {
        // The fixed seed 3 gives the same plaintext on every run, so a failing range can be
        // reproduced.
        new Random(3).nextBytes(plain);
        File source = folder.newFile();
        Files.write(source.toPath(), plain);
        chunked = folder.newFile().getPath();
        file.encryptFile(source.getPath(), chunked);
    }

    @Test
    public void chunkedFileRoundTrips() throws Exception {
        String back = folder.newFile().getPath();
        file.decryptFile(chunked, back);
        assertArrayEquals(plain, Files.readAllBytes(new File(back).toPath()));
        String streamed = folder.newFile().getPath();
        // decryptStream is given the encrypted file's own length as its size argument, not the
        // plaintext length.
        file.decryptStream(new FileInputStream(chunked), (int) new File(chunked).length(), streamed);
        assertArrayEquals(plain, Files.readAllBytes(new File(streamed).toPath()));
        assertArrayEquals(plain, file.decryptToBytes(chunked));
    }

    @Test
    public void rangesAcrossChunkBorders() throws Exception {
        // 16380..16390 takes 3 bytes from the first chunk and 7 from the second. 16383..32767 is
        // the whole second chunk (16383..32766) plus the first byte of the third.
        assertArrayEquals(Arrays.copyOfRange(plain, 16380, 16390), file.decryptRange(chunked, 16380, 16390));
        assertArrayEquals(Arrays.copyOfRange(plain, 16383, 32767), file.decryptRange(chunked, 16383, 32767));
        // 16000..33000 touches all three chunks, 16383..16384 is the single first byte of the
        // second chunk, and 100..200 lies inside the first chunk.
        for (int[] range : new int[][]{{16000, 33000}, {16383, 16384}, {100, 200}}) {
            assertArrayEquals(Arrays.copyOfRange(plain, range[0], range[1]), read(chunked, range[0], range[1]));
        }
    }

    /**
     * Rebuilds a range through ChunkReader by calling nextChunk while hasMore is true and joining
     * the pieces in order.
     */
    byte[] read(String path, int start, int end) throws Exception {
        EncryptedFile.ChunkReader reader = new EncryptedFile.ChunkReader(path, start, end, key);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        while (reader.hasMore()) read.write(reader.nextChunk());
        return read.toByteArray();
    }

    @Test
    public void rangesPastTheEndStopAtTheLastByte() throws Exception {
        byte[] small = Arrays.copyOf(plain, 20);
        File source = folder.newFile();
        Files.write(source.toPath(), small);
        String encrypted = folder.newFile().getPath();
        file.encryptFile(source.getPath(), encrypted);
        // The 20-byte file is shorter than the requested end of 100, so the expected result is the
        // whole file.
        assertArrayEquals(small, file.decryptRange(encrypted, 0, 100));
        assertArrayEquals(small, read(encrypted, 0, 100));
        // The plaintext is 2 * 16383 + 7234 = 40000 bytes long, so asking for 39990..40010 yields
        // only the last 10 bytes.
        assertArrayEquals(Arrays.copyOfRange(plain, 39990, 40000), file.decryptRange(chunked, 39990, 40010));
    }
}
