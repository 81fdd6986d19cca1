/*
 * Lists entries from TopQueryAdapter in a pull-to-refresh RecyclerView under a toolbar with fixed
 * debug text; tapping an entry shares its description text.
 */
package com.garralix.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garralix.android.R;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.views.lists.TopQueryAdapter;

import org.json.JSONObject;

public class DebugApiCallsActivity extends BaseActivity {




	protected Toolbar toolbar;
	protected SwipeRefreshLayout swipeRefreshLayout;
	protected TopQueryAdapter listController;

	protected RecyclerView recyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_list);
		((TextView)findViewById(R.id.toolbar_text_view)).setText("IsDebug: false");
		swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		recyclerView = findViewById(R.id.recycler_view);
		toolbar = findViewById(R.id.toolbar);
		setupToolbar(toolbar, true);
		// The adapter is given both the list and the refresh layout, so it drives the rows and the
		// pull-to-refresh gesture together.
		listController = new TopQueryAdapter(recyclerView, swipeRefreshLayout);
		listController.setOnItemClickListener(this::showDescription);

	}

	/**
	 * Shares the entry's "description" value with an empty title; optString gives an empty string
	 * when the key is absent.
	 */
	private void showDescription(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
		IntentLauncher.shareText(getSelf(), "", item.optString("description"));
	}
}
