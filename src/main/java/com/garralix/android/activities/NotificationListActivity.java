package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garralix.android.R;
import com.garralix.android.fragments.NotificationsFragment;

/**
 * Stand-alone host of the notification list, for screens that are not inside a navigation tab.
 * The fragment brings its own toolbar.
 */
public class NotificationListActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, NotificationListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_fragment_no_toolbar);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new NotificationsFragment(), "notifications").commit();
        }
    }
}
