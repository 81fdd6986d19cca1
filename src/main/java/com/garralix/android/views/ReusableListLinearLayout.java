/*
 * A LinearLayout that fills rows by position and layout type. It keeps the child already at a
 * position when its type matches; otherwise the old view goes to a per-type pool and a pooled or
 * newly inflated view takes its place. obtainViewAt inflates and adds synchronously. bindItem
 * inflates asynchronously, then puts each holder either in pendingItems, where flushOne releases
 * one per call, or straight into pendingViews. A background PreloadThread polls pendingViews every
 * 100 ms and posts each batch to the main thread, where the holders are attached without
 * individual relayouts and the flush listener gets the count. Surplus rows are hidden with
 * hideFrom rather than removed.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garralix.android.common.AsyncLayoutInflater;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.MainThreadExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Simple linear layout with ability to reuse same content based on type of the item.
 * It stores it's children as handles and applies them on request, and subviews hide or reattach.
 */
public class ReusableListLinearLayout extends LinearLayout {

    /**
     * Pool keyed by each holder's index field, which the code compares with the requested layout
     * type; LinkedHashSet hands out the oldest entry first and ignores a holder added twice.
     */
    HashMap<Integer, LinkedHashSet<ListItemHolder>> recycledViews = new HashMap<>();
    /**
     * Holders waiting for PreloadThread; the thread replaces the list rather than clearing it.
     */
    ArrayList<ListItemHolder> pendingViews = new ArrayList<>();

    /**
     * Shared by every addViewInLayout call: full width, height wrapping the content.
     */
    LayoutParams defaultParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Delayed holders from bindItem; flushOne releases them one at a time and clearPending drops
     * them.
     */
    private LinkedList<ListItemHolder> pendingItems = new LinkedList<>();
    private OnFlushListener flushListener;
    PreloadThread preloadThread;
    /**
     * Counts holders attached so far in the running batch and is reset to 0 when the batch ends,
     * so it is non-zero only during a batch, for example inside onBind.
     */
    int pendingAddCount;


    public ReusableListLinearLayout(Context context) {
        super(context);
    }

    public ReusableListLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReusableListLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReusableListLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void addItem(int index, AsyncLayoutInflater inflater, int type, ItemBinder listener) {
        addItemWithFlag(index, inflater, type, listener, false);
    }

    public void reattachItem(ListItemHolder holder) {
        attachItem(holder, true);
    }

    /**
     * Counts holders not yet taken by the thread plus those attached in the current batch;
     * pendingItems and inflations still in flight are not included.
     */
    public int getPendingCount() {
        return pendingViews.size() + pendingAddCount;
    }

    /**
     * A holder is added to the layout only while enabled is set, that is on its first attach or
     * when bindItem takes it from the pool. Later attaches only make it visible and rebind.
     */
    public void attachItem(ListItemHolder holder, boolean immediate) {
        // Visibility is restored first because hideFrom may have hidden this view.
        holder.rootView.setVisibility(VISIBLE);

        if (holder.enabled) {
            int maxIndex = getChildCount();
            // The holder's type field is used as the insertion position only for reusable holders
            // and only inside the current child count; otherwise the view is appended. Example:
            // with 3 children, type 1 inserts at 1 and type 5 appends.
            if (holder.reusable && holder.type < maxIndex) {
                // addView requests layout at once; addViewInLayout gets enabled, which is true
                // here, as preventRequestLayout, so the batch runner's single requestLayout covers
                // the whole batch.
                if (immediate) {
                    addView(holder.rootView, holder.type);
                }
                else {
                    addViewInLayout(holder.rootView, holder.type, defaultParams, holder.enabled);
                }
            }
            else {
                if (immediate) {
                    addView(holder.rootView);
                }
                else {
                    addViewInLayout(holder.rootView, maxIndex, defaultParams, holder.enabled);
                }
            }
            holder.enabled = false;
        }

        // Cleared after the first attach, so a positioned insert happens only once per holder.
        if (holder.reusable) {
            holder.reusable = false;
        }

        // The binder is used once and cleared, so a later attach rebinds only if a new listener is
        // set first, as bindItem does.
        if (holder.listener != null) {
            holder.listener.onBind(holder, holder.rootView, holder.index);
            holder.listener = null;
        }
    }

