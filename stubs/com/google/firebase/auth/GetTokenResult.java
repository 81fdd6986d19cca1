// Stand-in for firebase-auth's GetTokenResult (no registry serves firebase-auth); only a signed-in
// FirebaseUser gives one, and there is none in this build.
package com.google.firebase.auth;

public abstract class GetTokenResult {

    public abstract String getToken();
}
