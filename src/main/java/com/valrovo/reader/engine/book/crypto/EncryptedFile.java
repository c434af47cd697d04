/*
 * Encrypts a plain file into a run of separately keyed AES chunks and reads such files back whole,
 * from a stream, into memory, or for a plaintext byte range; ChunkReader decrypts a range one
 * chunk per call. Plaintext is cut into 16383-byte pieces, and PKCS5 padding makes each full piece
 * exactly 16384 ciphertext bytes. So plaintext offset p lies in chunk p / 16383, which starts at
 * ciphertext offset (p / 16383) * 16384. Readers walk ciphertext in 16384-byte steps, and their
 * chunk counter must match the first chunk they read.
 */
package com.valrovo.reader.engine.book.crypto;

import com.valrovo.reader.engine.book.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

// Files are handled in chunks; each chunk's AES key is the base key followed by the 1-based chunk number.
public final class EncryptedFile {
   /**
    * Shared by every method; the chunk key appends a 4-byte big-endian number, so this length plus
    * 4 must be a valid AES key length.
    */
   byte[] key;

   public EncryptedFile(byte[] key) {
      this.key = key;
   }

   /**
    * Stops quietly if the stream ends first, leaving the unfilled tail of the buffer untouched.
    */
   private static void readFully(FileInputStream in, byte[] buffer) throws IOException {
      int offset = 0;

      for(int read = 0; offset < buffer.length && (read = in.read(buffer, offset, buffer.length - offset)) != -1; offset += read) {
      }

   }

   /**
    * len is the ciphertext byte count to consume, taken in 16384-byte chunks. For example, 40000
    * bytes decrypt as chunks 1, 2 and 3 of 16384, 16384 and 7232 bytes, each written as soon as it
    * is decrypted.
    */
   public final void decryptStream(InputStream in, int len, String outputPath) throws IOException, GeneralSecurityException {
      FileOutputStream out = new FileOutputStream(outputPath);
      int chunk = 1;
      int r = 0;

      while(r < len) {
         ByteBuffer _key = ByteBuffer.allocate(this.key.length + 4);
         _key.put(this.key);
         _key.putInt(chunk++);
         byte[] sparkKey = _key.array();
         AesCipher e = new AesCipher(sparkKey);
         int readBytes = len - r;
         if(readBytes > 16384) {
            readBytes = 16384;
         }

         r += readBytes;
         byte[] bas = FileUtils.readStream(in, readBytes);
         bas = e.decrypt(bas);
         out.write(bas);
      }

      out.flush();
      out.close();
   }

    /**
     * Decrypts the whole file, fetching each ciphertext slice of up to 16384 bytes by offset
     * rather than through one open stream.
     */
    public final void decryptFile(String inputFilePath, String dest) throws GeneralSecurityException, IOException {
        int s;
        int chunk = 1;

        int rdd = 0;
        FileOutputStream ou = new FileOutputStream(dest);
        // The length is read after the output is opened, so a file decrypted onto itself reads as
        // empty, as it is by then.
        s = (int) (new File(inputFilePath)).length();

        while (rdd < s) {
            ByteBuffer _key = ByteBuffer.allocate(this.key.length + 4);
            _key.put(this.key);
            _key.putInt(chunk++);
            byte[] sparkKey = _key.array();
            AesCipher e = new AesCipher(sparkKey);
            int len = 16384;
            if (len > s - rdd) {
                len = s - rdd;
            }

            rdd += len;
            ou.write(e.decrypt(FileUtils.readRange(inputFilePath, rdd - len, rdd)));
        }

        ou.flush();
        ou.close();
    }

