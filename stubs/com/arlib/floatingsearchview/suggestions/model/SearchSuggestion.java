// Stand-in for the FloatingSearchView fork's suggestion model: an entry of the suggestion list.
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcelable;

public interface SearchSuggestion extends Parcelable {

    /** The text shown for this suggestion. */
    String getBody();
}
