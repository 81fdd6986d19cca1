package com.garralix.android.activities.lifecycle;

public interface LifecycleListener {
    void onResume();

    void onPause();

    void onStop();

}
