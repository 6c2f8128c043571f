package com.midavel.android.navigation;

/**
 * A modal layer opened over the pages, or the last one closed.
 */
public class OnModalLayerEvent {
	/**
	 * False only when the last modal layer closes, not each one.
	 */
	public final boolean opened;

	public OnModalLayerEvent(boolean opened) {
		this.opened = opened;
	}
}
