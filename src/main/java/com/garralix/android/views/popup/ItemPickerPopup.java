/*
 * Builds a generic bottom-sheet picker from a builder and adds it to the builder's container as
 * soon as build() runs. The constructor chooses a layout, then fills the content area with one
 * source, in priority order: a header view, an external adapter, or a built-in list whose rows an
 * ItemCallback creates, binds and handles. A one-time layout pass measures the panel and parks it
 * below view. show() and hide() slide it in and out over animDuration and report to a
 * PickerListener. Unless a fixed height is set, the panel's percent height can be switched between
 * 80% and full.
 */
package com.garralix.android.views.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.util.ViewUtils;

import java.util.HashMap;
import java.util.List;

public class ItemPickerPopup<E> {

    Context context;
    PickerListener listener;
    LayoutInflater inflater;
    com.garralix.android.views.popup.ItemPickerPopup.PickerAdapter<E> adapter;
    ItemCallback<E> itemCallback;

    View pickerView;
    TextView titleView;
    View closeButton;
    ViewGroup popupContainer;
    ViewGroup contentContainer;
    List<E> items;

    /**
     * Copied from the builder (300 ms unless changed) and used for the slides and for the scale
     * animation; the final fade is always 200 ms.
     */
    int animDuration;
    ValueAnimator sizeAnimator;
    int popupHeight;
    boolean shown;

    /**
     * Only zero versus non-zero matters: non-zero picks the fixed layout when no custom layout is
     * set, and makes every scale call return early.
     */
    private final int fixedHeight;

