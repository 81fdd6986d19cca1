package com.garralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.TopActivity;
import com.garralix.android.host.Host;
import com.garralix.android.views.HomeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.stream.IntStream;

/**
 * The start command: the launcher forwards to the home screen, which loads the feed
 * from the backend; the screen is written to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @Test
    public void launcherOpensHomeFeed() throws Exception {
        Host.backend();
        // on a device Facebook's init provider (from its manifest, not merged here) has run by now
        FacebookSdk.setApplicationId(RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // no Google ad-id service here to bind to (the Facebook SDK asks it for the device id)
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        TopActivity top = Robolectric.buildActivity(TopActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(top.isFinishing());
        Intent next = shadowOf(top).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup().visible();
        HomeActivity home = controller.get();
        // The splash runs on the main looper's clock: advance it while the feed loads.
        RecyclerView feed = home.findViewById(R.id.recycler_view);
        assertTrue("the feed shows cards", Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return IntStream.range(0, feed.getChildCount())
                    .anyMatch(i -> feed.getChildViewHolder(feed.getChildAt(i)) instanceof HomeAdapter.GridCardHolder);
        }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the splash ends

        View root = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
