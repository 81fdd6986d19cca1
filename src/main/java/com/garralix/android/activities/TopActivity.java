/*
 * Forwards each launch to HomeActivity and closes itself, after tinting the status bar.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.ViewUtils;

public class TopActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtils.setStatusBarColor2(this, ResourceUtils.getColor(R.color.status_bar_color_overwrite));

        // When the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity only finishes and
        // HomeActivity is not started again.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            // Passes the SHOW_NOTIFICATIONS extra (false when absent) and all original extras on
            // to HomeActivity.
            HomeActivity.start(this, false, getIntent() != null ? getIntent().getBooleanExtra("com.garralix.android.activities.HomeActivity.SHOW_NOTIFICATIONS", false) : false, getIntent().getExtras());
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

}
