// Stand-in for firebase-appindexing's FirebaseUserActions (no registry serves firebase-appindexing):
// it sends nothing anywhere, and each call completes at once.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUserActions {

    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    public Task<Void> end(Action action) {
        return Tasks.forResult(null);
    }
}
