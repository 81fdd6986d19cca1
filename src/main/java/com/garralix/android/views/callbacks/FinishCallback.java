package com.garralix.android.views.callbacks;

/**
 * Receives the result of an operation once it has finished.
 */
public interface FinishCallback<T> {
	void onFinish(T result);
}
