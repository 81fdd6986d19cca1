// Stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore (no registry serves it):
// crash reporting is always off in this build.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
