package com.garralix.android.util;

/**
 * The editing session an editor session provider hands out. Callers only pass it on.
 */
public interface EditorSession {
}
