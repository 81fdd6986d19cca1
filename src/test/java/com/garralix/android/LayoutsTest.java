package com.garralix.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Inflates every layout of the app (each R.layout field whose file is in src/main/res/layout; the
 * libraries' layouts are left out) with the app's theme, in an AppCompatActivity like the app's
 * screens. Layouts with a merge root are inflated into a FrameLayout, as their custom views do.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private static final File LAYOUT_DIR = new File("src/main/res/layout");

    @Test
    public void everyLayoutInflates() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        AppCompatActivity activity = controller.get();
        activity.setTheme(R.style.AppTheme);
        controller.setup();
        // GPUImageView (view_filter_placeholder_img) needs a device that reports OpenGL ES 2.0.
        ConfigurationInfo openGlEs2 = new ConfigurationInfo();
        openGlEs2.reqGlEsVersion = 0x20000;
        Shadows.shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(openGlEs2);
        LayoutInflater inflater = activity.getLayoutInflater();

        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            File file = new File(LAYOUT_DIR, field.getName() + ".xml");
            if (!file.isFile()) {
                continue;
            }
            boolean merge = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<merge");
            FrameLayout parent = new FrameLayout(activity);
            try {
                View view = inflater.inflate(field.getInt(null), parent, merge);
                if (view == null) {
                    failures.add(field.getName() + ": inflated to null");
                } else {
                    inflated++;
                }
            } catch (RuntimeException | LinkageError e) {
                failures.add(field.getName() + ": " + describe(e));
            }
        }

        assertTrue("no layout found in " + LAYOUT_DIR.getAbsolutePath(), inflated > 0);
        assertTrue(failures.size() + " layouts fail to inflate:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /** The exception and its causes, one line each, so that the failing view shows. */
    private static String describe(Throwable e) {
        StringBuilder text = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            text.append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n    ");
            if (t.getCause() == t) {
                break;
            }
        }
        return text.toString().trim();
    }
}
