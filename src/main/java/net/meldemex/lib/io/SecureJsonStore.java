/*
 * Reads and writes JSON objects stored as AES/CBC/PKCS5-encrypted UTF-8 text in files or app
 * assets, and decrypts Base64 payloads for HttpsClient. Every path shares encrypt and decrypt,
 * which use the same fixed key and IV literals, so data written by saveJson can be read back by
 * loadJson and loadAssetJson. The load methods turn a missing source into an empty JSONObject.
 * loadAssetJson and the Safe variants also absorb every other failure, while loadJson and saveJson
 * throw.
 */
package net.meldemex.lib.io;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Provides access to encrypted files that provide a key-value store.
 */
public class SecureJsonStore {

    /**
     * Load JSON from asset file.
     * Returns empty object if the asset cannot be read.
     */
    public static JSONObject loadAssetJson(Context context, String assetPath) {
        // Any failure, from a missing asset to bad ciphertext or invalid JSON, is printed and
        // turned into an empty object. Callers therefore cannot tell a failed load from an empty
        // store.
        try {
            InputStream inputStream = context.getResources().getAssets().open(assetPath);
            return readEncryptedJson(inputStream);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return new JSONObject();
        }
    }

    private static JSONObject readEncryptedJson(InputStream inputStream) throws Exception {
        try {
            // The whole stream is read before decrypting, because doFinal here takes the complete
            // ciphertext. The finally block closes the stream whether decryption succeeds or
            // throws.
            String text = decrypt(readStream(inputStream), "REPLACE_WITH_KEY");
            return new JSONObject(text);
        } finally {
            if (inputStream != null)
                closeQuietly(inputStream);
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (true) {
            int n = inputStream.read(buf);
            if (-1 == n) {
                break;
            }
            baos.write(buf, 0, n);
        }
        return baos.toByteArray();
    }

    /**
     * The Base64 text is decoded to ciphertext bytes first; malformed Base64 throws
     * IllegalArgumentException before decryption starts.
     */
    public static String decryptBase64(String base64) throws Exception {
        return decrypt(Base64.decode(base64, Base64.DEFAULT), "REPLACE_WITH_KEY");
    }

    /**
     * Load simple encrypted JSON file.
     */
    public static JSONObject loadJson(String path) throws Exception {
        // Only a missing file yields an empty object. A file that exists but cannot be decrypted
        // or parsed throws.
        File file = new File(path);
        return !file.exists() ? new JSONObject() : readEncryptedJson(new FileInputStream(file));
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Save JSON object to encrypted file.
     * Writes plain text if encryption fails.
     */
    public static void saveJson(String path, JSONObject json) throws IOException {
        byte[] data;
        try {
            // If encryption fails, the error is printed and the JSON is written instead as plain
            // bytes in the platform default charset.
            data = encrypt(json.toString(), "REPLACE_WITH_KEY");
        } catch (Exception ex) {
            ex.printStackTrace();
            data = json.toString().getBytes();
        }
        BufferedOutputStream outputStream = null;
        try {
            // FileOutputStream replaces any existing file content, and a missing parent directory
            // makes this line throw.
            outputStream = new BufferedOutputStream(new FileOutputStream(path));
            outputStream.write(data);
        } finally {
            // The buffered bytes reach the file only when close flushes them, so a failure at that
            // point is printed rather than thrown.
            closeQuietly(outputStream);
        }

    }

    /**
     * Example: the 2-character text "{}" pads to one 16-byte block, so the file holds 16 bytes.
     * Every output length is a multiple of 16.
     */
    private static byte[] encrypt(String value, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec("REPLACE_WITH_IV_".getBytes("UTF-8")));

        return cipher.doFinal(value.getBytes("UTF-8"));
    }

    /**
     * Must mirror encrypt's transformation, key and IV, and decodes the result as UTF-8 to match
     * how encrypt encoded the text.
     */
    private static String decrypt(byte[] encrypted, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec("REPLACE_WITH_IV_".getBytes("UTF-8")));
        return new String(cipher.doFinal(encrypted), "UTF-8");
    }


    /**
     * Load simple encrypted JSON file.
     * Return empty object otherwise
     */
    public static JSONObject loadJsonSafe(String path) {
        // Every failure, including a file that exists but fails to decrypt, becomes an empty
        // object, and nothing is printed.
        try {
            return loadJson(path);
        } catch (Throwable throwable) {
            return new JSONObject();
        }
    }

    /**
     * Save JSON object to encrypted file.
     * Log possible errors.
     */
    public static void saveJsonSafe(String path, JSONObject json) {
        // Failures, including write errors, are only printed, so callers get no signal that the
        // save failed.
        try {
            saveJson(path, json);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
