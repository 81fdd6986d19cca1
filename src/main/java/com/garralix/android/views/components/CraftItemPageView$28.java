package com.garralix.android.views.components;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.activities.ImagePreviewActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.ErrorReporter;
import com.garralix.android.util.TextViewUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.ListItemHolder;
import com.garralix.android.views.ReusableListLinearLayout;
import com.garralix.android.views.popup.AttachmentSearchPopup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds one direction step row: number, title, description, media and attachments. The step data
 * is fixed when the binder is created.
 */
class CraftItemPageView$28
    implements ReusableListLinearLayout.ItemBinder
{

    final CraftItemPageView this$0;
    final int asyncLayoutId;
    final JSONObject direction;
    final int directionNumber;
    final String description;
    final String title;
    final int imageCount;
    final JSONArray mediaArray;
    final int layoutId;

    @Override
    public void onBind(ListItemHolder holder, View rootView, int pos)
    {
        // Until the async layout is inflated, the row is hidden (8 is GONE) and nothing else is
        // bound.
        boolean layoutLoaded = this$0.getAsyncLayoutInflater().isLoaded(asyncLayoutId);
        if (!layoutLoaded) {
            rootView.setVisibility(8);
            return;
        }
        TextView numberView = (TextView)holder.findCachedView(com.garralix.android.R.id.text_view_direction_number);
        TextViewUtils.setText(numberView, Integer.toString(directionNumber));
        // Only the view_direction layout has the extras container, title, description and
        // attachments.
        boolean hasExtrasContainer = layoutLoaded && layoutId == com.garralix.android.R.layout.view_direction;
        if (hasExtrasContainer)
        {
            // Read straight from the cache and may be null, so it is checked before hiding.
            View lastStepView = holder.viewCache.get(com.garralix.android.R.id.last_step_view);
            if (lastStepView != null)
                lastStepView.setVisibility(8);
            holder.findCachedView(com.garralix.android.R.id.extras_container).setVisibility(0);
            // The first step hides its top divider with INVISIBLE (4), so the divider still takes
            // space.
            if (directionNumber == 1)
                holder.findCachedView(com.garralix.android.R.id.top_divider_view).setVisibility(4);
            TextView descriptionView = (TextView)holder.findCachedView(com.garralix.android.R.id.text_view_direction_description);
            // When text is present, visibility is VISIBLE (0); otherwise the view is GONE.
            boolean hasDescription = TextUtils.isEmpty(description) ^ true;
            if (!hasDescription)
            {
                descriptionView.setVisibility(View.GONE);
            } else
            {
                TextViewUtils.setText(descriptionView, description);
                descriptionView.setVisibility(hasDescription ? 0 : View.GONE);
            }
            TextView titleView = (TextView)holder.findCachedView(com.garralix.android.R.id.text_view_direction_title);
            boolean hasTitle = TextUtils.isEmpty(title) ^ true;
            if (!hasTitle)
            {
                titleView.setVisibility(View.GONE);
            } else
            {
                TextViewUtils.setText(titleView, title);
                titleView.setVisibility(hasTitle ? 0 : View.GONE);
            }
        }
        ReusableListLinearLayout mediaContainer = (ReusableListLinearLayout)holder.findCachedView(com.garralix.android.R.id.direction_media_container);
        // When imageCount is zero or less, the whole media container is GONE.
        if (imageCount > 0)
        {
            mediaContainer.setVisibility(0);
            int screenWidth = this$0.getDirectionWidth();
            final int marginBottom = ResourceUtils.getDimensionPixelSize(com.garralix.android.R.dimen.spacing_inset_half);
            for (int i = 0; i < imageCount; i++)
            {
                JSONObject object = mediaArray.optJSONObject(i);
                if (object != null)
                {
                    // Index into the page-wide mediaList, used by the gallery. Example: if an
                    // earlier step added 2 entries, this step's first media gets index 2.
                    int mediaIndex = this$0.mediaCount;
                    try
                    {
                        JSONObject item = new JSONObject();
                        item.putOpt("id", direction.optLong("id"));
                        item.putOpt("directionNumber", Integer.valueOf(directionNumber));
                        item.putOpt("description", description);
                        item.putOpt("media", object);
                        this$0.mediaList.put(item);
                        this$0.mediaCount++;
                    }
                    catch (Exception e)
                    {
                        // If the entry cannot be built, mediaCount is not advanced, but the image
                        // is still laid out.
                        ErrorReporter.report(e);
                    }
                    final boolean isVideo = object.optBoolean("isVideo", false);
                    // "p" is width divided by height. Example: a width of 1080 and p of 1.5 give a
                    // height of 720.
                    float aspectRatio = (float)object.optDouble("p", -1D);
                    int height = Math.round(screenWidth / aspectRatio);
                    final Activity activity = this$0.getActivity();
                    // Without an activity the whole bind stops here, skipping the later images,
                    // hideFrom and attachments.
                    if (activity == null)
                        return;
                    if (activity.getApplicationContext() == null)
                        return;
                    final String imageUrl = object.optString("url");
                    final int index = i;
                    // Reuses the child at this index, so image views survive rebinding.
                    ListItemHolder imageViewHolder = mediaContainer.obtainView(index, this$0.getDefaultLayoutInflater(), com.garralix.android.R.layout.view_direction_image_view);
                    final CustomImageView imageView = (CustomImageView)imageViewHolder.rootView;
                    // Direction videos play muted and looping, and they are not prepared until
                    // played.
                    imageView.setAudioEnabled(false);
                    imageView.setAutoPrepareVideo(false);
                    imageView.setVideoLoop(true);
                    this$0.imageViews.add(imageView);
                    final CraftItemFragment.ScrollTarget target;
                    // Only videos register a playback item and an error listener. Images keep a
                    // null target.
                    if (isVideo)
                    {
                        target = this$0.addPlaybackItem(imageView);
                        imageView.setOnErrorListener(new CraftItemPageView$28$1(this, target));
                    } else
                    {
                        target = null;
                    }
                    this$0.addMediaRegion(imageView, false, isVideo);
                    ViewUtils.Size size = this$0.getDirectionSize();
                    final int width = size.width;
                    final int height2 = size.height;
                    // The view is sized from getDirectionWidth, while the load and preview sizes
                    // use getDirectionSize.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, height);
                    params.setMargins(0, 0, 0, marginBottom);
                    imageView.setLayoutParams(params);
                    int previewWidth = size.width;
                    int previewHeight = Math.round((float)size.width / aspectRatio);
                    // The click handler captures this media's gallery index and the direction
                    // size.
                    imageView.setOnClickListener(view -> showImagePreview(isVideo, target, imageUrl, mediaIndex, width, height2, view));
                    imageView.loadJsonSized(object, previewWidth, previewHeight).loadWithCallback(new CraftItemPageView$28$2(this, object));
                }
            }
            // Hides children left over from an earlier bind that had more images.
            mediaContainer.hideFrom(imageCount);
        } else
        {
            mediaContainer.setVisibility(View.GONE);
        }
        if (hasExtrasContainer)
        {
            JSONArray attachmentsArray = direction.optJSONArray("attachments");
            final ReusableListLinearLayout container = (ReusableListLinearLayout)holder.findCachedView(com.garralix.android.R.id.attachments_container);
            if (attachmentsArray != null && attachmentsArray.length() > 0)
            {
                container.setVisibility(0);
                int count = attachmentsArray.length();
                for (int i = 0; i < count; i++)
                {
                    JSONObject attachment = attachmentsArray.optJSONObject(i);
                    if (attachment != null)
                    {
                        ListItemHolder viewHolder = container.obtainView(i, this$0.getDefaultLayoutInflater(), com.garralix.android.R.layout.list_item_attachment_editor);
                        // The image size is applied once per reused view, and the bound flag
                        // records that.
                        if (!viewHolder.bound)
                        {
                            AttachmentSearchPopup.applyImageSize(viewHolder.rootView);
                            viewHolder.bound = true;
                        }
                        AttachmentSearchPopup.bindItemView(this$0.getContext(), viewHolder.rootView, attachment);
                        // The clear button is always hidden in direction attachments.
                        viewHolder.rootView.findViewById(com.garralix.android.R.id.btn_clear_container).setVisibility(View.GONE);
                        viewHolder.rootView.findViewById(com.garralix.android.R.id.touch_feedback_view).setOnClickListener(new CraftItemPageView$28$3(this, attachment));
                        // Full width and wrapped height (-1 and -2). Only items after the first
                        // get a top margin.
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, -2);
                        if (i > 0)
                            param.topMargin = this$0.halfInsetSpacing;
                        viewHolder.rootView.setLayoutParams(param);
                    }
                }

                // Hides attachment rows beyond the current count.
                container.hideFrom(count);
            } else
            {
                container.setVisibility(View.GONE);
            }
            final View divider = holder.findCachedView(com.garralix.android.R.id.number_divider_vertical);
            // Resets the divider height so the previous bind's height doesn't inflate this row's
            // measurement. The listener sets it again after layout.
            divider.setMinimumHeight(0);
            holder.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new CraftItemPageView$28$4(this, holder, divider));
        }
    }

    /**
     * Does nothing without an activity. Videos go to playback; images open the gallery when
     * mediaList has entries, otherwise a single preview.
     */
    private void showImagePreview(boolean isVideo, CraftItemFragment.ScrollTarget target, String imageUrl, int index, int width, int height, View selectedImageView)
    {
        if (this$0.getActivity() == null)
            return;
        if (isVideo)
        {
            CraftItemPageView.access$8800(this$0, target);
            return;
        }
        if (this$0.mediaList != null && this$0.mediaList.length() > 0)
        {
            // Example: a direction size of 1080 by 720 gives an aspect ratio of 1.5.
            float aspectRatio = (float)width / (float)height;
            ImagePreviewActivity.startGallery(this$0.getActivity(), imageUrl, index, this$0.mediaList, aspectRatio, width, height, null, true);
            return;
        } else
        {
            ImagePreviewActivity.startWithSize(this$0.getActivity(), imageUrl, width, height, null, true);
            return;
        }
    }



    CraftItemPageView$28(CraftItemPageView pageView, int asyncLayoutId, int directionNumber, int layoutId, JSONObject direction, String description, String title, int imageCount, JSONArray mediaArray)
    {
        this.this$0 = pageView;
        this.asyncLayoutId = asyncLayoutId;
        this.directionNumber = directionNumber;
        this.layoutId = layoutId;
        this.direction = direction;
        this.description = description;
        this.title = title;
        this.imageCount = imageCount;
        this.mediaArray = mediaArray;
    }
}
