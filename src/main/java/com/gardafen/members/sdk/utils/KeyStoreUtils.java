package com.gardafen.members.sdk.utils;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Android key store helpers for fingerprint sign in.
 */
public final class KeyStoreUtils {

    private KeyStoreUtils() {
    }

    /**
     * Initializes the cipher for encryption with the stored key of that name. Returns false when
     * the key was invalidated, e.g. after a new fingerprint was enrolled.
     */
    public static boolean initCipher(Cipher cipher, String keyName, KeyStore keyStore) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (Exception e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }
}
