package com.midavel.android.app.tabs;

/**
 * What a page shows in its header.
 */
public class PageModel {
	/**
	 * The header's title icon: an image URL, or a letter avatar made from the text on a
	 * background colour.
	 */
	public static class PageTitleParams {
		public String text = "";
		public String imageUrl = "";
		public String imageColor = "";
		public boolean useLetterImage = false;
	}
}
