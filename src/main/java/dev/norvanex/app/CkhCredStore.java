/*
 * Stores one ASCII line, the last login, in ckh_login.bin under the app's files directory, sealed
 * with AES-GCM by a key kept in the AndroidKeyStore under ALIAS. save asks obtainKey to create the
 * key if it is missing, seals the line and replaces the file through a temporary copy. load only
 * looks the key up, checks the header, opens the sealed part and deletes any file it cannot read.
 * Both zero their plaintext bytes when done.
 */
package dev.norvanex.app;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import dev.norvanex.lib.NorvanexActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the last login in the app's private storage, encrypted with a key
 * in the AndroidKeyStore.
 */
public final class CkhCredStore {
    public static final byte[] MAGIC = {'C', 'K', 'H', '1'};
    private static final String ALIAS = "ckh_login_v1";

    /** The kept line; "" if there is none or a bad file was deleted, "-" on older systems. */
    public static String load() {
        // The AndroidKeyStore key used here needs API 23, so older systems get "-", which callers
        // can tell apart from the "" of no login.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return "-";
        Context ctx = NorvanexActivity.getContext();
        File file = ctx != null ? new File(ctx.getFilesDir(), "ckh_login.bin") : null;
        if (file == null || !file.isFile())
            return "";
        byte[] plain = null;
        try {
            // Reads at most 4096 bytes; the loop below fills the buffer fully or fails with "short
            // file".
            byte[] blob = new byte[(int) Math.min(file.length(), 4096)];
            FileInputStream in = new FileInputStream(file);
            try {
                int got = 0;
                while (got < blob.length) {
                    int n = in.read(blob, got, blob.length - got);
                    if (n < 0)
                        break;
                    got += n;
                }
                if (got != blob.length)
                    throw new IllegalStateException("short file");
            } finally {
                in.close();
            }
            // magic, IV length, IV, then the sealed text with its 16 byte tag
            if (blob.length < 4 + 1 + 12 + 16
                    || !Arrays.equals(Arrays.copyOf(blob, 4), MAGIC) || blob[4] != 12)
                throw new IllegalStateException("not a store file");

            // With false, reading never creates a key, so a missing key means the file cannot be
            // opened and is deleted below.
            SecretKey key = obtainKey(false);
            if (key == null)
                throw new IllegalStateException("no key");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken straight from bytes 5 to 16 of the file, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 5, 12));
            // Decryption covers everything after the IV; a changed byte or a different key fails
            // the tag check and lands in the catch.
            plain = cipher.doFinal(blob, 5 + 12, blob.length - (5 + 12));
            return new String(plain, "US-ASCII");
        } catch (Exception e) {
            Log.w("ckh", "login store: the kept login cannot be read (" + e.getClass().getSimpleName() + "), deleted");
            // Any failure, from a short file to a bad tag, removes the file, so the next load
            // returns "" without trying again.
            file.delete();
            return "";
        } finally {
            if (plain != null)
                Arrays.fill(plain, (byte) 0);
        }
    }

    /** Keep the line. null or "" deletes it. */
    public static boolean save(String line) {
        Context ctx = NorvanexActivity.getContext();
        File file = ctx != null ? new File(ctx.getFilesDir(), "ckh_login.bin") : null;
        if (file == null)
            return false;
        // Deleting works on every API level; it returns true when nothing is left, including when
        // there was no file.
        if (line == null || line.isEmpty())
            return !file.exists() || file.delete();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        File tmp = new File(file.getPath() + ".tmp");
        byte[] plain = null;
        try {
            plain = line.getBytes("US-ASCII");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in, so the cipher picks one; it is read back and must be 12 bytes to
            // match the header byte.
            cipher.init(Cipher.ENCRYPT_MODE, obtainKey(true));
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(plain);
            if (iv == null || iv.length != 12)
                throw new IllegalStateException("unexpected IV");

            // Writing to ckh_login.bin.tmp and renaming afterwards leaves the old file whole if
            // writing stops midway.
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(MAGIC);
                out.write(12);
                out.write(iv);
                out.write(sealed);
                // Forces the bytes to storage before the rename makes them the live file.
                out.getFD().sync();
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file))
                throw new IllegalStateException("rename");
            return true;
        } catch (Exception e) {
            Log.w("ckh", "login store: the login could not be kept (" + e.getClass().getSimpleName() + ")");
            tmp.delete();
            return false;
        } finally {
            if (plain != null)
                Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Returns the key under ALIAS, or null when it is absent and create is false; with create true
     * it generates a 256-bit AES key limited to GCM without padding, for encrypt and decrypt.
     * load(null) must run before the AndroidKeyStore can be queried.
     */
    public static SecretKey obtainKey(boolean create)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS))
            return (SecretKey) keyStore.getKey(ALIAS, null);
        if (!create)
            return null;

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
