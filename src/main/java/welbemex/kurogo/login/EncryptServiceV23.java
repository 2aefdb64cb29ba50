/*
 * Encrypts a login token for one authority with AES-GCM under a KeyStore key of its own, stores it
 * in the global preferences and reads it back. onHandleIntent takes the authority and token from
 * the intent built by newInstance and calls encrypt. encrypt gets or creates the KeyStore key
 * whose alias is the authority's preference key and encrypts the token. It stores the ciphertext
 * under that preference key and the cipher's IV under TAG plus that key. decryptToken loads the
 * same key and IV to open the ciphertext, so the key alias and both preference entries must stay
 * in step.
 */
package welbemex.kurogo.login;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.fragment.OptOutDialog;

/**
 * An IntentService that encrypts the login/oauth token with a secret key.
 */
@TargetApi(23)
public class EncryptServiceV23 extends IntentService {

    /**
     * Used as the worker thread name, the intent extra key for the authority and the prefix of the
     * preference entry that holds the IV.
     */
    public static final String TAG = "EncryptServiceV23";

    /**
     * The extra keys set here are the ones onHandleIntent reads back; the log line fires when the
     * intent is built, not when the service runs.
     */
    public static Intent newInstance(Context context, String authority, String token) {
        Intent intent = new Intent(context, EncryptServiceV23.class);
        intent.putExtra(TAG, authority);
        intent.putExtra("loginTokenAPI", token);
        Log.v(TAG, "starting service " +  TAG);
        return intent;
    }

    public EncryptServiceV23() {
        super(TAG);
    }

    /**
     * Logs and drops intents with no extras or with an empty authority or token. When encrypt
     * returns null or an empty string, the failure is logged and nothing more is stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getExtras() == null) {
            Log.e(TAG, "LoginResult is missing data, intent.getExtras() returned null");
            return;
        }

        String authority = intent.getExtras().getString(TAG);
        String token = intent.getExtras().getString("loginTokenAPI");
        if (TextUtils.isEmpty(authority) || TextUtils.isEmpty(token)) {
            Log.e(TAG, "LoginResult is missing data, not saving the token");
            return;
        }
        Context context = getApplicationContext();
        String optOutkey = OptOutDialog.getPreferenceKey(authority);
        String encryptedData = encrypt(optOutkey, token);
        if (TextUtils.isEmpty(encryptedData)) {
            Log.w(TAG, "failed to encrypt " + authority);
            return;
        }
        // Repeats the ciphertext write that encrypt has already made under the same key.
        AppConfig.getGlobalPreferences().edit().putString(optOutkey, encryptedData).apply();
    }

    /**
     * Returns the Base64 ciphertext, or null after a logged failure. The cipher and padding
     * exceptions are the one case that is not swallowed: they are rethrown wrapped in a
     * RuntimeException, which onHandleIntent does not catch.
     */
    private static String encrypt(String optOutkey, String token) {
        try {
            SecretKey secret = createKey(optOutkey);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks one. It is read back with getIV after doFinal
            // and must be stored, because decryption cannot proceed without it.
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            // GCM appends the authentication tag to the ciphertext. With the 128-bit tag length
            // that decryptToken passes, a 20-byte token must come out as 36 bytes.
            byte[] result = cipher.doFinal(token.getBytes());

            // Encode the token
            String encodedString = Base64.encodeToString(result, Base64.DEFAULT);
            byte[] vector = cipher.getIV();
            SharedPreferences.Editor editor = AppConfig.getGlobalPreferences().edit();
            String encodedVector = Base64.encodeToString(vector, Base64.DEFAULT);
            editor.putString(TAG + optOutkey, encodedVector);
            // Both puts go into one editor, so the single apply writes the IV and the ciphertext
            // together.
            editor.putString(optOutkey, encodedString).apply();
            return encodedString;
        } catch (UserNotAuthenticatedException e) {
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            Log.w(TAG, "failed to encrypt " + e.getMessage());
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (CertificateException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callers pass the preference key, which becomes the KeyStore alias, giving one key per
     * authority. An existing key is loaded; otherwise a new AES key limited to GCM with no padding
     * is generated inside the KeyStore.
     */
    private static SecretKey createKey(String authority) throws KeyStoreException, CertificateException, NoSuchAlgorithmException,  IOException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if ( !keyStore.containsAlias(authority)) {
            KeyGenerator keygen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(authority, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build();
            keygen.init(spec);
            return keygen.generateKey();
        } else {
            return (SecretKey) keyStore.getKey(authority, null);
        }
    }

    /**
     * Returns null when there is no stored ciphertext, no stored IV, or a listed exception. On
     * success it decodes the bytes with the platform charset that getBytes used in encrypt.
     */
    public static String decryptToken(String authority) {

        SharedPreferences preferences = AppConfig.getGlobalPreferences();
        String optOutkey = OptOutDialog.getPreferenceKey(authority);
        String encryptedtoken = preferences.getString(optOutkey, null);
        if (TextUtils.isEmpty(encryptedtoken)) {
            Log.e(TAG, "failed to decrypt " + authority);
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // If the alias is missing, this creates a fresh key, which cannot authenticate data
            // sealed under an earlier key, so doFinal throws and null is returned.
            SecretKey secret = createKey(optOutkey);
            // The tag length in bits must match the length used when the ciphertext was produced,
            // or authentication fails.
            final int MAC_BIT_SIZE = 128;
            final String vectorString = preferences.getString(TAG + optOutkey, "");
            if(TextUtils.isEmpty(vectorString)){
                Log.e(TAG, "failed to retrieve vector " + authority);
                return null;
            }
            final byte[] decodedVector = Base64.decode(vectorString, Base64.DEFAULT);
            // The stored IV must be the one produced in encrypt for this ciphertext. GCM checks
            // the tag during doFinal, so a wrong IV, a wrong key or altered ciphertext shows up as
            // an exception there rather than as wrong text.
            cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(MAC_BIT_SIZE, decodedVector));

            byte[] decodedBytes = Base64.decode(encryptedtoken, Base64.DEFAULT);
            byte[] result = cipher.doFinal(decodedBytes);
            return new String(result);

        } catch (KeyStoreException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        } catch (CertificateException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt "+ e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt "+ e.getMessage());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        } catch (BadPaddingException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to decrypt " + e.getMessage());
        }
        // Reached only after a caught exception, since the success path returns inside the try.
        Log.e(TAG, "decryption error, exception thrown");
        return null;
    }


}
