package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garralix.android.fragments.EditorFragment;
import com.garralix.android.util.CraftItemUtils2;
import com.garralix.android.util.ErrorLogger;

import org.json.JSONObject;

/**
 * Editor for a new craft, a draft or a photo report. Without a craft a new draft is created,
 * tagged with where the editor was opened from. Loading and showing work as in EditorActivity;
 * the launch options are handed to the EditorFragment as arguments.
 */
public class NewEditorActivity extends EditorActivity {

    public static void launchEditor(Activity activity, JSONObject craftItem, boolean convertToCraftItem, boolean newCraftItem,
                                    long folderId, int requestCode, String tracking) {
        launchEditorWithOptions(activity, craftItem, convertToCraftItem, newCraftItem, folderId, requestCode, tracking, false, -1L, -1L);
    }

    public static void start(Activity activity, JSONObject craftItem, boolean convertToCraftItem, boolean newCraftItem,
                             long folderId, int requestCode, String tracking, boolean photoReportCaptureMode, long parentId, long parentRootId) {
        launchEditorWithOptions(activity, craftItem, convertToCraftItem, newCraftItem, folderId, requestCode, tracking, photoReportCaptureMode, parentId, parentRootId);
    }

    /**
     * A photo report (photoReportCaptureMode) opens on the camera; parentId and parentRootId,
     * when positive, link it to the craft it reports on. A negative requestCode starts the editor
     * without waiting for a result.
     */
    public static void launchEditorWithOptions(Activity activity, JSONObject craftItem, boolean convertToCraftItem, boolean newCraftItem,
                                               long folderId, int requestCode, String tracking, boolean photoReportCaptureMode,
                                               long parentId, long parentRootId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        JSONObject craft = craftItem;
        try {
            if (craft == null) {
                craft = CraftItemUtils2.createDraft(tracking);
            } else if (!TextUtils.isEmpty(tracking) && !craft.has("_editorFromTracking")) {
                craft.put("_editorFromTracking", tracking);
            }
            if (parentId > 0) {
                craft.put("parentId", parentId);
            }
            if (parentRootId > 0) {
                craft.put("parentRootId", parentRootId);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        Intent intent = new Intent(activity, NewEditorActivity.class);
        intent.putExtra("craftItem", craft.toString());
        intent.putExtra("collectionId", folderId);
        intent.putExtra("newCraftItem", newCraftItem);
        intent.putExtra("convertToCraftItem", convertToCraftItem);
        intent.putExtra("photoReportCaptureMode", photoReportCaptureMode);
        intent.putExtra("parentId", parentId);
        intent.putExtra("parentRootId", parentRootId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A new craft (a new translation included) exists only here, so it is never refetched.
     */
    @Override
    protected boolean showsWithoutFetch(JSONObject item) {
        return item.optBoolean("newCraft");
    }

    @Override
    protected void addEditorArguments(EditorFragment fragment) {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putBoolean("newCraftItem", intent.getBooleanExtra("newCraftItem", false));
        args.putBoolean("convertToCraftItem", intent.getBooleanExtra("convertToCraftItem", false));
        args.putBoolean("photoReportCaptureMode", intent.getBooleanExtra("photoReportCaptureMode", false));
        args.putLong("parentId", intent.getLongExtra("parentId", 0));
        args.putLong("parentRootId", intent.getLongExtra("parentRootId", 0));
        fragment.setArguments(args);
    }
}
