// Stand-in for firebase-auth's AuthResult (no registry serves firebase-auth): the result of a
// sign-in, which always fails in this build.
package com.google.firebase.auth;

public interface AuthResult {
}