   /**
    * Decrypts the whole file into one array. ou holds (s / 16384 + 1) * 16383 bytes, which is one
    * plaintext chunk more than the chunks can produce.
    */
   public final byte[] decryptToBytes(String path) throws IOException, GeneralSecurityException {
      File fin = new File(path);

      int s = (int)(new File(path)).length();
      int chunk = 1;
      // For a 40000-byte file this gives (39999 / 16383 + 1) * 16384 = 49152, which is capped to
      // 40000. An empty file gives 16384, capped to 0.
      s = ((s - 1) / 16383 + 1) * 16384;
      if(s > fin.length()) {
         s = (int)fin.length();
      }

      int len = (s / 16384 + 1) * 16383;
      byte[] sd = FileUtils.readRange(path, 0, s);
      ByteBuffer in = ByteBuffer.wrap(sd);
      ByteBuffer ou = ByteBuffer.allocate(len);
      int rdd = 0;

      while(rdd < sd.length) {
         ByteBuffer _key = ByteBuffer.allocate(this.key.length + 4);
         _key.put(this.key);
         _key.putInt(chunk++);
         byte[] bas = _key.array();
         AesCipher e = new AesCipher(bas);
         len = 16384;
         if(len > sd.length - rdd) {
            len = sd.length - rdd;
         }

         rdd += len;
         byte[] sd1 = new byte[len];
         in.get(sd1);
         ou.put(e.decrypt(sd1));
      }

      // position counts the decrypted bytes; flip sets the limit there so get copies exactly
      // those.
      byte[] fsz = new byte[ou.position()];
      ((Buffer) ou).flip();
      ou.get(fsz);
      return fsz;
   }

   /**
    * Decrypts only the chunks covering the range. For rangeStart 20000 and rangeEnd 20100,
    * firstChunk is 1 and the ciphertext slice runs from 16384 to 32768 (capped to the file
    * length). Chunk number 2 is used, 20000 - 16383 = 3617 plaintext bytes are dropped, and 100
    * are returned.
    */
   public final byte[] decryptRange(String path, int rangeStart, int rangeEnd) throws IOException, GeneralSecurityException {
      File fin = new File(path);
      if(rangeStart < 0) {
         rangeStart = 0;
      }

      // rangeEnd is clamped to the ciphertext length, which is larger than the plaintext length.
      if(rangeEnd > fin.length()) {
         rangeEnd = (int)fin.length();
      }

      int firstChunk = rangeStart / 16383;
      int blockStart = firstChunk * 16384;
      int blockEnd = ((rangeEnd - 1) / 16383 + 1) * 16384;
      if(blockEnd > fin.length()) {
         blockEnd = (int)fin.length();
      }

      int chunk = firstChunk + 1;
      int bufferPos = 0;
      int len1 = ((blockEnd - blockStart) / 16384 + 1) * 16383;
      byte[] sd = FileUtils.readRange(path, blockStart, blockEnd);
      ByteBuffer in = ByteBuffer.wrap(sd);
      ByteBuffer ou = ByteBuffer.allocate(len1);

      while(bufferPos < sd.length) {
         ByteBuffer _key = ByteBuffer.allocate(this.key.length + 4);
         _key.put(this.key);
         _key.putInt(chunk++);
         byte[] bas = _key.array();
         AesCipher e = new AesCipher(bas);
         len1 = 16384;
         if(len1 > sd.length - bufferPos) {
            len1 = sd.length - bufferPos;
         }

         bufferPos += len1;
         byte[] sd1 = new byte[len1];
         in.get(sd1);
         ou.put(e.decrypt(sd1));
      }

      int count = rangeEnd - rangeStart;
      ((Buffer) ou).flip();
      // skip is the offset of rangeStart inside the first decrypted chunk.
      int skip = rangeStart - firstChunk * 16383;
      byte[] dummy = new byte[skip];
      ou.get(dummy);
      // A range past the end of the text stops at its last byte.
      byte[] fsz = new byte[Math.min(count, ou.remaining())];
      ou.get(fsz);
      return fsz;
   }

   /**
    * Each 16383-byte piece becomes a 16384-byte chunk, and a shorter last piece pads to the next
    * multiple of 16. So 40000 bytes become 16384 + 16384 + 7248, and an empty input yields an
    * empty file.
    */
   public final void encryptFile(String inputPath, String outputPath) throws IOException, GeneralSecurityException {
      FileInputStream in = new FileInputStream(inputPath);
      FileOutputStream ou = new FileOutputStream(outputPath);
      int sz = (int)(new File(inputPath)).length();
      int left = sz;
      int chunk = 1;

      while(left > 0) {
         ByteBuffer _key = ByteBuffer.allocate(this.key.length + 4);
         _key.put(this.key);
         _key.putInt(chunk++);
         byte[] sparkKey = _key.array();
         AesCipher e = new AesCipher(sparkKey);
         int rdd = 16383;
         if(rdd > left) {
            rdd = left;
         }

         left -= rdd;
         byte[] sd = new byte[rdd];
         readFully(in, sd);
         byte[] outBuffer = e.encrypt(sd);
         ou.write(outBuffer);
      }

      ou.flush();
      ou.close();
      in.close();
   }

