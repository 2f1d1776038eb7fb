package com.raltelin.oplus;

/**
 * The signed-in session kept in memory: the AES key text the server hands out (AesCipher makes its
 * key of these bytes), the user's phone number and the salt the server gave at sign-in.
 */
public class UserSession {
    private static final UserSession instance = new UserSession();

    public String key;
    public String phoneNumber;
    public String hashSalt;

    public static UserSession getInstance() {
        return instance;
    }
}
