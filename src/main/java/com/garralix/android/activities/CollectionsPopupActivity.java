/*
 * Hosts a CollectionPicker for choosing a collection folder, optionally for a given item, and
 * reports the choice back to the caller. The starters put the item, a source string and, for the
 * fragment starters, a folder type into the intent, and all of them use request code 1036.
 * onCreate builds the picker and, once the layout is drawn, opens it in one of three ways. The
 * picker then reports through onItemChanged, which remembers the folder and position, and
 * onSelected, which packs them with the item into the result and closes the screen.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garralix.android.R;
import com.garralix.android.util.CraftDataStore;
import com.garralix.android.views.actions.CollectionPicker;

import org.json.JSONObject;

public class CollectionsPopupActivity extends BaseActivity implements CollectionPicker.CollectionPickerListener {
    private CollectionPicker popupView;
    private View mainLayout;

    private JSONObject collection;
    private String from;
    private int folderType;

    /**
     * Last folder and position reported by onItemChanged; they stay null and 0 if it never fires,
     * and onSelected then sends position 0 without a collection.
     */
    JSONObject selectedFolder;
    int position;

    /**
     * start passes folder type 4 and startSecondary passes 2; startFromActivity sets none, so
     * onCreate falls back to 2.
     */
    public static void start(Fragment fragment, JSONObject craft, String from) {
        CollectionsPopupActivity.startWithFolderType(fragment, craft, from, 4);
    }

    public static void startSecondary(Fragment fragment, JSONObject craft, String from) {
        startWithFolderType(fragment, craft, from, 2);
    }

    public static void startWithFolderType(Fragment fragment, JSONObject craft, String from, int folderType) {
        Intent intent = new Intent(fragment.getContext(), CollectionsPopupActivity.class);
        CraftDataStore.putItemInIntent(intent, craft);
        intent.putExtra("from", from);
        intent.putExtra("folderType", folderType);
        fragment.startActivityForResult(intent, 1036);
    }

    public static void startFromActivity(Activity act, JSONObject craft, String from) {
        Intent intent = new Intent(act, CollectionsPopupActivity.class);
        CraftDataStore.putItemInIntent(intent, craft);
        intent.putExtra("from", from);
        act.startActivityForResult(intent, 1036);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collections_popup);

        mainLayout = findViewById(R.id.main_layout);
        // Despite the field name, this holds the item read with getItemFromIntent, and it is null
        // when the intent and saved state have none.
        collection = CraftDataStore.getItemFromIntent(getIntent(), savedInstanceState);

        // getStringExtra yields null when the extra is absent; the empty string is used only when
        // there is no intent.
        from = (getIntent() != null ? getIntent().getStringExtra("from") : "");

        folderType = (getIntent() != null ? getIntent().getIntExtra("folderType", 2) : 2);

        popupView = new CollectionPicker(this, mainLayout, this, false, folderType);

        // launch it after it's fully rendered
        mainLayout.post(() -> {
            showCollections();
        });
    }

    private void showCollections() {
        if (collection != null) {
            // we have a craft to work with.
            popupView.showFromSource(collection, from);
        } else if (isTablet()) {
            // we're on a tablet, show it right away
            popupView.showForType(folderType);
        } else {
            // wait for the keyboard to open and then launch it
            requestKeyboardState(popupView.getNewNameEdit(), true, (keyboardIsOpened) -> {
                // On phones the picker stays closed if the keyboard callback reports that the
                // keyboard did not open.
                if (keyboardIsOpened) {
                    popupView.showForType(folderType);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible picker, so a second press is needed to leave the screen.
        if (popupView.isVisible()) {
            // if the collections popup view is open, close that first
            popupView.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemChanged(JSONObject csItem, JSONObject collection, int position) {
        this.selectedFolder = collection;
        this.position = position;
    }

    @Override
    public void onSelected(JSONObject csItem) {
        // A null item finishes without setting a result, so the caller gets the default cancelled
        // result.
        if (csItem!= null) {
            Intent respIntent = new Intent();

            if (selectedFolder != null) {
                CraftDataStore.putCollectionInIntent(respIntent, selectedFolder);
            }
            if (csItem != null) {
                CraftDataStore.putItemInIntent(respIntent, csItem);
            }

            respIntent.putExtra("position", position);

            setResult(RESULT_OK, respIntent);
        }

        finish();
    }
}