    /**
     * Covers the same window as decryptRange, but decrypts one ciphertext chunk per nextChunk
     * call. Stop when hasMore is false or nextChunk returns null, and call reset to read the range
     * again.
     */
    public static final class ChunkReader {
        private byte[] key;
        private String path;
        private File file;
        private int remainder;
        private int fullChunks;
        private int totalChunks;
        private int alignedEnd;
        /**
         * baseOffset and alignedEnd bound the ciphertext window. position is the offset read
         * inside it, bytesRead counts plaintext returned, and skipBytes is the plaintext still to
         * drop before start.
         */
        private int baseOffset;
        private int position;
        private int bytesRead;
        private int skipBytes;
        private int chunkIndex;
        private int chunkSize;
        private int start;
        private int end;
        private final int length;
        boolean open = true;

        /**
         * Clamps start and end as decryptRange does and uses the same window arithmetic. For
         * example, start 20000 gives baseOffset 16384, chunkIndex 2 and skipBytes 3617.
         */
        public ChunkReader(String path, int rangeStart, int rangeEnd, byte[] key) {
            this.path = path;
            this.start = rangeStart;
            this.end = rangeEnd;
            this.key = key;
            this.file = new File(path);
            if (this.start < 0) {
                this.start = 0;
            }

            if (this.end > this.file.length()) {
                this.end = (int) this.file.length();
            }

            this.fullChunks = (int) (this.file.length() / 16384L);
            this.totalChunks = this.fullChunks;
            this.remainder = (int) (this.file.length() - (long) (this.fullChunks * 16384));
            this.baseOffset = this.start / 16383 * 16384;
            this.alignedEnd = ((this.end - 1) / 16383 + 1) * 16384;
            if (this.alignedEnd > this.file.length()) {
                this.alignedEnd = (int) this.file.length();
            }

            this.chunkIndex = 1 + this.start / 16383;
            this.chunkSize = ((this.alignedEnd - this.baseOffset) / 16384 + 1) * 16383;
            this.position = 0;
            this.skipBytes = this.start - this.start / 16383 * 16383;
            this.length = this.alignedEnd - this.baseOffset;
        }

        public final boolean hasMore() {
            return this.position < this.alignedEnd - this.baseOffset;
        }

        /**
         * Returns null once the window is read. Otherwise it decrypts the next slice of up to
         * 16384 bytes under chunkIndex and drops any pending skipBytes from its front.
         */
        public final byte[] nextChunk() throws IOException, GeneralSecurityException {
            if (!this.hasMore()) {
                return null;
            } else {
                ByteBuffer _key = ByteBuffer.allocate(this.key.length + 4);
                _key.put(this.key);
                _key.putInt(this.chunkIndex++);
                byte[] sparkKey = _key.array();
                AesCipher e = new AesCipher(sparkKey);
                int len = 16384;
                int remaining = this.length - this.position;
                if (remaining <= len) {
                    len = remaining;
                }

                byte[] sd = FileUtils.readRange(this.path, this.baseOffset + this.position, this.baseOffset + this.position + len);
                byte[] decrypted = e.decrypt(sd);
                if (this.skipBytes > 0) {
                    int skip = Math.min(this.skipBytes, decrypted.length);
                    decrypted = Arrays.copyOfRange(decrypted, skip, decrypted.length);
                    this.skipBytes -= skip;
                }

                // end - start - bytesRead is what the range still needs, so a range ending
                // mid-chunk gets only its requested bytes.
                byte[] fsz = Arrays.copyOfRange(decrypted, 0, Math.min(decrypted.length, this.end - this.start - this.bytesRead));
                this.position += len;
                this.bytesRead += fsz.length;
                return fsz;
            }
        }

        /**
         * Rewinds to the range's first chunk and restores the skip; the clamped bounds and window
         * are kept.
         */
        public final void reset() {
            this.bytesRead = 0;
            this.position = 0;
            this.skipBytes = this.start - this.start / 16383 * 16383;
            this.chunkIndex = 1 + this.start / 16383;
        }
    }
}
