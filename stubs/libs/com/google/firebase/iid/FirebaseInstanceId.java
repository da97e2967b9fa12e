// Stand-in for Firebase Cloud Messaging (the old FirebaseInstanceIdService API is not served by any
// registry here). There is no Firebase server.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Null until a token is set: with no Firebase server, none is ever issued. */
    public String getToken() {
        return token;
    }

    /** For tests: the token Firebase would have issued. */
    public void setToken(String token) {
        this.token = token;
    }
}
