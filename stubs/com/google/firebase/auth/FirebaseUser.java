// Stand-in for firebase-auth's FirebaseUser (no registry serves firebase-auth). FirebaseAuth never
// has a signed-in user, so no instance of it exists in this build.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract String getDisplayName();

    public abstract String getEmail();

    public abstract Uri getPhotoUrl();

    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
