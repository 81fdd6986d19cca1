package com.garralix.android.views;

import com.garralix.android.views.components.CustomImageView;

import java.io.File;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * One audio track offered for a video: its json, its download and the downloaded file, and the
 * picture of the picker row that shows the download progress.
 */
public class AudioTrack {
    public String id;
    public String url;
    public JSONObject json;
    public File file;

    // The pending download of the file; get() waits for it.
    public Future<?> download;
    public Future<File> future;

    // Picker row picture that shows the download progress, once the row is bound.
    public CustomImageView imageView;
    public CustomImageView progressView;
}