    public void queueItem(ListItemHolder holder) {
        try {
            pendingViews.add(holder);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // Starts a poller if none is running. It ends itself after a few idle seconds and clears
        // the field, under the same lock, only while nothing is queued.
        synchronized (this) {
            if (preloadThread == null) {
                preloadThread = new PreloadThread();
                preloadThread.start();
            }
        }
    }

    public void addItemWithFlag(int index, AsyncLayoutInflater inflater, int type, ItemBinder listener, boolean noRecycling) {
        bindItem(index, inflater, type, listener, noRecycling, false);
    }

    public void bindItem(int index, AsyncLayoutInflater inflater, int type, ItemBinder listener, boolean noRecycling, boolean delayed) {
        // Looks up the view currently at this position; a position past the end counts as empty.
        View currentView = index < getChildCount() ? getChildAt(index) : null;
        if (currentView == null || noRecycling) {
            ListItemHolder holder = pollRecycled(type);
            if (holder == null) {
                // The holder only appears when inflation finishes; index, type, listener and the
                // flags are captured for the callback.
                inflater.inflate(type, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
                    @Override
                    public void onInflateFinished(View view, int resid, ViewGroup parent) {

                        // Skips the result if the view has no context by the time inflation
                        // finishes.
                        if (getContext() == null) return;

                        final ListItemHolder holder = new ListItemHolder(view, type, noRecycling, index, listener);
                        // Set so that the first attachItem adds the view to the layout.
                        holder.enabled = true;
                        view.setTag(holder);

                        // Delayed holders wait for flushOne; others go straight to the preload
                        // queue.
                        if (delayed) {
                            pendingItems.add(holder);
                        }
                        else {
                            queueItem(holder);
                        }
                    }
                });
            }
            else {
                holder.listener = listener;
                // A pooled holder was removed from the layout, so it is added again at index,
                // as a new one would be.
                holder.enabled = true;
                holder.reusable = noRecycling;
                holder.type = index;
                // A pooled holder is attached at once with addView, not through the preload
                // thread.
                reattachItem(holder);
            }
        }
        else {
            // The tag holds the holder set when the view was inflated.
            ListItemHolder holder = (ListItemHolder) currentView.getTag();
            // Same type: the view stays in place and only gets rebound.
            if (holder.index == type) {
                holder.listener = listener;
                reattachItem(holder);
            }
            else {
                // Different type: the old view is removed and pooled under its own index field,
                // and the position is refilled with noRecycling true so the replacement is
                // inserted here, not appended.
                removeViewAt(index);
                recycleItem(holder.index, holder);
                addItemWithFlag(index, inflater, type, listener, true);
            }
        }
    }

    public ListItemHolder obtainView(int index, LayoutInflater inflater, int type) {
        return obtainViewAt(index, inflater, type, false);
    }


    /**
     * Synchronous counterpart of bindItem: returns the holder without a binder, so the caller
     * fills the view itself.
     */
    public ListItemHolder obtainViewAt(int index, LayoutInflater inflater, int type, boolean noRecycling) {
        View currentView = index < getChildCount() ? getChildAt(index) : null;
        if (currentView == null || noRecycling) {
            ListItemHolder holder = pollRecycled(type);
            if (holder == null) {
                View view = inflater.inflate(type, null);
                holder = new ListItemHolder(view, type, noRecycling, index, null);
                view.setTag(holder);
            }

            // Inserts at index only when noRecycling is set and the position exists; otherwise the
            // view is appended.
            if (noRecycling && index < getChildCount()) {
                addView(holder.rootView, index);
            }
            else {
                addView(holder.rootView);
            }
            holder.rootView.setVisibility(VISIBLE);
            return holder;
        }
        else {
            ListItemHolder holder = (ListItemHolder) currentView.getTag();
            if (holder.index == type) {
                holder.rootView.setVisibility(VISIBLE);
                return holder;
            }
            else {
                removeViewAt(index);
                recycleItem(holder.index, holder);
                // Recurses at most once: with noRecycling true the call takes the first branch.
                return obtainViewAt(index, inflater, type, true);
            }
        }
    }

