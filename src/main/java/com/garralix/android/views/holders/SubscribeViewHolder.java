/*
 * Shows a single row with a title and a switch that subscribes the user to a forum or a forum
 * thread, sending each change to the server on the application's thread pool. The holder keeps its
 * own subscribed flag as the last known state, so only real changes reach the network, and bind
 * syncs the switch from an item's "subscribed" field. SubscribeRowAdder builds one such row once a
 * load reports that the user is subscribed. It adds the row to a container above a RecyclerView
 * and can push the list's content down by the row's height.
 */
package com.garralix.android.views.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.http.api.Api;
import com.garralix.android.views.lists.BaseRecyclerAdapter;

import org.json.JSONObject;

public class SubscribeViewHolder extends BaseItemViewHolder {
    /**
     * Last state seen by the switch listener; each new checked value is compared against it to
     * decide whether a request is needed.
     */
    boolean subscribed;
    TextView titleView;
    SwitchCompat subscribeSwitch;
    long entityId;
    String type;

    public SubscribeViewHolder(@NonNull View itemView, long entityId, String type, boolean subscribed, String title) {
        super(itemView);

        titleView = itemView.findViewById(R.id.subscribe_text_view);
        titleView.setText(title);

        this.entityId = entityId;
        this.type = type;

        subscribeSwitch = itemView.findViewById(R.id.switch_compat);
        this.subscribed = subscribed;
        // Set before the change listener is attached, so restoring the initial state sends no
        // request.
        subscribeSwitch.setChecked(subscribed);

        subscribeSwitch.setOnCheckedChangeListener((view, isChecked) -> onSubscribeChanged(type, entityId, view, isChecked));
        itemView.setOnClickListener(this::onRowClick);
    }

    private void onSubscribeChanged(String type, long entityId, CompoundButton buttonView, boolean isChecked) {
        // A change is sent only when it differs from the stored state; the stored state is updated
        // either way.
        if (isChecked != subscribed) {
            // Execute as Network Task
            CraftApplication.threadPool.submit(() -> {
                sendSubscription(type, entityId, isChecked);
            });

        }

        subscribed = isChecked;
    }

    private static void sendSubscription(String type, long entityId, boolean isChecked) {
        // Type "forum_thread" goes to the thread endpoint keyed by threadId; any other type, null
        // included, goes to the forum endpoint keyed by forumId.
        boolean isThread = "forum_thread".equals(type);
        if (isThread) {
            Api.getUncached("/api/secure/forum/thread/subscribe.json", "threadId", entityId, "subscribed", isChecked).execute();
        }
        else {
            Api.getUncached("/api/secure/forum/subscribe.json", "forumId", entityId, "subscribed", isChecked).execute();
        }
    }

    private void onRowClick(View view) {
        // Tapping anywhere on the row flips the switch, which runs the same change listener as
        // touching the switch itself.
        subscribeSwitch.toggle();
    }

    public static SubscribeViewHolder create(ViewGroup parent, long entityId, String type, boolean subscribed, String title) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_subscribe_row, parent, false);
        return new SubscribeViewHolder(itemView, entityId, type, subscribed, title);
    }

    @Override
    public void bind(JSONObject item, int position, final BaseRecyclerAdapter.OnItemClickListener itemClickListener) {
        boolean subscribedValue = item.optBoolean("subscribed");

        // setChecked fires the change listener. A differing server value therefore also updates
        // the stored flag and submits a request through onSubscribeChanged.
        if (subscribedValue != subscribed) {
            subscribeSwitch.setChecked(subscribedValue);
        }
    }

    public static class SubscribeRowAdder implements SubscribeResultListener {
        long entityId;
        String type;
        SubscribeViewHolder row;
        ViewGroup container;
        RecyclerView recyclerView;
        String title;

        public SubscribeRowAdder(ViewGroup rowContainer, RecyclerView recyclerView, long entityId, String type, String title) {
            this.entityId = entityId;
            this.type = type;
            this.container = rowContainer;
            this.recyclerView = recyclerView;
            this.title = title;
        }

        @Override
        public void onLoaded(boolean isSubscribed, JSONObject result, boolean paddingEnabled) {
            // Only a subscribed result creates a row, and only once per adder; later calls return
            // early, so the isSubscribed passed to create below is always true.
            if (!isSubscribed || row != null) {

                return;
            }

            row = SubscribeViewHolder.create(container, entityId, type, isSubscribed, title);

            View bottomDivider = row.itemView.findViewById(R.id.bottom_divider_view);
            bottomDivider.setVisibility(View.VISIBLE);

            container.addView(row.itemView);
            container.setVisibility(View.VISIBLE);

            // Add justified padding
            int subRowHeight = ResourceUtils.getDimensionPixelSize(R.dimen.subscribe_row_height);
            int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.spacing_inset);

            // Top padding is replaced, not added to, with row height plus inset. For example, a
            // 48px row and a 16px inset would give 64px. With clipToPadding off, items still draw
            // inside that padded strip as the list scrolls.
            if (paddingEnabled) {
                recyclerView.setClipToPadding(false);
                recyclerView.setPadding(recyclerView.getPaddingLeft(),
                        subRowHeight + spacing,
                        recyclerView.getPaddingRight(),
                        recyclerView.getPaddingBottom());

            }
        }
    }

    /**
     * Receives the outcome of a subscription load; SubscribeRowAdder reads the first argument as
     * whether the user is subscribed.
     */
    public interface SubscribeResultListener {
        void onLoaded(boolean b, JSONObject result, boolean paddingEnabled);
    }
}
