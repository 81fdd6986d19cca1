package com.garralix.android.activities;

import android.net.Uri;

import java.io.File;

/**
 * Base of screens that play or capture video.
 */
public class BaseVideoActivity extends BaseActivity {

    /**
     * Receives a media file once it is ready on disk.
     */
    public interface FileHandler {
        void onFileReady(Uri uri, File file, boolean isVideo);
    }
}
