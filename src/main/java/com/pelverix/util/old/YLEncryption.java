/*
 * Encrypts text under a per-install AES key. storeKey reads the 16-byte key from the app's files
 * directory, or makes and writes a new one. encrypt puts a fresh random IV in front of each
 * ciphertext, so the stored string holds everything needed to decrypt except the key.
 */
package com.pelverix.util.old;

import android.util.Base64;

import com.pelverix.base.SupperApplication;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps book keys unreadable at rest: a book key is stored (as Book.bookKey2) encrypted with
 * AES-128-CBC under a random key made once per install and kept in the app's private storage.
 */
public class YLEncryption {

    private static final String KEY_FILE = "yl_store.key";

    /**
     * One SecureRandom makes both the IVs and the key.
     */
    private static final SecureRandom random = new SecureRandom();

    /** Base64 of a random 16-byte IV followed by the AES/CBC/PKCS5 encryption of text's UTF-8 bytes. */
    public static String encrypt(String text) throws Exception {
        // A new IV on every call means the same text encrypts to a different string each time.
        // After Base64 decoding, the first 16 bytes are the IV and the rest is the ciphertext.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(storeKey(), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(Charset.forName("UTF-8")));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** The install's store key, made on first use. */
    private static synchronized byte[] storeKey() throws Exception {
        File file = new File(SupperApplication.getAppContext().getFilesDir(), KEY_FILE);
        // A file of any length other than 16 is not used: a new key is made and written over it.
        if (file.isFile() && file.length() == 16) {
            return FileUtils.readFileToByteArray(file);
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        FileUtils.writeByteArrayToFile(file, key);
        return key;
    }
}
