/*
 * Lets a component return to its starting state through one reset call.
 */
package com.garralix.android.views;

public interface Resettable {
	void reset();
}
