/*
 * Wraps AES in CBC mode with PKCS5 padding, taking both key and IV from one byte array. Each call
 * creates and initializes a fresh Cipher, so nothing carries over between calls.
 */
package com.valrovo.reader.engine.book.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
   private SecretKeySpec key;
   private IvParameterSpec iv;

   /**
    * The whole array is the AES key, so it must be 16, 24 or 32 bytes long; the IV is its first 16
    * bytes.
    */
   public AesCipher(byte[] data) {
      this.key = new SecretKeySpec(data, "AES");
      this.iv = new IvParameterSpec(data, 0, 16);
   }

   public final byte[] encrypt(byte[] data) throws GeneralSecurityException {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, this.key, this.iv);
      return cipher.doFinal(data);
   }

   public final byte[] decrypt(byte[] data) throws GeneralSecurityException {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, this.key, this.iv);
      return cipher.doFinal(data);
   }
}
