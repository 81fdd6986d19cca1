/*
 * Reads screen and system-bar sizes and converts dp to pixels, caching most results in static
 * fields for the life of the process. Width is cached per orientation; density, status-bar height,
 * navigation-bar height and navigation-bar presence are each read once. Later changes such as a
 * new density or display are therefore not picked up. getNavigationBarInset combines the presence
 * check with the height.
 */
package com.garralix.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.util.HashMap;

public class ScreenUtils {

    static float cachedDensity;

    static Integer cachedStatusBarHeight ;

    static Integer cachedNavBarHeight ;

    static Boolean cachedHasNavBar = null;

    static HashMap<Integer, Integer> widthByOrientation = new HashMap<>();

    /**
     * Keyed by Configuration orientation, so portrait and landscape are each measured once; each
     * first measurement is logged.
     */
    public static int getScreenWidth(Context ctx)  {
        int out = 0;

        Integer orientation = ctx.getResources().getConfiguration().orientation;


        Integer cached = widthByOrientation.get(orientation);
        if(cached == null){
            out = getDisplayMetrics(ctx).widthPixels;

            widthByOrientation.put(orientation, out);

            cached = out;

            Log.i("craft", "ScreenWidth-"+ orientation +""+ out +""+ getDisplayMetrics(ctx).density);
        }

        return cached;
    }

    public static Point getDisplayCenter(Context context) {
        // A null context yields (0, 0) after logging, instead of throwing.
        if (context == null) {
            Log.e("craft", "Context for getDisplayCenter is null");
            return new Point(0, 0);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        // Integer halves: 1080 by 2340 gives (540, 1170), and odd sizes round down.
        return new Point((int)(w / 2), (int)(h /2));
    }

    /**
     * The screen's width and height in pixels, as the display metrics give them.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static DisplayMetrics getDisplayMetrics(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return metrics;
    }

    /**
     * Density is read on the first call and reused; adding 0.5 before truncating rounds, so 10 dp
     * at density 2.625 is 26.25 + 0.5 = 26.75, giving 26.
     */
    public static int dpToPx(Context context, int dp) {
        if(cachedDensity == 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            cachedDensity = displayMetrics.density;
        }
        return (int) ((dp * cachedDensity) + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {


        if(cachedStatusBarHeight == null) {

            Resources res = context.getResources();
            try {
                // Uses the platform's status_bar_height dimension when it exists; lookup errors
                // are swallowed and lead to the fallback.
                int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");
                if(statusBarHeightId > 0){
                    cachedStatusBarHeight = res.getDimensionPixelSize(statusBarHeightId);
                }
            }catch (Exception ex){
            }

            // The fallback is 24 dp from API 23 on and 25 dp before, rounded up: at density 2.75,
            // 24 × 2.75 gives 66 px.
            if( cachedStatusBarHeight == null || cachedStatusBarHeight == 0) {
                //fall back on calculating by density
                int baseHeight = 25;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    baseHeight = 24;
                }

                cachedStatusBarHeight = (int) Math.ceil(baseHeight * res.getDisplayMetrics().density);
            }
        }



        return cachedStatusBarHeight;
    }



    public static int getNavigationBarInset(final Activity activity) {

       boolean hasNavigationBar = hasOnScreenNavigationBar(activity);
       int navigationBarSize = 0;
       // Returns 0 when no on-screen bar is detected, and the height lookup is skipped.
       if(hasNavigationBar){
           navigationBarSize = getNavigationBarHeight(activity);
       }

       return navigationBarSize;
    }

    public static int getNavigationBarHeight(Context context){


        if(cachedNavBarHeight == null) {

            try {
                Resources resources = context.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                // A missing dimension or any lookup error falls back to 42 dp through dpToPx.
                if (resourceId > 0) {
                    cachedNavBarHeight = resources.getDimensionPixelSize(resourceId);
                } else {

                    cachedNavBarHeight = ScreenUtils.dpToPx(context, 42);
                }
            }catch (Exception ex){
                cachedNavBarHeight = ScreenUtils.dpToPx(context, 42);
            }
        }
            return cachedNavBarHeight;
    }

    public static boolean hasOnScreenNavigationBar(final Activity activity) {

        // Cached after the first activity asks, so later activities, orientations and window
        // changes reuse that answer.
        if(cachedHasNavBar != null) return cachedHasNavBar;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics( realDisplayMetrics );
            final int realHeight = realDisplayMetrics.heightPixels;
            final int realWidth = realDisplayMetrics.widthPixels;
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics( displayMetrics );
            final int displayHeight = displayMetrics.heightPixels;
            final int displayWidth = displayMetrics.widthPixels;
            // A bar is assumed when the real display is larger than the app's usable area in
            // either direction, so anything taking that space counts.
            final boolean hasNavBar = ( realWidth - displayWidth ) > 0 || ( realHeight - displayHeight ) > 0;
            cachedHasNavBar = hasNavBar;
        } else {
            // Before API 17 there are no real metrics, so a bar is assumed when the device reports
            // neither a permanent menu key nor a back key.
            final boolean hasMenuKey = ViewConfiguration.get( activity ).hasPermanentMenuKey();
            final boolean hasBackKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BACK );
            final boolean hasNavBar = !hasMenuKey && !hasBackKey;
            cachedHasNavBar = hasNavBar;
        }
        return cachedHasNavBar;
    }

}
