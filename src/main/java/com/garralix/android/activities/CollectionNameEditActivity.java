/*
 * Lets the user rename a collection folder and returns the new name to the caller. onCreate reads
 * the collection from the intent or saved state, takes its id as the folder id and prefills the
 * text field; without a collection the screen closes. Tapping OK with a non-empty name calls
 * saveName, which shows a loading overlay and, from the shared single executor, enqueues an update
 * request carrying folderId and name. A successful response finishes with RESULT_OK and the name
 * under the "name" extra, while Cancel finishes with RESULT_CANCELED.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.http.api.Api;
import com.garralix.android.http.api.ApiRequest;
import com.garralix.android.http.api.ApiResponse;
import com.garralix.android.http.api.HttpCallback;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.util.DialogUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.LoadingOverlay;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

public class CollectionNameEditActivity extends BaseActivity {
    private Long folderId;
    private JSONObject collection;
    private LoadingOverlay loadingIndicator;
    private TextInputEditText nameInput;

    /**
     * responseTag becomes the request code, so the calling fragment matches the result by the
     * value it passed in.
     */
    public static void start(Fragment fragment, int responseTag, JSONObject target) {
        Intent intent = new Intent(fragment.getContext(), CollectionNameEditActivity.class);
        CraftDataStore.putCollectionInIntent(intent, target);
        fragment.startActivityForResult(intent, responseTag);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null collection or folder id throws inside the try; the exception is logged and super
        // still runs.
        try {
            outState.putString("collection", collection.toString());
            outState.putLong("collectionId", folderId);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collection_name_edit);
        setupToolbar((Toolbar) findViewById(R.id.toolbar), false);

        loadingIndicator = new LoadingOverlay(this);

        nameInput = (TextInputEditText)findViewById(R.id.edit_text_name);
        collection = CraftDataStore.getCollectionFromIntent(getIntent(), savedInstanceState);

        if (collection != null) {
            // optLong gives 0 when the JSON has no id, and that 0 is what the update request would
            // then send.
            folderId = collection.optLong("id");

            String name = collection.optString("name");
            if (name != null && name.length() > 0) {
                nameInput.setText(name);
                // Places the cursor after the existing text so typing appends to it.
                nameInput.setSelection(nameInput.getText().length());
                nameInput.requestFocus();
            }
        } else {
            // finish does not end onCreate, so the button listeners below are still registered.
            finish();
        }

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is ignored; a name made of spaces still goes to saveName.
                if (!TextUtils.isEmpty(nameInput.getText())) {
                    saveName(nameInput.getText().toString());
                }
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void saveName(final String name) {
        loadingIndicator.show();

        CraftApplication.singleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The same string that is sent here, not anything from the server reply, is put
                // into the result intent.
                Api.getUncached("/api/secure/collection/folder/update.json", "folderId", folderId, "name", name).enqueue(new HttpCallback() {
                    @Override
                    public void onResponse(ApiResponse resp) {
                        Intent respIntent = new Intent();
                        respIntent.putExtra("name", name);
                        setResult(RESULT_OK, respIntent);
                        finish();
                    }

                    @Override
                    public void onComplete(ApiResponse resp) {
                        // An error in the response is shown as a request-error dialog over this
                        // screen.
                        if (resp.getError() != null)
                            DialogUtils.showRequestError(CollectionNameEditActivity.this, resp.getError());
                    }

                    @Override
                    public void onRequest(ApiRequest req) {
                        // The overlay shown at the start of saveName is dismissed in this
                        // callback.
                        loadingIndicator.dismiss();
                    }
                });
            }
        });
    }
}
