package com.velmedex.download;

/**
 * Passes the app's texts through as they are: nothing in this build is hidden, so there is nothing
 * to decode or encode.
 */
class StringDecryptor {
    private static final String SECRET_KEY = "6f1c2a9e4b7d";
    private static StringDecryptor mInstance;

    static synchronized StringDecryptor getInstance() {
        if (mInstance == null)
            mInstance = new StringDecryptor();
        return mInstance;
    }

    String decryptedstr(String str) {
        return str;
    }

    String encryptedstr(String str) {
        return str;
    }

    /** The key the updater is asked with. */
    String getSecretKey() {
        return SECRET_KEY;
    }
}
