package com.midavel.tools.activity;

import android.net.Uri;

import rx.subjects.PublishSubject;

/**
 * Hands the results of activities started for a result (file choosers, media capture) to
 * whoever waits for them.
 */
public class ResultActivityHelper {
	private static final ResultActivityHelper INSTANCE = new ResultActivityHelper();

	/**
	 * Carries several URIs at once; the other subjects carry one URI each.
	 */
	private final PublishSubject<Uri[]> onLollipopFileChooserResult = PublishSubject.create();
	private final PublishSubject<Uri> onFileChooserResult = PublishSubject.create();
	private final PublishSubject<Uri> onMediaCaptureResult = PublishSubject.create();

	public static ResultActivityHelper getInstance() {
		return INSTANCE;
	}

	public PublishSubject<Uri[]> getOnLollipopFileChooserResult() {
		return onLollipopFileChooserResult;
	}

	public PublishSubject<Uri> getOnFileChooserResult() {
		return onFileChooserResult;
	}

	public PublishSubject<Uri> onMediaCaptureResult() {
		return onMediaCaptureResult;
	}
}
