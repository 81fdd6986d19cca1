package com.garralix.android.http;

/**
 * Progress listener for the download of a single asset (e.g. an audio track of a video).
 */
public abstract class AssetProgressListener extends ProgressListener {
}
