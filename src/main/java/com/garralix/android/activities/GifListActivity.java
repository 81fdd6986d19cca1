/*
 * Lets a fragment pick a GIF. start opens this screen for a result, and onCreate lays out a
 * toolbar above a grid of GIFs. Tapping a grid item sends that item's JSON back to the caller and
 * closes the screen.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.lists.GifGridAdapter;

import org.json.JSONObject;

public class GifListActivity extends BaseActivity {
	Toolbar toolbar;
	RecyclerView recyclerView;
	GifGridAdapter gifAdapter;

	public static void start(Fragment fragment) {
		Intent intent = new Intent(fragment.getContext(), GifListActivity.class);
		// The caller's onActivityResult must check request code 1035 to recognize this result.
		fragment.startActivityForResult(intent, 1035);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gif_list);
		int toolbarHeight = ViewUtils.getActionBarHeight(this);
		toolbar = findViewById(R.id.toolbar);
		ViewCompat.setElevation(toolbar, 0f);
		setupToolbar(toolbar, R.string.add_gif, true);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		// Top padding equal to the action bar height keeps the first row below the toolbar at
		// rest. Turning clip-to-padding off lets rows still scroll through that padded strip.
		recyclerView.setClipToPadding(false);
		recyclerView.setPadding(0, toolbarHeight, 0, 0);
		ViewUtils.attachScrollTranslation(recyclerView, toolbar);
		gifAdapter = new GifGridAdapter(recyclerView);
		gifAdapter.setOnItemClickListener((json, position, holder) -> GifListActivity.this.onGifSelected(json, position, holder));
	}

	private void onGifSelected(JSONObject json, int position, RecyclerView.ViewHolder holder) {
		Intent intent = new Intent();
		// The JSON travels as a string under "media" because an Intent extra cannot hold a
		// JSONObject directly.
		intent.putExtra("media", json.toString());
		setResult(RESULT_OK, intent);
		finish();
	}

}
