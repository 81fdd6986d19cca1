// Stand-in for firebase-appindexing's FirebaseAppIndex (no registry serves firebase-appindexing):
// it sends nothing anywhere, and each call completes at once.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAppIndex {

    private static final FirebaseAppIndex instance = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return instance;
    }

    public Task<Void> update(Indexable... indexables) {
        return Tasks.forResult(null);
    }

    public Task<Void> remove(String... urls) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeAll() {
        return Tasks.forResult(null);
    }
}
