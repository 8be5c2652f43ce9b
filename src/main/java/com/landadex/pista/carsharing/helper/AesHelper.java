/*
 * Decrypts hex-encoded AES ciphertext into a string. decrypt turns the passphrase into key bytes
 * through deriveKey, converts the hex text with hexToBytes, runs aesDecrypt and builds a String
 * from the plain bytes. decryptWithDefaultKey wraps decrypt with a fixed passphrase and turns any
 * failure into an empty string.
 */
package com.landadex.pista.carsharing.helper;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {


    /**
     * Decrypt
     *
     * @param sKey
     * @throws Exception
     */
    public static String decrypt(String sKey,
                                 String text) throws Exception {
        // private key
        byte[] dataKey = sKey.getBytes();
        String result;

        // getting key
        byte[] key;

        // The key is whatever the generator seeded with the passphrase bytes yields, so decryption
        // only works if this matches the key that encrypted the text.
        key = deriveKey(dataKey);

        //decrypt
        byte[] data = aesDecrypt(key,hexToBytes(text));
        result = new String(data);

        return result;
    }


    private static byte[] deriveKey(byte[] seed)
            throws Exception {

        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        sr.setSeed(seed);
        // Asks for a 128-bit key, so the result is 16 bytes.
        kgen.init(128, sr);
        byte[] derivedKey = kgen.generateKey().getEncoded();

        return derivedKey;

    }


    private static byte[] aesDecrypt(byte[] keyValue,
                                     byte[] encrypted) throws Exception {
        SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
        // Uses the provider's default mode and padding for the bare "AES" name.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }


    public static byte[] hexToBytes(String hex) {
        // An odd trailing character is dropped: "0aff" gives two bytes {10, -1}, and "0af" gives
        // one. A non-hex pair throws NumberFormatException.
        byte[] test = new byte[hex.length() / 2];
        for (int i = 0; i < test.length; i++) {
            test[i] = (Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16)).byteValue();
        }
        return test;
    }



    public static String decryptWithDefaultKey(String encryptedText){
        String decryptedText = "";
        try {
            decryptedText = decrypt("YourSecKey", encryptedText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedText;
    }
}