    /**
     * Returns the oldest pooled holder for the type, or null; empty sets stay in the map.
     */
    private ListItemHolder pollRecycled(int type) {
        Set<ListItemHolder> typeViews = recycledViews.get(type);

        if (typeViews != null) {
            Iterator<ListItemHolder> iterator = typeViews.iterator();
            if (iterator.hasNext()) {
                ListItemHolder holder = iterator.next();
                iterator.remove();
                return holder;
            }
        }
        return null;
    }

    /**
     * Creates the per-type set on first use.
     */
    private void recycleItem(int type, ListItemHolder holder) {
        LinkedHashSet<ListItemHolder> typeViews = recycledViews.get(type);
        if (typeViews == null) {
            typeViews = new LinkedHashSet<>();
            recycledViews.put(type, typeViews);
        }
        typeViews.add(holder);
    }

    @Override
    public void removeAllViews() {
        // Clearing the pool drops pooled views instead of reusing them; pendingViews and
        // pendingItems are left as they are.
        recycledViews.clear();
        super.removeAllViews();
    }

    /**
     * Hidden children stay in the layout, so a later bind or obtain at the same position reuses
     * them and makes them visible again. Example: 10 children and minimum 6 hide children 6 to 9;
     * a minimum at or above the child count hides nothing.
     */
    public void hideFrom(int minimum) {
        int childCount = getChildCount();
        if (childCount > minimum) {
            for (int key = minimum; key < childCount; key++) {
                View view = getChildAt(key);
                view.setVisibility(GONE);
            }
        }
    }

    /**
     * Returns false once pendingItems is empty, so a caller can loop until false to release
     * everything.
     */
    public boolean flushOne() {
        if (pendingItems.size() > 0) {
            synchronized (pendingItems) {
                final ListItemHolder holder = pendingItems.poll();
                queueItem(holder);
                return true;
            }
        }
        return false;
    }

    public void clearPending() {
        synchronized (pendingItems) {
            pendingItems.clear();
        }
    }

    public void setOnFlushListener(OnFlushListener listener) {
        flushListener = listener;
    }

    public interface OnFlushListener {
        /**
         * Receives the number of holders in the batch just attached.
         */
        void onFlush(int count);
    }

    public interface ItemBinder {
        /**
         * The third argument is the holder's index field.
         */
        void onBind(ListItemHolder holder, View view, int type);
    }

    /**
     * Polls pendingViews, posts each non-empty batch to the main thread, and ends itself after
     * about 5 seconds with nothing to do.
     */
    public class PreloadThread extends Thread {
        @Override
        public void run() {
            try {
                int sleepCounter = 0;
                while (true) {
                    final int newViews = pendingViews.size();
                    if (newViews > 0) {
                        sleepCounter = 0;

                        // Swap out the pending list
                        final ArrayList<ListItemHolder> pending = pendingViews;
                        // Holders queued after the swap go into the new list and the next round;
                        // the posted runnable keeps the old one.
                        pendingViews = new ArrayList<>();
                        final long start = System.currentTimeMillis();
                        // Views must be attached on the main thread, so the batch is posted there.
                        MainThreadExecutor.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (ListItemHolder holder : pending) {
                                    pendingAddCount++;
                                    attachItem(holder, false);
                                }
                                long end = System.currentTimeMillis();
                                // Attaches in the loop used addViewInLayout without requesting
                                // layout, so one request covers the batch.
                                requestLayout();
                                pendingAddCount = 0;
                                if (flushListener != null) {
                                    flushListener.onFlush(newViews);
                                }
                            }
                        });
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Idle time builds up only across empty polls, since finding work resets it.
                    sleepCounter += 100;

                    // After 51 empty polls the counter reaches 5100 and passes the limit; the
                    // isEmpty check and queueItem's null check share the same lock.
                    if (sleepCounter > 5 * 1000) {
                        synchronized (ReusableListLinearLayout.this) {
                            if (pendingViews.isEmpty()) {
                                preloadThread = null;
                                break;
                            }
                        }
                    }
                }
            } finally {
                // Clears the field only if it still refers to this thread, so a thread that ends
                // with an exception does not leave a reference that keeps queueItem from starting
                // a new one.
                if (preloadThread == this) preloadThread = null;
            }
        }
    }
}
