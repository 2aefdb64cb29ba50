/*
 * Encrypts a login token for one authority, stores it in the global preferences and reads it back.
 * onHandleIntent takes the authority and token from the intent built by newInstance and passes
 * them to encrypt. encrypt makes sure an RSA key pair exists in the Android KeyStore under the TAG
 * alias and draws a fresh 16-byte AES key. It stores that key RSA-encrypted under TAG plus the
 * preference key, and stores the AES-encrypted token under the preference key itself. decryptToken
 * reverses the two steps from the same pair of preference entries, so the entries and the key pair
 * must stay in step.
 */
package welbemex.kurogo.login;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.fragment.OptOutDialog;

/**
 * An IntentService that encrypts the login/oauth token with a random AES key, which is itself
 * protected by an RSA key pair kept in the Android KeyStore.
  */
@TargetApi(21)
public class EncryptService extends IntentService {

    /**
     * Serves as the worker thread name, the intent extra key for the authority, the KeyStore alias
     * of the RSA pair and the prefix of the wrapped-key preference entry; changing it leaves
     * stored tokens unreadable.
     */
    public static final String TAG = "EncryptService";
    /**
     * Reloaded at the start of every encrypt call; decryptToken uses its own local KeyStore
     * instance instead.
     */
    static KeyStore mKeyStore;

    public EncryptService() {
        super(TAG);
    }

