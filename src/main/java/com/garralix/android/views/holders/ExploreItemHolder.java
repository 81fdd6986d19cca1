/*
 * Explore tile that shows an image from related-query media with a text label and forwards taps to
 * the listener. The label falls back to the capitalized query when no label is given. The media
 * object is obtained from RelatedQueryUtils for the holder's locale. A thumbWidth of -1 means no
 * fixed size, and the image is then loaded through loadJsonOption instead of at explicit pixel
 * dimensions.
 */
package com.garralix.android.views.holders;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.AppTextUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.RelatedQueryUtils;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class ExploreItemHolder extends BaseItemViewHolder {

	/**
	 * This static value is shared by every instance. -1 marks it as not yet loaded, so the
	 * dimension resource is read only by the first constructor.
	 */
	static float cornerRadius = -1;
	int thumbWidth = -1;
	String appKey;

	LocaleInfo locale;

	View imageContainer;
	CustomImageView image;
	TextView textView;

	public ExploreItemHolder(View itemView, LocaleInfo locale, int thumbWidth) {

		super(itemView);

		this.thumbWidth = thumbWidth;

		// The API key is read from the application configuration each time a holder is built.
		appKey = CraftApplication.requireInstance().getConfiguration().getApiKey();

		if (ExploreItemHolder.cornerRadius == -1) {

			ExploreItemHolder.cornerRadius = (float) ResourceUtils.getDimensionPixelSize(R.dimen.explore_thumb_corner_radius);
		}

		this.locale = locale;

		imageContainer = itemView.findViewById(R.id.image_view_container);
		image = (CustomImageView) itemView.findViewById(R.id.image_view);
		image.removeTouchFeedback();

		textView = (TextView) itemView.findViewById(R.id.text_view);
	}

	/**
	 * -1 here selects the unsized loading path in bind.
	 */
	public static ExploreItemHolder create(ViewGroup parent, LocaleInfo locale) {

		return createWithLayout(R.layout.list_item_explore_item, parent, locale, -1);
	}

	public static ExploreItemHolder createWithLayout(int itemLayoutId, ViewGroup parent, LocaleInfo locale,
													 int thumbWidth) {

		View card = LayoutInflater.from(parent.getContext())
				.inflate(itemLayoutId, parent, false);

		return new ExploreItemHolder(card, locale, thumbWidth);
	}

	@Override
	public void bind(final JSONObject item, final int position, final BaseRecyclerAdapter.OnItemClickListener listener) {

		image.clearMedia();

		String label = item.optString("label");
		if (TextUtils.isEmpty(label)) {
			label = AppTextUtils.capitalizeWords(item.optString("query"));
		}

		try {
			// A null locale is replaced by the default and saved in the field, so later binds
			// reuse it.
			if (locale == null) {
				locale = LocaleInfo.getDefault();
			}

			JSONObject media = RelatedQueryUtils.getOrCreateMedia(locale, item);

			// The square image size is the thumb width minus the container's horizontal padding.
			// For example, 200 pixels with 8 pixels of padding on each side gives 184 by 184.
			if (thumbWidth != -1) {
				int width = thumbWidth;
				if (imageContainer != null) {
					// subtract imageContainer border padding
					width = width - imageContainer.getPaddingLeft() - imageContainer.getPaddingRight();
				}
				image.loadJsonSized(media, width, width)
						.setRoundCornersRadius(cornerRadius)
						.clearLoadCallback();
			} else {
				image.loadJsonOption(media, true)
						.setRoundCornersRadius(cornerRadius)
						.clearLoadCallback();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		textView.setText(label);

		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onItemClick(item, position, ExploreItemHolder.this);
				}
			}
		});
	}

}
