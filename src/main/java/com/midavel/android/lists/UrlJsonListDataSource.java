package com.midavel.android.lists;

import com.midavel.android.cache.CacheManager;

import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * A list's data: the data in its settings when they hold it, or else the answer of its URL. An
 * answer is kept in the memory and disk cache. The cached copy comes first; with cache set (the
 * list's first opening in this run) the URL is read again after it, and without cache only when
 * there is no copy.
 */
public class UrlJsonListDataSource {
	private final JsonListSettings settings;
	private final JsonListDataParser parser = new JsonListDataParser();

	public UrlJsonListDataSource(JsonListSettings settings) {
		this.settings = settings;
	}

	/**
	 * Runs on the io scheduler, and the reads happen at subscription, once for each subscriber.
	 */
	public Observable<ListData> retrieve(String url, boolean cache) {
		return Observable.<ListData>create(subscriber -> {
			// Data in the settings wins: no cache or network is touched.
			if (settings.json.has("data")) {
				subscriber.onNext(parser.parseListData(settings.json, settings));
				subscriber.onCompleted();
				return;
			}
			JSONObject cached = CacheManager.getMemDiskStorage().get(url, JSONObject.class);
			if (cached != null) {
				subscriber.onNext(parser.parseListData(cached, settings));
			}
			// With cache set and a cached copy, subscribers get two lists, the cached one and then
			// the fresh one.
			if (cached == null || cache) {
				JSONObject fresh = CacheManager.getHttpStorage().get(url, JSONObject.class);
				if (fresh != null) {
					// Stored before it is sent on, so the next opening finds it.
					CacheManager.getMemDiskStorage().put(url, fresh);
					subscriber.onNext(parser.parseListData(fresh, settings));
				} else if (cached == null) {
					subscriber.onError(new IllegalStateException("no list data at " + url));
					return;
				}
			}
			subscriber.onCompleted();
		}).subscribeOn(Schedulers.io());
	}
}
