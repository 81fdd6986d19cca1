/*
 * Checks Android permissions and requests missing ones through the Dexter library after an
 * explanatory dialog. requestPermissions first checks every permission. If all are held, it
 * reports success at once with no report; otherwise it shows a help dialog whose listener starts
 * the Dexter request. Dexter's results go first to a listener that shows a dialog when any
 * permission is denied, and then to the caller's PermissionCallback. The storage and camera
 * helpers choose their permission list from DeviceUtils.isNotRestricted and pass only granted
 * results on to a FinishCallback.
 */
package com.garralix.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.annotation.StringRes;

import com.garralix.android.R;
import com.garralix.android.views.callbacks.FinishCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public final class PermissionUtils {

    public interface PermissionCallback {

        /**
         * On every path in this class, granted carries the same value as result.isAllGranted().
         */
        void onResult(PermissionResult result, boolean granted);

        /**
         * Called when Dexter asks for a rationale; token is Dexter's handle for continuing or
         * cancelling that pending request.
         */
        void onRationale(List<PermissionRequest> rationales, PermissionToken token);
    }

    public static class PermissionResult {

        /**
         * Null when no request was made because every permission was already held.
         */
        MultiplePermissionsReport report;
        boolean granted;

        public PermissionResult(MultiplePermissionsReport report, boolean granted) {
            this.report = report;
            this.granted = granted;
        }

        /**
         * Prefers the Dexter report when present and falls back to the flag given at construction.
         */
        public boolean isAllGranted() {
            if (report != null) {
                return report.areAllPermissionsGranted();
            }

            return granted;
        }
    }

    Activity activity;

    public PermissionUtils(Activity activity) {
        this.activity = activity;
    }


    public static boolean hasPermission(Context context, String permission) {
        // Checks the calling process or this one; when called from the app's own process, this is
        // the app's own grant.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllPermissions(Context context, String... permissions) {
        // An empty permission list gives true, since the loop finds nothing denied.
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission)
                  != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasStoragePermissions(Context context) {
        boolean result = hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        // True when either storage permission is held, not only when both are.
        return result
              || hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    public static boolean allGranted(int[] grantResults) {
        boolean allGranted = true;
        // Scans every entry without stopping early, and an empty array gives true. Only
        // PERMISSION_DENIED counts as a failure.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
            }
        }
        return allGranted;
    }


    public static void requestPermissions(Activity activity,
          @StringRes int rationaleMessage,
          PermissionCallback callback,
          String... permissions) {
        boolean hasPermissions = hasAllPermissions(activity, permissions);
        if (hasPermissions) {
            if (callback != null) {
                // No Dexter request is made here, so the result carries a null report and the flag
                // decides isAllGranted.
                callback.onResult(new PermissionResult(null, hasPermissions), hasPermissions);
            }
        } else {
            // The Dexter request only starts from the listener handed to
            // DialogUtils.showDialogWithHelpRes. If that listener never runs, the callback
            // receives nothing.
            DialogUtils.showDialogWithHelpRes(activity, rationaleMessage,
                  (dialog, which) -> showRationaleThenRequest(activity, rationaleMessage, callback,
                        permissions, dialog, which));
        }
    }

    private static void showRationaleThenRequest(Activity activity, int rationaleMessage,
          PermissionCallback callback, String[] permissions,
          DialogInterface dialog, int which) {
        // The dialog and which arguments are ignored, so any call runs the same request.
        requestPermissionsWithRationale(activity, rationaleMessage, callback, permissions);
    }

    private static void requestPermissionsWithRationale(Activity activity,
          @StringRes int rationaleMessage,
          PermissionCallback callback,
          String... permissions) {
        // This is Dexter's ready-made listener. It shows an alert with this title, message, OK
        // button and icon when any requested permission is denied.
        MultiplePermissionsListener rationalePermissionsListener =
              DialogOnAnyDeniedMultiplePermissionsListener.Builder
                    .withContext(activity)
                    .withMessage(rationaleMessage)
                    .withTitle(R.string.rationale_permissions_title)
                    .withButtonText(android.R.string.ok)
                    .withIcon(R.mipmap.ic_launcher)
                    .build();

        Dexter.withActivity(activity)
              .withPermissions(permissions)
              .withListener(new MultiplePermissionsListener() {
                  @Override
                  public void onPermissionsChecked(MultiplePermissionsReport report) {
                      // The denial-dialog listener sees the report before the caller does. The
                      // caller gets the same all-granted value twice: inside the result and as the
                      // flag.
                      rationalePermissionsListener.onPermissionsChecked(report);
                      if (callback != null) {
                          callback.onResult(new PermissionResult(report, report.areAllPermissionsGranted()), report.areAllPermissionsGranted());
                      }
                  }

                  @Override
                  public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list,
                        PermissionToken token) {
                      // The token goes to the dialog listener and then to the caller, so both act
                      // on the same pending request.
                      rationalePermissionsListener
                            .onPermissionRationaleShouldBeShown(list, token);
                      if (callback != null) {
                          callback.onRationale(list, token);
                      }
                  }
              })
              .withErrorListener(error -> logPermissionError(error))
              .check();
    }

    private static void logPermissionError(DexterError error) {
        // Errors are only logged, and the callback gets no result for a failed request.
        ErrorLogger.log(new Exception("PermissionRequestErrorListener: " + error.toString()));
    }

    public static void requestStoragePermissions(Activity activity,
          final FinishCallback<PermissionResult> callback) {

        // When isNotRestricted returns false, no request is made and the callback at once gets a
        // granted result with no report.
        boolean useReadPermission = DeviceUtils.isNotRestricted(activity);
        if (useReadPermission) {
            requestPermissions(activity
                  , R.string.rationale_permissions_message_storage
                  , new PermissionCallback() {
                      @Override
                      public void onResult(PermissionResult result, boolean granted) {
                          // Denied results are dropped, so the FinishCallback only runs on
                          // success.
                          if (granted && callback != null) {
                              callback.onFinish(result);
                          }
                      }

                      @Override
                      public void onRationale(List<PermissionRequest> list, PermissionToken token) {

                      }
                  }
                  , Manifest.permission.WRITE_EXTERNAL_STORAGE
                  , Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            if (callback != null) {
                callback.onFinish(new PermissionResult(null, true));
            }
        }
    }


    public static void requestCameraPermissions(Activity activity,
          final FinishCallback<PermissionResult> callback) {
        boolean useReadPermission = DeviceUtils.isNotRestricted(activity);

        String[] permissions;
        // Camera is always requested; the two storage permissions are added only when
        // isNotRestricted is true. As with the storage helper, only a granted result reaches the
        // callback.
        if (useReadPermission) {
            permissions = new String[]{
                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
                  Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.CAMERA};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        PermissionUtils.requestPermissions(activity
              , R.string.rationale_permissions_message_camera
              , new PermissionCallback() {
                  @Override
                  public void onResult(PermissionResult result, boolean granted) {
                      if (granted && callback != null) {
                          callback.onFinish(result);
                      }
                  }

                  @Override
                  public void onRationale(List<PermissionRequest> list, PermissionToken token) {

                  }
              }
              , permissions);
    }
}
