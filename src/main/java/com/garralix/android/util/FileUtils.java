/*
 * Builds timestamped names and locations for images, videos, temporary, cache and log files, using
 * public external storage when DeviceUtils reports the device as not restricted and app-private
 * directories otherwise. It also turns content, document and file Uris into filesystem paths
 * through the MediaStore "_data" column, and decodes, scales and writes bitmaps as JPEG.
 * Whole-file reads and writes catch their errors and report them to ErrorLogger instead of
 * throwing. Gallery listings run one at a time on a single background thread and reach a
 * ListCallback on the main thread, with imagePathCache holding the last image listing between
 * calls.
 */
package com.garralix.android.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.content.ContentResolverCompat;
import androidx.core.content.FileProvider;

import com.garralix.android.CraftApplication;
import com.garralix.android.common.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FileUtils {
    public static final String cameraDir;
    /**
     * Decimal string of the lowercased camera path's hashCode, computed once in the static block
     * so callers can compare against pathHash results without recomputing it.
     */
    public static final String cameraDirHash;
    /**
     * Written by listImagesAsync on the executor thread and reused by later calls until something
     * sets it back to null or a caller forces a refresh.
     */
    public static List<String> imagePathCache = null;
    public static List<String> mediaPathCache = null;

    /**
     * A single worker thread runs submitted listing tasks one after another in submit order, so
     * two listImagesAsync tasks never read and write imagePathCache at the same time.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    static {
        // Runs once at class load, so cameraDir reflects the external storage root as it was at
        // that moment.
        String absolutePath = Environment.getExternalStorageDirectory().toString();
        cameraDir = absolutePath + "/DCIM/Camera";
        cameraDirHash = pathHash(cameraDir);
    }

    public static String newImageFileName() {
        return newJpegFileName("IMAGE");
    }

    public static String newJpegFileName(String prefix) {
        return newFileName(prefix, "jpg");
    }

    public static String newFileName(String prefix, String extension) {
        // The timestamp has one-second resolution, so two names made with the same prefix and
        // extension within one second are identical and the second file overwrites the first.
        String format = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // With prefix "VIDEO" and extension "mp4" the result is "VIDEO_yyyyMMdd_HHmmss.mp4"; with
        // an empty or null extension no dot is appended at all.
        if (TextUtils.isEmpty(extension)) {
            return prefix + "_" + format;
        }
        return prefix + "_" + format + "." + extension;
    }

    public static Uri createImageUri(Context context) {
        Uri fromFile;
        String fileName = newImageFileName();
        // These values are used only by the MediaStore insert below; the Lollipop-or-later branch
        // ignores them.
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", fileName);
        contentValues.put("mime_type", "image/jpeg");
        if (AndroidVersions.lollipopOrLater) {
            // Only builds a file Uri inside the app's files directory; no file is created until
            // something writes to it.
            fromFile = Uri.fromFile(new File(context.getFilesDir(), fileName));
        } else {
            // Before Lollipop a new MediaStore image row is inserted, so the returned content Uri
            // already points at a gallery entry.
            fromFile = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        return fromFile;
    }

    public static File getVideoCacheFile(String name) {
        return getDcimFile(name, "/.video_cache/");
    }

    public static File getDcimFile(String name, String subDir) {
        if (DeviceUtils.isNotRestricted(CraftApplication.requireInstance())) {
            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // The subdirectory is created only when DCIM itself exists; if DCIM is missing, the
            // returned file sits directly under the DCIM path without subDir.
            if (externalStoragePublicDirectory.exists()) {
                externalStoragePublicDirectory = new File(externalStoragePublicDirectory.getAbsolutePath() + File.separator + subDir);
                if (!externalStoragePublicDirectory.exists()) {
                    externalStoragePublicDirectory.mkdirs();
                }
            }
            return new File(externalStoragePublicDirectory.getAbsolutePath() + File.separator + name);
        }
        // On restricted devices the file lands in app-private storage and its name gets the "t_"
        // prefix from getTempFileIn.
        return getTempFileIn(CraftApplication.requireInstance(), name, subDir);
    }

    public static File getTempFile(Context context, String name) {
        return getTempFileIn(context, name, null);
    }

    public static File getTempFileIn(Context context, String name, String subDir) {
        File file;
        // Example: name "clip.mp4" with subDir ".cache" gives filesDir/.cache/t_clip.mp4, while a
        // null or empty subDir gives filesDir/t_clip.mp4.
        if (!TextUtils.isEmpty(subDir)) {
            File dir = new File(context.getFilesDir().getAbsolutePath(), subDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return new File(dir, "t_" + name);
        }
        file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "t_" + name);
        return file;
    }

    public static File newVideoFile(Context context, String extension) {
        return new File(context.getFilesDir().getAbsolutePath() + File.separator + newFileName("VIDEO", extension));
    }

    public static File newImageFile(Context context) {
        return getFilesDirFile(context, newImageFileName());
    }

    public static File getFilesDirFile(Context context, String name) {
        return new File(context.getFilesDir().getAbsolutePath() + File.separator + name);
    }

    /**
     * Only builds the path string under filesDir/api-cache; the directory is not created here.
     */
    public static String getApiCachePath(Context context, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getFilesDir().getAbsolutePath());
        sb.append(File.separator);
        sb.append("api-cache");
        sb.append(File.separator);
        sb.append(name);
        return sb.toString();
    }

    public static File fileFromUriString(Context context, String uriString) {
        return fileFromUri(context, Uri.parse(uriString));
    }

    /**
     * Returns null for a null context or Uri, or when getPathFromUri cannot map the Uri to a path,
     * so callers must check before using the File.
     */
    public static File fileFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String path = getPathFromUri(context, uri);
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public static File compressImage(Context context, File file) {
        // Passes 2048 as the maximum width and AppConstants.DEFAULT_MAX_WIDTH as the maximum
        // height, with JPEG quality 85 added by compressImageToSize.
        return compressImageToSize(context, file, 2048, AppConstants.DEFAULT_MAX_WIDTH);
    }

    public static File compressImageToSize(Context context, File file, int maxWidth, int maxHeight) {
        return compressImageWithQuality(context, file, maxWidth, maxHeight, 85);
    }

    public static File compressImageWithQuality(Context context, File file, int maxWidth, int maxHeight, int quality) {
        FileOutputStream fileOutputStream = null;
        if (file == null) {
            return null;
        }
        try {
            // The output keeps the source file's name but always goes into filesDir, so a source
            // already in filesDir is replaced by its compressed copy.
            File target = new File(context.getFilesDir().getAbsolutePath() + File.separator + file.getName());
            // Decoding happens before the output stream is opened because opening a
            // FileOutputStream truncates the target, which may be the same file as the source.
            Bitmap decodeFileScaled = BitmapUtils.decodeFileScaled(context, file, maxWidth, maxHeight);
            fileOutputStream = new FileOutputStream(target);
            decodeFileScaled.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            // The bitmap is recycled right after compressing because only the written file is
            // returned; any failure, including a null decode, ends in the catch and returns null.
            decodeFileScaled.recycle();
            return target;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e("craft", "error", e);
                }
            }
        }
    }

    public static Bitmap decodeImage(Context context, File file) {
        return decodeImageToSize(context, file, 2048, AppConstants.DEFAULT_MAX_WIDTH);
    }

    public static Bitmap decodeImageToSize(Context context, File file, int maxWidth, int maxHeight) {
        try {
            return BitmapUtils.decodeFileScaled(context, file, maxWidth, maxHeight);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    public static File saveBitmap(Context context, Bitmap bitmap) {
        return saveBitmapWithQuality(context, bitmap, 85);
    }

    public static File saveBitmapWithQuality(Context context, Bitmap bitmap, int quality) {
        // The name comes from newImageFileName, so it has the form IMAGE_yyyyMMdd_HHmmss.jpg
        // inside filesDir.
        String path = context.getFilesDir().getAbsolutePath() + File.separator + newImageFileName();
        return saveBitmapToFile(context, bitmap, quality, new File(path));
    }

    public static File saveBitmapToFile(Context context, Bitmap bitmap, int quality, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            // Times the JPEG compression and records it under the "compress" mark.
            Stopwatch decodeTracer = new Stopwatch();
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            decodeTracer.mark("compress");
            return file;
        } catch (Exception e) {
            // Failures are reported only when AppFlags.enabled is set; either way the caller gets
            // null.
            if (AppFlags.enabled) {
                ErrorLogger.log(e.getLocalizedMessage(), e);
            }
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    if (AppFlags.enabled) {
                        ErrorLogger.log(e.getLocalizedMessage(), e);
                    }
                }
            }
        }
    }

    public static File saveBitmapToUri(Context context, Bitmap bitmap, Uri uri) {
        // Uses the Uri's path component directly as a filesystem path, which fits file Uris;
        // quality is fixed at 85.
        return saveBitmapAsJpeg(context, bitmap, new File(uri.getPath()));
    }

    public static File saveBitmapAsJpeg(Context context, Bitmap bitmap, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            Stopwatch decodeTracer = new Stopwatch();
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
            decodeTracer.mark("compress");
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap decodeScaledBytes(Stopwatch decodeTracer, byte[] data, int width, int height, int maxSize) {
        try {
            // Dereferences the array so that a null one ends up in the error path
            int length = data.length;
            // Fits the requested size inside maxSize by width first, keeping the aspect ratio and
            // rounding the other side up. Example: 4000x3000 with maxSize 2048 gives ratio 0.512,
            // height ceil(1536.0) = 1536, width 2048.
            if (width > maxSize) {
                double ratio = (double) maxSize / (double) width;
                if (ratio != 1.0d) {
                    height = (int) Math.ceil((double) height * ratio);
                }
                width = maxSize;
            }
            // The height check runs on the already adjusted values. Example: 1000x3000 with
            // maxSize 2048 gives ratio about 0.6827, width ceil(682.67) = 683, height 2048.
            if (height > maxSize) {
                double ratio = (double) maxSize / (double) height;
                if (ratio != 1.0d) {
                    width = (int) Math.ceil((double) width * ratio);
                }
                height = maxSize;
            }
            Bitmap decodeBytesOriented = BitmapUtils.decodeBytesOriented(decodeTracer, data, width, height);
            decodeTracer.mark("decode");
            // The decoder may return a bitmap wider than requested, so a final scale by maxSize /
            // actual width caps the width at maxSize; narrower results are returned unchanged.
            return decodeBytesOriented.getWidth() > maxSize
                    ? BitmapUtils.scaleBitmap(decodeBytesOriented, (float) maxSize / decodeBytesOriented.getWidth(), true)
                    : decodeBytesOriented;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        // Document Uris are resolved by their provider authority; any document from another
        // provider, or a non-primary storage volume, falls through to the final null.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                // A document id such as "primary:DCIM/a.jpg" splits into "primary" and
                // "DCIM/a.jpg", giving the external storage root + "/DCIM/a.jpg".
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // The document id is parsed as a long, so a non-numeric id gives null.
                try {
                    return queryDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)).longValue()), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                if (isMediaDocument(uri)) {
                    // A media document id such as "image:42" selects the Images collection and
                    // queries the row whose _id is "42"; types other than image, video or audio
                    // give null.
                    String[] mediaParts = DocumentsContract.getDocumentId(uri).split(":");
                    String type = mediaParts[0];
                    Uri contentUri = null;
                    if ("image".equals(type)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri == null) {
                        return null;
                    }
                    return queryDataColumn(context, contentUri, "_id=?", new String[]{mediaParts[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Plain content Uris are asked directly for their "_data" column.
            return queryDataColumn(context, uri, null, null);
        } else {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                // File Uris already carry the path, so no query is needed.
                return uri.getPath();
            }
        }
        return null;
    }

    /**
     * Reads the "_data" column of the first row only; an empty result or a null cursor gives null.
     * The cursor is closed on every path, including when getColumnIndexOrThrow throws, and the
     * exception is then rethrown to the caller.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column;
        Cursor cursor = null;
        try {
            column = "_data";
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            String string = cursor.getString(cursor.getColumnIndexOrThrow(column));
            if (cursor != null) {
                cursor.close();
            }
            return string;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        // Content Uris get their type from the content resolver; all other schemes are mapped from
        // the file extension through MimeTypeMap.
        if (uri.getScheme().equals("content")) {
            mimeType = context.getApplicationContext().getContentResolver().getType(uri);
        } else {
            String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (fileExtensionFromUrl == null || fileExtensionFromUrl.length() == 0) {
                String uriString = uri.toString();
                int lastIndexOf = uriString.lastIndexOf(".");
                // The end index works out to the string length, so this takes everything after the
                // last dot. Example: ".../photo.PNG" gives "PNG", which is lowercased to "png"
                // before the lookup.
                if (lastIndexOf > -1) {
                    fileExtensionFromUrl = uriString.substring(lastIndexOf + 1, lastIndexOf + (uriString.length() - lastIndexOf));
                }
            }
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl.toLowerCase());
        }
        return mimeType;
    }

    public static void loadMediaPathsAsync(final Context context, final boolean imagesOnly, final ListCallback listCallback) {
        // With no callback there is no one to receive the list, so no query is scheduled.
        if (listCallback != null) {
            executor.submit(() -> {
                loadAndPostMediaPaths(context, imagesOnly, listCallback);
            });
        }
    }

    /**
     * Image paths, newest first, from imagePathCache unless forceRefresh is set or the cache was
     * cleared by a media change. The list reaches the callback on the main thread.
     */
    public static void listImagesAsync(final Context context, final boolean forceRefresh, final ListCallback listCallback) {
        if (listCallback != null) {
            executor.submit(() -> {
                // The cache is read into a local first so the whole task works with one list even
                // if the field is reassigned meanwhile.
                List<String> paths = imagePathCache;
                if (forceRefresh || paths == null) {
                    paths = getImagePaths(context);
                    imagePathCache = paths;
                }
                final List<String> result = paths;
                // The result is posted to the main looper, so onListReady always runs on the main
                // thread, after the background query has finished.
                MainThreadExecutor.mainHandler.post(() -> deliverMediaPaths(listCallback, result));
            });
        }
    }

    private static void loadAndPostMediaPaths(Context context, boolean imagesOnly, ListCallback listCallback) {
        final List paths = getMediaPaths(context, imagesOnly);
        MainThreadExecutor.mainHandler.post(() -> deliverMediaPaths(listCallback, paths));
    }

    private static void deliverMediaPaths(ListCallback listCallback, List list) {
        listCallback.onListReady(list);
    }

    public static List<String> getMediaPaths(Context context, boolean imagesOnly) {
        // Before Lollipop, mixed image and video listing is not used; only images are returned.
        if (!AndroidVersions.isReleaseLollipop()) {
            imagesOnly = true;
        }
        // Without storage permission an empty immutable list is returned, so callers must not add
        // to it.
        if (PermissionUtils.hasStoragePermissions(context)) {
            if (imagesOnly) {
                return getImagePaths(context);
            }
            List<String> list = new ArrayList<>();
            String[] projection = {"_id", "_data", "date_added", "media_type", "mime_type", "title"};
            Uri contentUri = MediaStore.Files.getContentUri("external");
            Cursor cursor = null;
            try {
                // media_type values 1 and 3 are the MediaStore image and video types, newest added
                // first; only the "_data" path column is read from each row.
                cursor = ContentResolverCompat.query(context.getContentResolver(), contentUri, projection, "media_type=1 OR media_type=3", null, "date_added DESC", null);
                if (cursor != null) {
                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data");
                    while (cursor.moveToNext()) {
                        list.add(cursor.getString(columnIndexOrThrow));
                    }
                }
            } catch (Exception e) {
                // On a failure part way through, the paths read before the error are still
                // returned.
                ErrorLogger.log(e);
            } finally {
                closeQuietly(cursor);
            }
            return list;
        }
        return Collections.emptyList();
    }

    public static List<String> getImagePaths(Context context) {
        List<String> list = new ArrayList<>();
        try {
            if (PermissionUtils.hasStoragePermissions(context)) {
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Keeps only images with a non-zero size, newest modified first. An exception is
                // logged and leaves whatever was collected so far in the returned list.
                Cursor cursor = context.getContentResolver().query(uri, null, "_size> 0", null, "date_modified desc");
                int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data");
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(columnIndexOrThrow));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return list;
    }

    public static String pathHash(String path) {
        // Lowercasing first makes the hash case-insensitive, so "/DCIM/Camera" and "/dcim/camera"
        // give the same string.
        return String.valueOf(path.toLowerCase().hashCode());
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
                // Close failures, including unchecked ones, are logged rather than thrown, so
                // cleanup in finally blocks cannot hide an earlier result.
                ErrorLogger.log(th);
            }
        }
    }

    /**
     * Returns null for a null or missing file or on any read error; otherwise the whole content,
     * read in 2048-byte chunks.
     */
    public static byte[] readBytes(File file) {
        byte[] bytes = null;
        if (file == null) {
            return null;
        }
        if (!file.exists()) {
            return null;
        }
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            bytes = byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            ErrorLogger.log(th);
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(byteArrayOutputStream);
        }
        return bytes;
    }

    public static String readText(File file) {
        if (file == null) {
            return null;
        }
        FileReader fileReader = null;
        try {
            // A missing file is created empty, so a new file reads as "" rather than failing;
            // errors also give "", and only a null file gives null.
            if (!file.exists()) {
                file.createNewFile();
            }
            fileReader = new FileReader(file);
            char[] buffer = new char[1024];
            StringBuilder sb = new StringBuilder();
            while (true) {
                int read = fileReader.read(buffer);
                if (read == -1) {
                    break;
                }
                sb.append(buffer, 0, read);
            }
            return sb.toString();
        } catch (Throwable th) {
            ErrorLogger.log(th);
        } finally {
            closeQuietly(fileReader);
        }
        return "";
    }

    /**
     * Takes ownership of inputStream and closes it when done, even after an error. Existing file
     * content is replaced, and errors are logged, not thrown.
     */
    public static void writeStream(File file, InputStream inputStream) {
        if (file == null) {
            return;
        }
        if (inputStream == null) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            fileOutputStream.flush();
        } catch (Throwable th) {
            ErrorLogger.log(th);
        } finally {
            closeQuietly(fileOutputStream);
            closeQuietly(inputStream);
        }
    }

    public static void writeBytes(File file, byte[] bytes) {
        if (file == null) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            // Replaces any existing content with the given bytes; a failure, such as a null array,
            // is logged and the method returns normally.
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
        } catch (Throwable th) {
            ErrorLogger.log(th);
        } finally {
            closeQuietly(fileOutputStream);
        }
    }

    public static boolean isFileUrl(String url) {
        boolean startsWith = url.startsWith("file:");
        // True when the string starts with "file:" or URLUtil recognises it as a file URL;
        // otherwise the result is false.
        if (startsWith || URLUtil.isFileUrl(url)) {
            return true;
        }
        return startsWith;
    }

    public static File getVideoCacheDir(Context context) {
        File cacheDir = resolveCacheDir(context, true);
        return new File(cacheDir, "video-cache");
    }

    private static File resolveCacheDir(Context context, boolean preferExternal) {
        File cacheDir;
        // Stays empty if reading the storage state throws, which rules out the external directory
        // below.
        String storageState = "";
        try {
            storageState = Environment.getExternalStorageState();
        } catch (NullPointerException ignored) {
        }
        // Tries in order the external app cache (device not restricted, external preferred and
        // storage mounted), then context.getCacheDir(), then a fixed /data/data/<package>/cache/
        // path.
        if (DeviceUtils.isNotRestricted(context) && preferExternal && "mounted".equals(storageState)) {
            cacheDir = getExternalAppCacheDir(context);
        } else {
            cacheDir = null;
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = new File("/data/data/" + context.getPackageName() + "/cache/");
        }
        return cacheDir;
    }

    private static File getExternalAppCacheDir(Context context) {
        if (!DeviceUtils.isNotRestricted(context)) {
            return context.getCacheDir();
        }
        // Builds <external storage>/Android/data/<package>/cache and returns null if it is missing
        // and cannot be created, so resolveCacheDir falls back to the internal cache.
        File packageDir = new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"), context.getPackageName());
        File cacheDir = new File(packageDir, "cache");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return null;
        }
        return cacheDir;
    }

    public static File getExperienceVideoFile(JSONObject jsonObject, String first, String second) {
        String optString = jsonObject.optString("id");
        // Example: id "42" and lastUpdated "7" give key "42-7"; with first "a" and second "b" the
        // file name is "video-experience-42-7-a-b.mp4" under the DCIM .video_cache directory.
        String cacheKey = optString + "-" + jsonObject.optString("lastUpdated");
        File file = getVideoCacheFile("video-experience-" + cacheKey + "-" + first + "-" + second + ".mp4");
        // Asks the runtime to delete the file when the VM exits normally, and registers it with
        // the application's file cache under the same key.
        file.deleteOnExit();
        CraftApplication.requireInstance().addToFileCache(cacheKey, file);
        return file;
    }

    public static boolean fileExists(File file) {
        return file.exists();
    }

    public static Uri getShareableUri(Context context, File file) {
        // From Nougat on, a FileProvider content Uri is returned; FileProvider throws
        // IllegalArgumentException if no provider with the "<packageName>.provider" authority has
        // a path that covers the file.
        if (AndroidVersions.nougatOrLater) {
            return getProviderUri(context, file);
        }
        return Uri.parse("file://" + file.getAbsolutePath());
    }

    public static Uri getProviderUri(Context context, File file) {
        return FileProvider.getUriForFile(context, CraftApplication.requireInstance().getConfiguration().packageName() + ".provider", file);
    }

    public static boolean deleteRecursive(File file, File root, boolean keepRoot) {
        return deleteRecursiveExcept(file, root, keepRoot, null);
    }

    public static boolean deleteRecursiveExcept(File file, File root, boolean keepRoot, Set<String> excludedNames) {
        boolean deleted = false;
        // A name in excludedNames skips that file and its whole subtree; children are deleted
        // first, and a failed child delete does not stop the attempt on the parent.
        if (excludedNames == null || !excludedNames.contains(file.getName())) {
            if (file != null) {
                try {
                    if (file.listFiles() != null) {
                        for (File child : file.listFiles()) {
                            deleteRecursiveExcept(child, root, keepRoot, excludedNames);
                        }
                    }
                    // Reduces to: when keepRoot is set and root is non-null, the root itself is
                    // kept (its contents are still deleted) and false is returned for it.
                    if (root != null && keepRoot && (!keepRoot || file.equals(root))) {
                        return false;
                    }
                    // File.delete fails on a directory that is not empty, so a directory holding
                    // kept or undeletable children stays and false is returned.
                    deleted = file.delete();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return deleted;
    }

    public static File getScreengrabDir(Context context) {
        File file;
        // From API 21 the directory is <external storage>/<package>/screengrab; otherwise an
        // app-private "screengrab" directory from getDir with mode 0 (private) is used.
        if (Build.VERSION.SDK_INT >= 21) {
            file = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/screengrab/");
        } else {
            file = null;
        }
        return file == null ? context.getDir("screengrab", 0) : file;
    }

    public static File newLogVideoFile() {
        return getLogFile(newFileName("VIDEO", "mp4"));
    }

    public static File newLogImageFile() {
        return getLogFile(newFileName("IMG", "jpg"));
    }

    public static File getStorageRoot() {
        // Restricted devices get the app's files directory instead of external storage, so log
        // files stay private there.
        if (DeviceUtils.isNotRestricted(CraftApplication.requireInstance())) {
            return Environment.getExternalStorageDirectory();
        }
        return CraftApplication.requireInstance().getFilesDir();
    }

    public static File getLogFile(String name) {
        // Log files live in <storage root>/Craftlog/<config value>/, and the directory is created
        // on first use.
        File dir = new File(getStorageRoot(), "Craftlog" + File.separator + CraftApplication.requireInstance().getConfigValue() + File.separator);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    /**
     * Receives the list on the main thread, posted from the background executor.
     */
    public interface ListCallback {
        void onListReady(List<String> list);
    }
}