    private ItemPickerPopup(ItemPickerPopup.PickerBuilder builder) {
        context = builder.context;
        inflater = LayoutInflater.from(context);

        itemCallback = builder.itemCallback;
        listener = builder.listener;
        fixedHeight = builder.fixedHeight;


        // A custom layout is used as given whatever the fixed height; without one, fixedHeight
        // chooses between the default and the fixed layout.
        if(builder.layoutRes == 0) {
            if(fixedHeight == 0) {
                pickerView = inflater.inflate(R.layout.view_picker_default, null);
            } else {
                pickerView = inflater.inflate(R.layout.view_picker_default_fixed, null);
            }
        } else {
            pickerView = inflater.inflate(builder.layoutRes, null);
        }
        items = builder.items;
        animDuration = builder.animDuration;

        // INVISIBLE rather than GONE so the first layout pass still measures the panel.
        pickerView.setVisibility(View.INVISIBLE);
        pickerView.setOnClickListener(this::onBackgroundClick);

        // Any layout used here must contain these ids, since each lookup is used without a null
        // check; the search bar is always hidden.
        pickerView.findViewById(R.id.view_picker_search_bar_container).setVisibility(View.GONE);

        popupContainer = (ViewGroup) pickerView.findViewById(R.id.view_picker_container_view);
        contentContainer = (ViewGroup) pickerView.findViewById(R.id.view_picker_content_container_view);
        // The builder's default colour is 0, which Android treats as fully transparent.
        contentContainer.setBackgroundColor(builder.backgroundColor);

        // With a fixed height, params.getPercentLayoutInfo().heightPercent is left as the layout sets it. Otherwise both branches
        // end up storing builder.dimAlpha.
        if(fixedHeight == 0) {
            if(builder.dimAlpha != 0.8f) {
                ((PercentFrameLayout.LayoutParams) popupContainer.getLayoutParams()).getPercentLayoutInfo().heightPercent = builder.dimAlpha;
            } else {
                ((PercentFrameLayout.LayoutParams) popupContainer.getLayoutParams()).getPercentLayoutInfo().heightPercent = 0.8f;
            }
        }

        closeButton = pickerView.findViewById(R.id.view_picker_search_btn_close);
        closeButton.setOnClickListener(this::onCloseClick);

        titleView = (TextView) pickerView.findViewById(R.id.view_picker_search_header_title);
        titleView.setText(builder.title);
        // 0 keeps the colour the layout gives the title.
        if (builder.titleColor != 0) {
            titleView.setTextColor(builder.titleColor);
        }

        // Only the ItemCallback branch fills the adapter field, so refreshItem() does nothing when
        // a header view or an external adapter is used.
        if(builder.headerView != null) {
            contentContainer.addView(builder.headerView);
        } else if(builder.adapter != null) {
            RecyclerView rv = new RecyclerView(context);
            rv.setAdapter(builder.adapter);
            contentContainer.addView(rv);
        } else if(this.itemCallback != null) {

            RecyclerView rv = new RecyclerView(context);

            // Row count comes from the builder's items list, so setItems must be called whenever
            // an ItemCallback drives the list.
            adapter = new com.garralix.android.views.popup.ItemPickerPopup.PickerAdapter<E>(items, inflater, itemCallback);

            // More than one column lays the items out in a grid.
            RecyclerView.LayoutManager manager = builder.columnCount > 1
                    ? new GridLayoutManager(context, builder.columnCount)
                    : new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            rv.setLayoutManager(manager);
            rv.setHasFixedSize(false);
            rv.setAdapter(adapter);

            adapter.notifyDataSetChanged();
            contentContainer.addView(rv);
        }

        // Measure the popup once, then park it below the visible area.
        pickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the measuring and parking run a single time.
                ViewUtils.removeGlobalLayoutListener(pickerView, this);
                // The height is read after hiding, but it still holds the value measured during
                // this INVISIBLE layout pass.
                pickerView.setVisibility(View.GONE);
                popupHeight = popupContainer.getMeasuredHeight();
                popupContainer.setTranslationY(popupHeight);
            }
        });

        // Added last, after the layout listener is registered, so the first layout pass that
        // measures the popup is also observed.
        builder.container.addView(pickerView);
    }

    /**
     * A tap on the dimmed background always hides the picker, just like the close button.
     */
    private void onBackgroundClick(View view) {
        hide();
    }

    private void onCloseClick(View view) {
        hide();
    }

    /**
     * Rebinds a single row of the built-in list, for example after its item has changed.
     */
    public void refreshItem(int position) {
        if (adapter != null) adapter.notifyItemChanged(position);
    }

    public void setScaled(boolean value) {
        setPopupScale(value, false);
    }

    /**
     * No-op for fixed-height pickers. Otherwise true sets params.getPercentLayoutInfo().heightPercent to 1 and false sets it to
     * 0.8, animated over animDuration when requested. A running animator is cancelled first, and
     * the animation starts from the current value.
     */
    public void setPopupScale(boolean value, boolean animated) {
        if(fixedHeight != 0) return;
        final PercentFrameLayout.LayoutParams params = (PercentFrameLayout.LayoutParams) popupContainer.getLayoutParams();

        if (animated) {
            if (sizeAnimator != null && sizeAnimator.isRunning()) {
                sizeAnimator.cancel();
            }
            float endValue;
            if (value) {
                endValue = 1;
            } else {
                endValue = 0.8f;
            }

            // Starting at the current percent means a reversal partway through, say at 0.9,
            // continues smoothly from 0.9.
            sizeAnimator = ValueAnimator.ofFloat(params.getPercentLayoutInfo().heightPercent, endValue);
            sizeAnimator.setDuration(animDuration);
            sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float endVal = (float) animation.getAnimatedValue();
                    params.getPercentLayoutInfo().heightPercent = endVal;
                    popupContainer.requestLayout();
                }
            });
            sizeAnimator.start();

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
     * Redraws every row of the built-in list.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void show() {
        if (shown) return;

        // shown is always false here, so a non-fixed picker resets to 80% height; fixed-height
        // pickers are left unchanged.
        setScaled(shown);

        shown = true;

        ViewAnimations.show(pickerView);
        // Clearing the listener stops the end listener that hide() left on this animator from
        // fading the picker out when the slide-in ends.
        popupContainer.animate().setListener(null).setDuration(animDuration).setInterpolator(new DecelerateInterpolator()).
                translationY(0);

        if(listener != null) {
            // onShown fires as the slide-in starts, not when it ends.
            listener.onShown();
        }
    }

    public void hide() {
        hideAnimated(null);
    }

    /**
     * shown drops to false at once; the panel slides down, the whole picker fades for 200 ms, then
     * onHidden and endListener run. A call while already hidden does nothing.
     */
    public void hideAnimated(final Animator.AnimatorListener endListener) {
        if(!shown) return;
        shown = false;
        popupContainer.animate().setDuration(animDuration).setInterpolator(new AccelerateInterpolator()).
                translationY(popupHeight).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {

                ViewAnimations.fadeOut(pickerView, 200, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {

                        if(listener != null) {
                            listener.onHidden();
                        }

                        if(endListener != null) {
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
     * Every row uses the one layout that the binder supplies, read once at construction; with a
     * null binder the layout stays 0 and rows are left unbound.
     */
    public static class PickerAdapter<E> extends RecyclerView.Adapter<com.garralix.android.views.popup.ItemPickerPopup.PickerViewHolder> {
        List<E> items;
        LayoutInflater inflater;
        int layoutRes;
        ItemCallback binder;

        public PickerAdapter(List<E> items, LayoutInflater inflater, ItemCallback<E> binder) {
            this.items = items;
            this.inflater = inflater;
            this.binder = binder;
            if (binder != null) {
                this.layoutRes = binder.getLayoutRes();
            }
        }

        @Override
        public com.garralix.android.views.popup.ItemPickerPopup.PickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new com.garralix.android.views.popup.ItemPickerPopup.PickerViewHolder(inflater.inflate(layoutRes, parent, false));
        }

        @Override
        public void onBindViewHolder(com.garralix.android.views.popup.ItemPickerPopup.PickerViewHolder holder, int position) {
            if (binder != null) {
                // The click handler is reattached on each bind, capturing the item and the
                // position current at that bind.
                final E item = items.get(position);
                binder.onBindItem(holder, item, position);
                holder.itemView.setOnClickListener((view) -> {
                    onItemTapped(holder, item, position, view);
                });
            }
        }

        private void onItemTapped(com.garralix.android.views.popup.ItemPickerPopup.PickerViewHolder holder, Object item, int position, View view) {
            binder.onItemClick(holder, item, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Caches child lookups per row, so repeated binds skip findViewById.
     */
    public static class PickerViewHolder extends RecyclerView.ViewHolder {

        HashMap<Integer, View> views = new HashMap<>();

        public PickerViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The first call for an id searches the row and stores the result; later calls return the
         * stored view. A null result is stored too, but reads back as null and is searched again.
         */
        public View findView(int resId) {

            View view = views.get(resId);
            if (view == null) {
                view = itemView.findViewById(resId);
                views.put(resId, view);
            }
            return view;
        }
    }

    public interface PickerListener {

        void onShown();
        void onHidden();
    }

    /**
     * Defaults: 300 ms animation, 0.8 dim value, one column, no fixed height, layout 0 (the
     * built-in layouts), and title colour 0 (the layout's colour).
     */
    public static class PickerBuilder<E> {

        Context context;
        PickerListener listener;
        ItemCallback<E> itemCallback;
        RecyclerView.Adapter adapter;
        List<E> items;
        View headerView;
        String title;
        int animDuration;
        boolean cancelable = false;
        float dimAlpha = 0.8f;
        int fixedHeight = 0;
        int layoutRes;
        ViewGroup container;
        int backgroundColor;
        int titleColor;
        int columnCount = 1;

        public PickerBuilder(Context context, ViewGroup container) {
            this.context = context;
            this.animDuration = 300;
            this.container = container;
        }

        public PickerBuilder<E> setBackgroundColor(final int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * Any non-zero value switches to the fixed layout and disables scaling; the number itself
         * is never read as a size.
         */
        public PickerBuilder<E> setFixedHeight(final int fixedHeight) {
            this.fixedHeight = fixedHeight;
            return this;
        }

        public PickerBuilder<E> setAnimDuration(int animDuration) {
            this.animDuration = animDuration;
            return this;
        }

        public PickerBuilder<E> setItems(List<E> items) {
            this.items = items;
            return this;
        }

        public PickerBuilder<E> setItemCallback(ItemCallback<E> callback) {
            this.itemCallback = callback;
            return this;
        }

        public PickerBuilder<E> setTitle(String title) {
            this.title = title;
            return this;
        }

        public PickerBuilder<E> setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        /**
         * Columns of the built-in item list; 1 (the default) is a plain vertical list.
         */
        public PickerBuilder<E> setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        public PickerBuilder<E> setListener(PickerListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 0 keeps the built-in layouts; any other id replaces them, and it must contain the view
         * ids the constructor looks up.
         */
        public PickerBuilder<E> setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * Building adds the picker view to the container straight away, so each call attaches
         * another picker.
         */
        public ItemPickerPopup<E> build() {
            return new ItemPickerPopup<E>(this);
        }
    }

    /**
     * getLayoutRes is read once when the built-in adapter is created; onBindItem runs on each bind
     * and onItemClick on each row tap.
     */
    public interface ItemCallback<E> {

        int getLayoutRes();

        void onBindItem(com.garralix.android.views.popup.ItemPickerPopup.PickerViewHolder holder, E item, int position);

        void onItemClick(com.garralix.android.views.popup.ItemPickerPopup.PickerViewHolder holder, E item, int position);
    }

    /**
     * Source of a picker's items. Only held in a field (EditorFragment); no member is called.
     */
    public interface DataSource<E> {
    }
}
