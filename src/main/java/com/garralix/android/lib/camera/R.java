package com.garralix.android.lib.camera;

public final class R {
    private R() {}
}