    /**
     * Builds the intent for startService; the extra keys set here must match the ones
     * onHandleIntent reads.
     */
    public static Intent newInstance(Context context, String authority, String token) {
        Intent intent = new Intent(context, EncryptService.class);
        intent.putExtra(TAG, authority);
        intent.putExtra("loginTokenAPI", token);
        return intent;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. An intent with no extras is
     * ignored without a log, and a missing authority or token is logged and dropped before any key
     * work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null) {
            String authority = data.getString(TAG);
            String token = data.getString("loginTokenAPI");
            if (TextUtils.isEmpty(authority) || TextUtils.isEmpty(token)) {
                Log.e(TAG, "LoginResult is missing data, not saving a token");
                return;
            }
            // The same preference key goes to encrypt and to the store below, so decryptToken can
            // find the token from the authority alone.
            String encryptedData = encrypt(getApplicationContext(), OptOutDialog.getPreferenceKey(authority), token);

            if (encryptedData == null) {
                Log.e(TAG, "failed to encrypt " + authority);
            } else if (null != AppConfig.getGlobalPreferences()) {
                AppConfig.getGlobalPreferences().edit()
                        .putString(OptOutDialog.getPreferenceKey(authority), encryptedData).apply();
            }
        }
    }

    /**
     * Holds the AES key from the most recent encrypt call; each call overwrites it with new random
     * bytes.
     */
    static byte[] mAuthKeyBytes;
    /**
     * Returns the Base64 token ciphertext, or null when any step throws. Every exception is
     * printed and swallowed, so callers see only the null.
     */
    private static String encrypt(Context context, String optOutKey, String token ) {

        try {
            // Loading with a null parameter opens the device KeyStore; no password or key file is
            // involved.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);


            // Reference RSA key from Android KeyStore, if it doesn't exist then create one
            if( !mKeyStore.containsAlias( TAG ) ){
                // Only the first call creates the pair; later calls and decryptToken reuse it
                // through the TAG alias.
                createRSAKeys( context );
            }

            // Both writes below go through this instance; if it is null the edit call throws and
            // the catch-all turns that into a null result.
            SharedPreferences sharedPreferences = AppConfig.getGlobalPreferences();

            // Call SecureRandom to generate 16 cryptographically secure random number sequence
            mAuthKeyBytes = new byte[ 16 ];
            SecureRandom secureRandom = new SecureRandom();
            // Sixteen bytes give an AES-128 key. A new key is drawn for every token, so encrypting
            // an authority again replaces both its wrapped-key entry and its token entry.
            secureRandom.nextBytes( mAuthKeyBytes );

            // AES key for encryption, with algorithm spec
            byte[] AESKeyBytes = mAuthKeyBytes;

            // RSA asymmetric key entry
            KeyStore.PrivateKeyEntry RSAKeyEntry = (KeyStore.PrivateKeyEntry) mKeyStore.getEntry( TAG, null );

            // Encrypt the random generated AES key with RSA public key
            Cipher RSACipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding", "AndroidOpenSSL" );
            // Only the public key from the entry's certificate is needed to wrap the AES key; the
            // private key is used later, in rsaDecrypt.
            RSACipher.init( Cipher.ENCRYPT_MODE, RSAKeyEntry.getCertificate().getPublicKey() );
            ByteArrayOutputStream encryptedKeyStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream( encryptedKeyStream, RSACipher );
            cipherOutputStream.write( AESKeyBytes );
            // Closing the stream runs the final cipher step; the wrapped bytes are not in the
            // buffer until then.
            cipherOutputStream.close();
            byte[] encryptedKeyBytes = encryptedKeyStream.toByteArray();
            String encryptedKey = Base64.encodeToString( encryptedKeyBytes, Base64.DEFAULT );
            // The wrapped key is stored under TAG followed by the preference key, beside the token
            // that is stored under the bare preference key.
            sharedPreferences.edit().putString(TAG + optOutKey, encryptedKey).apply();

            // Decrypt RSA encrypted AES key
            if( mAuthKeyBytes == null ) {
                byte[] encryptedKeyBytes1 = Base64.decode( encryptedKey, Base64.DEFAULT );
                // Decrypt AES key with RSA key
                byte[] keyBytes = rsaDecrypt( encryptedKeyBytes1, mKeyStore );
                mAuthKeyBytes = keyBytes;
            }

            // Using AES algorithm with BouncyCastle provider
            Cipher AESCipher = Cipher.getInstance( "AES/ECB/PKCS7Padding", "BC");
            SecretKeySpec AESKeySpec = new SecretKeySpec( AESKeyBytes, "AES" );

            AESCipher.init( Cipher.ENCRYPT_MODE, AESKeySpec );
            // PKCS7 pads to whole 16-byte blocks: a 20-byte token yields 32 bytes, and a 32-byte
            // token yields 48, because a full block of padding is added. getBytes uses the
            // platform charset, the same one new String uses in decryptToken.
            byte[] encryptedToken = AESCipher.doFinal(token.getBytes());

            // Encode
            String encryptedTokenEncoded = Base64.encodeToString( encryptedToken, Base64.DEFAULT );
            sharedPreferences.edit().putString(optOutKey, encryptedTokenEncoded).apply();

            return encryptedTokenEncoded;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Generates an RSA pair described by a self-signed certificate under the TAG alias, valid from
     * now for 30 years, with a fixed serial number of ten. The pair is not returned; callers read
     * it back from the KeyStore by alias.
     */
    private static void createRSAKeys(Context context) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Generate a key pair for encryption
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias( TAG )
                .setSubject(new X500Principal("CN=" + TAG))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA");
        kpGenerator.initialize( spec );
        kpGenerator.generateKeyPair();
    }

    /**
     * Unwraps bytes produced by the RSA step in encrypt, using the private key stored under TAG.
     * The stream is read one byte at a time into a list and then copied into an array, so the
     * result is as long as the cipher output: 16 bytes for a key wrapped by encrypt.
     */
    private static byte[] rsaDecrypt(byte[] encrypted, KeyStore keyStore )
            throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
            NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry( TAG, null );
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream( new ByteArrayInputStream( encrypted ), output );
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }
        return bytes;
    }

    /**
     * Needs both entries that encrypt wrote for this authority; if either is missing or empty it
     * logs and returns null without touching the KeyStore.
     */
    public static String decryptToken(Context context, String authority) {

         SharedPreferences preferences = AppConfig.getGlobalPreferences();
        String preferenceKey = OptOutDialog.getPreferenceKey(authority);
        String encryptedToken = preferences.getString(preferenceKey, null);
        String secretKey = preferences.getString(TAG + preferenceKey, null);
        if (TextUtils.isEmpty(encryptedToken) || TextUtils.isEmpty(secretKey)) {
            Log.e(TAG, "no authority or key found " + authority);
            return null;
        }

        try {
            KeyStore keyStore =  KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Reference RSA key from Android KeyStore, if it doesn't exist then create one
            if( !keyStore.containsAlias( TAG ) ){
                // A pair created here cannot unwrap a key that an earlier pair wrapped, so the
                // unwrap or AES step then throws and the method returns null.
                createRSAKeys( context );
            }
            //decrypt the stored AES key with RSA, then the token with AES.
            Cipher aesCipher = Cipher.getInstance( "AES/ECB/PKCS7Padding", "BC" );
            byte[] keyBytes = rsaDecrypt(Base64.decode(secretKey, Base64.DEFAULT), keyStore);
            // The AES key has to be unwrapped by RSA before the token cipher can be initialised
            // with it.
            aesCipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( keyBytes, "AES" ) );
            byte[] decodedToken = aesCipher.doFinal( Base64.decode( encryptedToken, Base64.DEFAULT ) );
            return new String(decodedToken);

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (UnrecoverableEntryException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, since the success path returns inside the try.
        Log.e(TAG, "decryption error, exception thrown");
        return null;
    }


}
