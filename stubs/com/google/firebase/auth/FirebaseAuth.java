// Stand-in for firebase-auth's FirebaseAuth (no registry serves firebase-auth): nobody is ever
// signed in, and signing in fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseException("Firebase sign-in is not available in this build"));
    }

    /** Always null: there is never a signed-in user. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    public void signOut() {
    }
}
