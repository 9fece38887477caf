package com.sec.android.mmapp.widget;

public interface OnMusicFragmentInterface {

	/**
	 * Callback invoked when the window focus of the fragment changes.
	 */
	public void onFragmentWindowFocusChanged(boolean hasWindowFocus);

	public void invalidateAllViews();
}
