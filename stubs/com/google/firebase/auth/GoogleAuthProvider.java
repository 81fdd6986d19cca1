// Stand-in for firebase-auth's GoogleAuthProvider (no registry serves firebase-auth).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
