package com.garralix.android.fragments;

import android.content.Intent;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionCache;
import com.garralix.android.util.CraftItemUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.gcm.GcmNotifications;
import com.garralix.android.views.components.CustomImageView;

import java.util.Iterator;

import org.json.JSONObject;

class CraftEditorFragment$1 extends BroadcastManagerHelper.ActionReceiver {
    final CraftEditorFragment fragment;

    CraftEditorFragment$1(CraftEditorFragment fragment, final String... actions) {
        super(actions);
        this.fragment = fragment;
    }

    @Override // com.garralix.android.util.BroadcastManagerHelper.ActionReceiver
    public void onItemPublished(final Intent i, final long itemId, final long itemRootId, final long offlineId) {
        if (itemRootId <= 0 || itemId <= 0 || this.fragment.offlineId != this.fragment.offlineId) {
            return;
        }
        try {
            this.fragment.refreshCraftItem(this.fragment.craftJson);
            if (!this.fragment.isPublishing) {
                GcmNotifications.cancelItemPublish(CraftApplication.requireInstance(), itemId);
            }
        } catch (final Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override // com.garralix.android.util.BroadcastManagerHelper.ActionReceiver
    public void onItemUpdate(final Intent i, final long itemId, final long itemRootId, final long offlineId, final long lastUpdated) {
        if (itemRootId <= 0 || itemId <= 0) {
            return;
        }
        final boolean isResumed = this.fragment.isAttached();
        if (!isResumed) {
            return;
        }
        if (offlineId == this.fragment.offlineId || (this.fragment.itemId != null && itemId == this.fragment.itemId)) {
            final long m = i.getLongExtra("lastUpdated", 0L);
            if (m > 0L) {
                this.fragment.lastUpdated = m;
            }
            if (this.fragment.itemId == null || this.fragment.itemId <= 0L) {
                if (itemId > 0L) {
                    this.fragment.itemId = itemId;
                    this.fragment.scheduleSync();
                    this.fragment.loadAutomations();
                }
                final long itemRootIdFromIntent = i.getLongExtra("Extra.CRAFT_ITEM_ROOT_ID", -1L);
                if (itemRootIdFromIntent > 0L) {
                    this.fragment.itemRootId = itemRootIdFromIntent;
                }
                final long itemId2 = (this.fragment.itemId != null && this.fragment.itemId > 0L) ? 1 : 0;
                if (itemId2 != 0L) {
                    final Object[] props = { "Item ID", this.fragment.itemId, "Item Root ID", this.fragment.itemRootId, "Item Has Photo", this.fragment.cameraUri != null, "Item Has Video Cover", this.fragment.cameraUri != null && CustomImageView.isVideoUri(this.fragment.cameraUri), "Translated From", this.fragment.mediaSubtitle, "Language", this.fragment.language.toString() };
                    AnalyticsHelper.trackEventAsync("Item Created", props);
                    AnalyticsHelper.trackEventAsync("Start checkout", props);
                }
                if (this.fragment.adapter != null) {
                    this.fragment.adapter.updateCraft(this.fragment.craftJson);
                }
                if (this.fragment.headerView != null) {
                    this.fragment.headerView.setVisibility(View.VISIBLE);
                }
                synchronized (this.fragment.lock) {
                    for (final JSONObject o : this.fragment.pendingItems) {
                        final JSONObject op = o.optJSONObject("collection");
                        final int position = o.optInt("position");
                        CollectionCache.removeFolderItem(op, offlineId);
                        this.fragment.addToCollection(op, position);
                    }
                    this.fragment.pendingItems.clear();
                }
            }
            JSONObject oldExperience = this.fragment.experienceJson;
            try {
                final JSONObject json = new JSONObject(i.getStringExtra("Extra.CRAFT_ITEM_JSON"));
                this.fragment.experienceJson = json.optJSONObject("experience");
            } catch (final Exception e) {
                ErrorLogger.log(e);
            }
            final JSONObject prevExperience = oldExperience;
            this.fragment.runOnUiThread(() -> refreshAfterUpdate(prevExperience));
        }
        this.fragment.mainHandler3.postDelayed(this.fragment.refreshTask, 600L);
    }

    private void refreshAfterUpdate(final JSONObject prevExperience) {
        try {
            this.fragment.clearHighlights();
            this.fragment.updateCompletion();
            this.fragment.B(true);
            final boolean isPublished = CraftItemUtils.hasSavedCraft(this.fragment.craftJson);
            if (this.fragment.audioApplied && !isPublished) {
                this.fragment.onCraftUnsaved();
                this.fragment.audioApplied = isPublished;
            }
            boolean experienceChanged = false;
            if (this.fragment.experienceJson != null && !isPublished) {
                if (prevExperience == null || !this.fragment.experienceJson.optString("url", "").equals(prevExperience.optString("url", ""))) {
                    this.fragment.releaseCoverImage();
                    experienceChanged = true;
                }
            }
            this.fragment.updateExperience();
            if ((!isPublished || (experienceChanged && this.fragment.coverImage != null)) && this.fragment.isPickerOnScreen()) {
                this.fragment.releaseCoverImage();
                this.fragment.coverImage.attachPlayerListener();
                this.fragment.coverImage.removeCallbacks(this.fragment.coverImage::play);
                this.fragment.coverImage.postDelayed(this.fragment.coverImage::play, 100L);
            }
        }
        catch (final Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onItemUpdateError(final Intent i, final long itemId, final long itemRootId, final long offlineId, final long lastUpdated) {
        if (!this.fragment.isAttached()) {
            return;
        }
        if (offlineId == this.fragment.offlineId) {
            this.fragment.runOnUiThread(() -> reloadItems());
        }
        this.fragment.setSaving(false);
    }

    private void reloadItems() {
        this.fragment.flashHighlights();
    }

    @Override
    public void onCollectionsUpdate(final Intent i) {
        if (this.fragment.adapter != null) {
            this.fragment.adapter.notifyDataSetChanged();
            if (this.fragment.adapter.getItems().size() > 0) {
                this.fragment.refreshPanels();
            }
        }
    }

    @Override
    public void onMediaProgress(final Intent i, final long offlineId, final int progress) {
        if (this.fragment.coverJson != null && this.fragment.coverJson.optLong("offlineId", 0L) == offlineId) {
            if (this.fragment.coverProgressContainer.getVisibility() != View.VISIBLE) {
                this.fragment.showLoadingOverlay();
            }
            this.fragment.coverProgressBar.setProgress(progress);
            this.fragment.coverProgressText.setText(progress + "%");
        }
        else {
            final CardView cardView = this.fragment.cardViews.get(offlineId);
            if (cardView != null) {
                final CustomImageView image = (CustomImageView) cardView.getChildAt(0);
                if (image != null) {
                    image.showProgress();
                    image.setProgress(progress);
                }
            }
        }
    }

    @Override
    public void onMediaUploadSuccess(final Intent i, final long offlineId) {
        try {
            if (this.fragment.coverJson != null && this.fragment.coverJson.optLong("offlineId", 0L) == offlineId) {
                this.fragment.hideLoadingOverlay();
                this.fragment.coverMediaId = i.getLongExtra("", -1L);
            } else {
                final CardView cardView = this.fragment.cardViews.get(offlineId);
                if (cardView != null) {
                    cardView.setAlpha(1.0F);
                    final CustomImageView image = (CustomImageView) cardView.getChildAt(0);
                    if (image != null) {
                        image.hideProgress();
                        final Iterator<CraftEditorFragment.ThumbnailPanel> iterator = this.fragment.directionEditors.iterator();
                        while (iterator.hasNext()) {
                            final CraftEditorFragment.MediaItem mediaItem = iterator.next().itemViews.get(cardView);
                            if (mediaItem != null && mediaItem.json != null) {
                                image.loadJsonSizedOptions(mediaItem.json, image.getWidth(), image.getHeight(), false).H();
                                break;
                            }
                        }
                    }
                }
            }
            this.fragment.runOnUiThread(() -> onOfflineFinished());
        }
        catch (final Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void onOfflineFinished() {
        this.fragment.updateCompletion();
        this.fragment.lockInput();
    }

    @Override
    public void onMediaUploadError(final Intent i, final long offlineId, final String media_id) {
        this.clearOfflineProgress(offlineId);
    }

    private void clearOfflineProgress(final long offlineId) {
        if (this.fragment.coverJson != null && this.fragment.coverJson.optLong("offlineId", 0L) == offlineId) {
            this.fragment.hideLoadingOverlay();
        }
        else {
            final CardView cardView = this.fragment.cardViews.get(offlineId);
            if (cardView != null) {
                final CustomImageView image = (CustomImageView) cardView.getChildAt(0);
                if (image != null) {
                    image.hideProgress();
                }
            }
        }
    }
}
