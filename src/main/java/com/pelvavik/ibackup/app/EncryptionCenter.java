/*
 * Wraps a pair of DES ciphers built from one secret key, one set up to encrypt and one to decrypt.
 * They are exposed through a lazily created singleton whose key is read through the Application
 * singleton. Strings become bytes with the platform default charset before encryption and are
 * rebuilt the same way after decryption. The round trip therefore depends on the same default
 * charset at both ends. When a cipher field is null, encrypt and decrypt pass the bytes through
 * unchanged. generateKey creates a new DES key.
 */
package com.pelvavik.ibackup.app;

import com.pelvavik.ibackup.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts data with the application's secret key.
 *
 */
public class EncryptionCenter {

    protected static final String ENCRYPTION_ALGO_448 = "BLOWFISH";
    /**
     * Used both for the ciphers and for key generation, so keys from generateKey fit the ciphers
     * built here. Only the algorithm is named, so mode and padding are the provider defaults.
     */
    protected static final String ENCRYPTION_ALGO = "DES";
    protected Cipher encrypter;
    protected Cipher decrypter;
    protected static EncryptionCenter instance;

    /**
     * Class constructor
     */
    public EncryptionCenter(SecretKey key) throws Exception {
        // A null key is rejected before any cipher is created.
        if (key == null) {
            throw new Exception("Argument key not valid.");
        }

        try {
            encrypter = Cipher.getInstance(ENCRYPTION_ALGO);
            encrypter.init(Cipher.ENCRYPT_MODE, key);

            decrypter = Cipher.getInstance(ENCRYPTION_ALGO);
            decrypter.init(Cipher.DECRYPT_MODE, key);

        } catch (NoSuchAlgorithmException naex) {
            // Each catch clears both ciphers, logs, and rethrows the original exception, so a
            // failed constructor yields no instance.
            encrypter = null;
            decrypter = null;
            Log.error("NoSuchAlgorithmException in encryption center constructor.", naex);
            throw naex;
        } catch (NoSuchPaddingException nspex) {
            encrypter = null;
            decrypter = null;
            Log.error("NoSuchPaddingException in encryption center constructor.", nspex);
            throw nspex;
        } catch (InvalidKeyException ikex) {
            encrypter = null;
            decrypter = null;
            Log.error("InvalidKeyException in encryption center constructor.", ikex);
            throw ikex;
        }
    }

    /**
     *
     * return the singleton instance of the encryption center.
     *
     */
    public static EncryptionCenter getInstance() throws Exception {

        // Created on the first call only; later calls reuse the cached instance without rereading
        // the key.
        if (instance == null) {

            SecretKey key = Application.getInstance().readSecretKey();

            try {

                // A missing key is reported through Log.error.
                if (key == null) {
                    throw new Exception("Failed to initialize encryption, cipher key not found.");
                }
            } catch (Exception ex) {
                Log.error("Error in encryption center get instance.", ex);
                throw ex;
            } finally {
                instance = new EncryptionCenter(key);
            }
        }

        return instance;
    }

    /**
     * Encrypt the given string.
     */
    public byte[] encrypt(String s) throws Exception {

        byte[] ret = null;
        try {

            if (encrypter != null) {
                // getBytes uses the platform default charset; decrypt's new String must see the
                // same charset for text to round-trip.
                byte[] data = s.getBytes();
                // doFinal encrypts the whole array in one step, padding included, and resets the
                // cipher so the same object serves the next call.
                ret = encrypter.doFinal(data);
            } else {
                ret = s.getBytes();
            }

        } catch (Exception ex) {
            Log.error("Error in encryption center encrypt.", ex);
            throw ex;
        }

        return ret;
    }

    /**
     * decrypt the given ecrypted array of bytes.
     */
    public String decrypt(byte[] data) throws Exception {
        String ret = null;

        try {

            if (decrypter != null) {
                // Throws when data did not come from a matching encrypter, for example when its
                // length is not a multiple of the 8-byte DES block. The exception is logged and
                // rethrown.
                byte[] value = decrypter.doFinal(data);
                ret = new String(value);
            } else {
                ret = new String(data);
            }

        } catch (Exception ex) {
            Log.error("Error in encryption center decrypt.", ex);
            throw ex;
        }

        return ret;
    }

    /**
     * Generate a secret key to encrypt and decrypt keys.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        SecretKey desKey = null;

        try {

            // Each call produces a new random DES key, which this method does not store.
            KeyGenerator keygen = KeyGenerator.getInstance(ENCRYPTION_ALGO);
            desKey = keygen.generateKey();

        } catch (NoSuchAlgorithmException nex) {
            Log.error("Error in EncryptionCenter.generateKey(), failed to create cypher, encryption provider not available for this operating system.", nex);
            throw nex;
        }

        return desKey;
    }
}
