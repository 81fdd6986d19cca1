/*
 * Shows a bottom-sheet popup for searching and picking attachments, inside a host container that
 * it clears and then owns. The constructor inflates the popup, wires the close controls, the
 * search field and the list adapter, and waits for the first layout pass to measure the panel and
 * park it below view; a show() called before then is deferred until that pass. show() and hide()
 * slide the panel in and out while the shown flag guards repeats. A tapped list item becomes a
 * small JSON payload and a preview view, both handed to the listener with the original item. The
 * static helpers build and size that preview view, so they can be used without a popup instance.
 */
package com.garralix.android.views.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.common.LocalizedStrings;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.i18n.LocaleInfo;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.lists.AttachmentListAdapter;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class AttachmentSearchPopup {

    protected Context context;
    protected AttachmentSearchListener listener;
    protected LayoutInflater inflater;
    protected FrameLayout container;
    protected RelativeLayout popupContainer;
    protected RecyclerView recyclerView;
    protected EditText searchEditText;
    protected AttachmentListAdapter adapter;
    /**
     * Measured panel height, used as the downward translation that parks the panel out of sight,
     * both after measuring and at the end of hide.
     */
    protected int popupHeight;
    protected boolean shown;
    TextView titleView;
    /**
     * Animator for the panel's height percent, despite its name; it is kept so a new animated
     * scale can cancel one still running.
     */
    ValueAnimator alphaAnimator;
    /**
     * Becomes true only in the one-time layout callback; show() defers itself until then.
     */
    boolean measured;
    /**
     * Computed on first use and shared by every instance and by the static item-view helpers.
     */
    private static ViewUtils.Size cachedImageSize;
    /**
     * At most one deferred show is held; it clears itself before calling show() again.
     */
    Runnable pendingShow;
    boolean pinned = false;
    boolean cancelable = true;

    public void updateStrings(LocaleInfo locale) {
        titleView.setText(LocalizedStrings.getLocalizedString(locale, R.string.add_attachment));
        searchEditText.setHint(LocalizedStrings.getLocalizedString(locale, R.string.search_placeholder));
    }

    public AttachmentSearchPopup(Context context, View containerView, long userId, long modelId) {
        this(context, containerView, userId, modelId, false);
    }

    public AttachmentSearchPopup(Context context, View containerView, long userId, long modelId, boolean pinned) {
        this(context, (ViewGroup) containerView.findViewById(R.id.attachment_search_view_container),
                userId, modelId, pinned);
    }

    /**
     * Requires the host to be a ViewGroup; every child it already has is removed before the popup
     * is added.
     */
    public AttachmentSearchPopup(Context context, ViewGroup container, long userId, long modelId, boolean pinned) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        // Inflated without attaching so the host can be cleared first; INVISIBLE rather than GONE
        // so the first layout pass still measures the panel.
        this.container = (FrameLayout) inflater.inflate(R.layout.view_attachment_search, container, false);
        this.container.setVisibility(View.INVISIBLE);
        // Tapping the dimmed area outside the panel closes the popup the same way as the close
        // button, unless the popup was made non-cancelable.
        this.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelable) {
                    hide();
                }
            }
        });

        popupContainer = (RelativeLayout) this.container.findViewById(R.id.view_attachment_search_popup_container_view);

        this.container.findViewById(R.id.view_attachment_search_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        recyclerView = (RecyclerView) this.container.findViewById(R.id.view_attachment_search_recycler_view);
        this.pinned = pinned;
        // pinnedTo stays 0 unless pinned, and is then the session's current user id; the adapter
        // receives it either way.
        long pinnedTo = 0;
        if (pinned) {
            pinnedTo = SessionManager.getInstance().getUserId();
        }

        titleView = (TextView) this.container.findViewById(R.id.view_attachment_search_header_title);
        adapter = new AttachmentListAdapter(recyclerView, userId, modelId, pinnedTo);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int index, RecyclerView.ViewHolder surface) {
                if (listener != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("id", item.optLong("id"));
                        json.put("title", item.optString("title"));
                        // bindItemView leaves the title in the layout's colour only for this type,
                        // so items from this popup never get the link colour.
                        json.put("type", "craft_item");
                        json.put("description", item.optString("description"));

                        // The url key is written only for a non-empty path, which gets a fixed
                        // host prefix; otherwise the payload has no url at all.
                        String urlPath = item.optString("url");
                        if (!TextUtils.isEmpty(urlPath)) {
                            String url = "https://app.example" + urlPath;
                            json.put("url", url);
                        }

                        // The preview image comes from coverMedia.url and is omitted when the item
                        // has no coverMedia object.
                        JSONObject media = item.optJSONObject("coverMedia");
                        if (media != null) {
                            json.put("previewImage", media.optString("url"));
                        }
                        View view = createItemView(AttachmentSearchPopup.this.context, inflater, json);
                        listener.onItemSelected(json, item, view);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        });

        searchEditText = (EditText) this.container.findViewById(R.id.view_attachment_search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every edit, including the clearing in show(), so the adapter always
                // receives the full current text.
                adapter.setQuery(searchEditText.getText().toString());
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the IME search action is consumed and reported; returning false for any
                // other action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (listener != null) {
                        listener.onSearchSubmit();
                    }
                    return true;
                }
                return false;
            }
        });

        if (container.getChildCount() > 0) container.removeAllViews();
        container.addView(this.container);

        // Measure the popup once, then park it below the visible area.
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the measuring and parking run a single time.
                ViewUtils.removeGlobalLayoutListener(AttachmentSearchPopup.this.container, this);

                // Starts the first load while the popup is still hidden, so the list may already
                // be filled by the time it is shown.
                adapter.loadIfEmpty();

                // The height is read after hiding, but it still holds the value measured during
                // this INVISIBLE layout pass.
                AttachmentSearchPopup.this.container.setVisibility(View.GONE);
                popupHeight = popupContainer.getMeasuredHeight();
                popupContainer.setTranslationY(popupHeight);

                measured = true;

                // Replays a show() that arrived before measuring; with measured now true, the
                // retry continues past the deferral.
                if (pendingShow != null) {
                    pendingShow.run();
                }
            }
        });
    }

    public void setListener(AttachmentSearchListener listener) {
        this.listener = listener;
    }

    /**
     * With false, a tap on the dimmed area outside the panel no longer closes the popup; the close
     * button still does.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show() {
        if (shown) {
            return;
        }
        // A second call while a show is already deferred is dropped, so only one show is ever
        // replayed.
        if (pendingShow != null) {
            return;
        }
        // Defer until the first layout pass has measured the popup.
        if (!measured) {
            pendingShow = new Runnable() {
                @Override
                public void run() {
                    pendingShow = null;
                    show();
                }
            };
            return;
        }
        // shown is always false here, so this resets the panel to 80% height without animation.
        setScaled(shown);
        // Clearing the text triggers afterTextChanged, which resets the adapter's query to an
        // empty string.
        searchEditText.setText("");
        adapter.loadIfEmpty();

        shown = true;

        ViewAnimations.show(container);
        // Clearing the listener matters because hide() leaves its end listener on the same
        // property animator; without this, the slide-in would end by fading the popup out.
        popupContainer.animate().setListener(null).setDuration(300).setInterpolator(new DecelerateInterpolator()).
                translationY(0);
    }

    public void hide() {
        hideAnimated(null);
    }

    /**
     * shown drops to false at once, so show() may run mid-hide. The order is slide down,
     * onHideStart, a 200 ms fade of the whole container, then onHidden and finally endListener. A
     * call while already hidden does nothing and never reaches endListener.
     */
    public void hideAnimated(final Animator.AnimatorListener endListener) {
        if (!shown) {
            return;
        }
        shown = false;

        popupContainer.animate().setDuration(300).setInterpolator(new AccelerateInterpolator()).
                translationY(popupHeight).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {

                if (listener != null) {
                    listener.onHideStart();
                }

                ViewAnimations.fadeOut(container, 200, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {

                        if (listener != null) {
                            listener.onHidden();
                        }

                        if (endListener != null) {
                            endListener.onAnimationEnd(animator);
                        }
                    }
                });
            }
        });
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Static so callers can rebuild an attachment view from a stored payload; sizing runs before
     * binding because binding loads the image at the sized dimensions.
     */
    public static View createItemView(Context context, LayoutInflater inflater, JSONObject json) {
        View view = inflater.inflate(R.layout.list_item_attachment_editor, null);

        applyImageSize(view);

        bindItemView(context, view, json);

        return view;
    }

    /**
     * Built from the width dimension and a 4:3 ratio (4 / 3f is about 1.333) through ViewUtils,
     * then reused for the life of the process.
     */
    public static ViewUtils.Size getImageSize() {
        if (cachedImageSize == null) {
            cachedImageSize = ViewUtils.getAlignedSizeUp(ResourceUtils.getDimensionPixelSize(R.dimen.attachment_view_holder_image_width), 4 / 3f);
        }
        return cachedImageSize;
    }

    /**
     * A null view is ignored, and so is any image view or wrapper the layout lacks; the ones
     * present both get the cached size.
     */
    public static void applyImageSize(View view) {
        if (view == null) return;

        CustomImageView itemImageView = (CustomImageView) view.findViewById(R.id.image_view);
        ViewUtils.Size size = getImageSize();

        if (itemImageView != null) {
            itemImageView.getLayoutParams().width = size.width;
            itemImageView.getLayoutParams().height = size.height;
        }

        View imageWrapper = view.findViewById(R.id.image_view_container);
        // The wrapper may have either of two ids; the first one takes priority.
        if (imageWrapper == null) imageWrapper = view.findViewById(R.id.image_container);
        if (imageWrapper != null) {
            imageWrapper.getLayoutParams().width = size.width;
            imageWrapper.getLayoutParams().height = size.height;
        }
    }

    /**
     * Expects the image, description and title views to be present. A missing or different type
     * (optString gives an empty string) colours the title with link_blue.
     */
    public static void bindItemView(Context context, View view, JSONObject json) {
        CustomImageView itemImageView = (CustomImageView) view.findViewById(R.id.image_view);
        TextView itemTextView = (TextView) view.findViewById(R.id.description_text_view);
        TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
        if (!"craft_item".equals(json.optString("type"))) {
            titleTextView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.link_blue));
        }

        // The image is requested at the image view's layout size, so applyImageSize must run first
        // for the cached size to apply.
        itemImageView.loadImageSized(json.optString("previewImage"), itemImageView.getLayoutParams().width, itemImageView.getLayoutParams().height).clearLoadCallback();
        itemTextView.setText(json.optString("description"));

        String title = json.optString("title");
        // A missing or empty title shows the untitled string instead of a blank line.
        if (TextUtils.isEmpty(title)) {
            titleTextView.setText(R.string.untitled);
        } else {
            titleTextView.setText(title);
        }
    }

    /**
     * Immediate (non-animated) form of setPopupScale.
     */
    public void setScaled(boolean value) {
        setPopupScale(value, false);
    }

    /**
     * true moves params.getPercentLayoutInfo().heightPercent to 1 and false moves it to 0.8. The animated path cancels a running
     * animator first, so two animators never write the value at once. It also starts from the
     * current value, so the change has no jump.
     */
    public void setPopupScale(boolean value, boolean animated) {

        final PercentFrameLayout.LayoutParams params = (PercentFrameLayout.LayoutParams) popupContainer.getLayoutParams();

        if (animated) {
            if (alphaAnimator != null && alphaAnimator.isRunning()) {
                alphaAnimator.cancel();
            }
            float endValue;
            if (value) {
                endValue = 1;
            } else {
                endValue = 0.8f;
            }

            alphaAnimator = ValueAnimator.ofFloat(params.getPercentLayoutInfo().heightPercent, endValue);
            alphaAnimator.setDuration(300);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float endVal = (float) animation.getAnimatedValue();
                    params.getPercentLayoutInfo().heightPercent = endVal;
                    popupContainer.requestLayout();
                }
            });
            alphaAnimator.start();

        } else {
            if (value) {
                params.getPercentLayoutInfo().heightPercent = 1f;
            } else {
                params.getPercentLayoutInfo().heightPercent = 0.8f;
            }

            popupContainer.requestLayout();
        }
    }

    /**
     * onHideStart fires once the slide-down ends and onHidden after the fade; onItemSelected
     * receives the built payload, the raw list item and the view made from the payload.
     */
    public interface AttachmentSearchListener {
        void onHideStart();

        void onHidden();

        void onSearchSubmit();

        void onItemSelected(JSONObject processed, JSONObject original, View createdView);
    }
}
