/*
 * Stores one string secret in preferences under two names. writeEncryptedPref makes a fresh
 * 256-bit AES key and a random 12-byte IV on every call, encrypts with AES-GCM and a 128-bit tag,
 * then writes the Base64 key under keyName and the Base64 of IV plus cipher text under cipherName.
 * readEncryptedPref reverses this, taking the first 12 decoded bytes as the IV. The two entries
 * belong together: the key under keyName opens only the cipher text written beside it by the same
 * call.
 */
package com.dorralio.livesafesdk.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.dorralio.livesafesdk.utils.Prefs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a secret in the SDK preferences AES-GCM encrypted: the key is kept under keyName, the IV
 * and cipher text under cipherName.
 */
final class AuthUtils {

    /**
     * @return the decrypted value, or null when none was written or it cannot be decrypted.
     */
    static String readEncryptedPref(Context context, String keyName, String cipherName) {
        // Both entries must be present. An empty string counts as nothing stored, and that is also
        // what a null write leaves behind.
        String key = Prefs.with(context).read(keyName);
        String stored = Prefs.with(context).read(cipherName);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(stored)) {
            return null;
        }
        try {
            // The layout is the 12-byte IV followed by the cipher text, with the 16-byte GCM tag
            // at its end. A 5-byte value is stored as 12 + 5 + 16 = 33 bytes, which is 44 Base64
            // characters.
            byte[] ivAndCipherText = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
                    new GCMParameterSpec(128, ivAndCipherText, 0, 12));
            // doFinal checks the tag. A changed byte, or a key from a different write, throws
            // instead of returning garbage, and the method returns null.
            return new String(cipher.doFinal(ivAndCipherText, 12, ivAndCipherText.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encrypts the value with a new key; a null value clears what was stored.
     */
    static void writeEncryptedPref(Context context, String value, String keyName, String cipherName) {
        if (value == null) {
            Prefs.with(context).write(keyName, "");
            Prefs.with(context).write(cipherName, "");
            return;
        }
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            // A new key on each write means writing the same value twice stores different bytes
            // under both names.
            SecretKey key = keyGenerator.generateKey();
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // An empty value still encrypts, to the 16-byte tag alone. It reads back as an empty
            // string, not null.
            byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] ivAndCipherText = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, ivAndCipherText, 0, iv.length);
            System.arraycopy(cipherText, 0, ivAndCipherText, iv.length, cipherText.length);
            // Nothing is written until encryption has succeeded, so after a failure the previous
            // pair stays readable.
            Prefs.with(context).write(keyName, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
            Prefs.with(context).write(cipherName, Base64.encodeToString(ivAndCipherText, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }
}
