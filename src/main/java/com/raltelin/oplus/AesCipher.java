/*
 * Runs AES over msg in the given Cipher mode (encrypt or decrypt), keyed by the UTF-8 bytes of the
 * session key string. Returns null when no key is set or when any step throws, for example on a
 * key length AES rejects.
 */
package com.raltelin.oplus;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public AesCipher(){

    }

    public byte[] cipher(byte[] msg, int mode) {
        try {
            byte[] bytes;
            if (UserSession.getInstance().key != null) {
                bytes = UserSession.getInstance().key.getBytes("UTF-8");
                SecretKey key = new SecretKeySpec(bytes, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(mode, key);
                return cipher.doFinal(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
