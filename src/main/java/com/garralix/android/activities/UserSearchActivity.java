/*
 * Lets the user search for and pick another user, returning the picked user's id to the fragment
 * that started it. Typing is debounced through a Timer before the query reaches
 * MutualFollowerSearchAdapter, while a submit applies the query at once. Tapping a row ends the
 * activity with RESULT_OK.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garralix.android.R;
import com.garralix.android.views.lists.BaseRecyclerAdapter;
import com.garralix.android.views.lists.MutualFollowerSearchAdapter;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UserSearchActivity extends BaseActivity {

    private SearchView searchView;
    private MutualFollowerSearchAdapter searchResultsAdapter;
    private RecyclerView recyclerView;
    private Timer searchTimer;

    /**
     * Started from the fragment, so the result is delivered to that fragment's onActivityResult
     * with the given request code.
     */
    public static void openForResult(Fragment fragment, int reqestCode) {
        Intent intent = new Intent(fragment.getContext(), UserSearchActivity.class);
        fragment.startActivityForResult(intent, reqestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, true);

        searchView = findViewById(R.id.search_view);
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchResultsAdapter.setQuery(searchView.getQuery().toString());

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each change cancels the pending timer and schedules a new one 300 ms out, so
                // only the last text in a burst is searched. For example, typing "a" then "ab"
                // within 300 ms sends a single setQuery("ab").
                if (searchTimer != null) {
                    searchTimer.cancel();
                }

                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread, so the adapter update is moved
                        // to the UI thread, and the text is read at that moment.
                        runOnUiThread(() -> searchResultsAdapter.setQuery(searchView.getQuery().toString()));
                    }
                }, 300);

                return true;
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        searchResultsAdapter = new MutualFollowerSearchAdapter(recyclerView);
        searchResultsAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {

                Intent intent = new Intent();
                // optLong returns 0 when the item has no id.
                intent.putExtra("UserSearchActivity.USER_ID", item.optLong("id"));
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Cancels any pending debounced search so it does not run after the screen is paused.
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        super.onPause();
    }
}
