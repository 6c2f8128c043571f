/*
 * Connects a JavaScript context's "PageManager" object to native navigation, so that script calls
 * open web pages, external URLs, components, widgets, lists and bundle-backed web components. New
 * content goes to the navigator that owns the page given to setPage, or to the "LEVEL_CURRENT"
 * navigator when none is found. initModule must run first so that the proxy sends calls here.
 * destroyModule drops the page, clears Rx subscriptions and nulls the context, so later calls
 * would fail on that null. Web components start blank, then download a cached bundle and point
 * their fragment at it, downloading again on reload or on a cache-refresh click.
 */
package com.midavel.android.jscore.modules;

import android.content.Intent;
import android.net.Uri;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.TabActivity;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.cache.CachableDownloader;
import com.midavel.android.cache.WebBundleCache;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsModule;
import com.midavel.android.jscore.IJsPageManagerProxy;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.lists.JsonListBuilder;
import com.midavel.android.navigation.ActionBar;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageFragmentView;
import com.midavel.android.web.BundleWebViewFragment;
import com.midavel.android.web.WebViewClient;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Some;
import com.googlecode.totallylazy.predicates.Not;
import com.jsoniter.JsonIterator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PageManagerModule implements IJsPageManagerProxy.Listener, IJsModule {
	private JsBaseContext jsBaseContext;
	/**
	 * Owning page, empty until setPage; it decides the navigator, the navigator level and the
	 * layer that new pages attach to or replace.
	 */
	private Option<Page> stackComponentPage = Some.none();
	/**
	 * Collects search-bar and web-component subscriptions so that destroyModule can end them all
	 * together.
	 */
	private CompositeSubscription subscriptions = new CompositeSubscription();

	public PageManagerModule(JsBaseContext context) {
		jsBaseContext = context;
	}

	public void setPage(Page page) {
		stackComponentPage = Some.some(page);
	}

	@Override
	public void initModule(JsBaseContext context) {
		IJsPageManagerProxy pageManager = App.jsEngineFactory.createPageManagerProxy(context);
		// With this module as listener, script calls on the registered "PageManager" property
		// arrive at the Listener methods below.
		pageManager.setListener(this);
		context.addProperty("PageManager", null, pageManager);
	}

	@Override
	public void destroyModule() {
		stackComponentPage = Some.none();
		if (!subscriptions.isUnsubscribed()) {
			// In RxJava 1, clear unsubscribes the members but leaves the composite usable.
			subscriptions.clear();
		}
		jsBaseContext = null;
	}

	@Override
	public void openPage(JSONObject obj) {
		AppActivity context = jsBaseContext.getContext();
		PageModel model = new PageModel(obj);
		UrlRecognizer url = UrlRecognizer.get(model.url);

		// An invalid URL opens nothing, but the search bar is still closed below.
		if (url.isValid()) {
			// A URL that is neither a mobile-app URL nor whitelisted opens in another app through
			// ACTION_VIEW, using the raw model URL. The else-if is the exact complement, so every
			// valid URL takes one branch.
			if (!url.isValidMobileAppUrl() && !UrlRecognizer.isUrlWhiteListed(url.getFinalUrl())) {
				Uri uri = Uri.parse(model.url);
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} else if (url.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(url.getFinalUrl())) {
				Navigator navigator = context.getNavigatorStack()
					.findNavigator(stackComponentPage.getOrNull())
					.getOrElse(context.getNavigator("LEVEL_CURRENT"));

				WebViewFragment fragment = new WebViewFragment();

				fragment.setInitialUrl(url.getFinalUrl());
				fragment.setPageId(model.page_id);

				WebViewPage webPage = new WebViewPage(context, fragment, navigator.getLevel());

				JsonPageSettings.apply(webPage, model);

				// closeModal removes the top layer only when it is not primary, and clears that
				// navigator's key interceptors first.
				if (model.closeModal && !navigator.topLayer().isPrimary()) {
					navigator.getKeyEventInterceptors().clear();
					navigator.removeCurrentLayer();
				}

				// The filters here and in addPage are complementary: a discardable owning page has
				// its layer removed on the UI thread, and any other owning page passes its layer
				// to addPage.
				Fn.ifSome(
					stackComponentPage
						.filter(Page::discardOnOpeningNewPage)
						.flatMap(Page::layer),
					layer -> context.runOnUiThread(() -> navigator.removeLayer(layer))
				);

				navigator.addPage(
					webPage,
					stackComponentPage
						.filter(Not.not(Page::discardOnOpeningNewPage))
						.flatMap(Page::layer),
					true
				);
			}
		}

		closeSearchBar();
	}

	@Override
	public void openComponent(String name, JSONObject properties) {
		AppActivity context = jsBaseContext.getContext();

		// Null properties give a default model; the name always comes from the argument.
		ComponentModel componentModel = properties != null ? JsonIterator.deserialize(properties.toString(), ComponentModel.class) : new ComponentModel();
		componentModel.name = name;

		String level = stackComponentPage.map(Page::getNavigatorLevel).getOrElse("LEVEL_CURRENT");
		String error = ((App)context.getApplicationContext()).getJsComponentManager().includeComponent(context, componentModel, level);

		// includeComponent reports failure as a non-empty string; the search bar closes only on
		// success.
		if (!error.isEmpty()) {
			jsBaseContext.printToConsole(error, ConsoleLevel.error);
		} else {
			closeSearchBar();
		}
	}

	@Override
	public void openWidget(String widgetName, Map properties, IJsFunction success, IJsFunction error) {
		String level = stackComponentPage.map(Page::getNavigatorLevel).getOrElse("LEVEL_CURRENT");

		try {
			// Both script functions are destroyed after the result is delivered, so neither can be
			// called again from here.
			jsBaseContext.getOwner().addWidget(widgetName, properties, level, result -> {
				if (success != null) {
					success.call(result);
					success.destroy();
				}
				if (error != null) {
					error.destroy();
				}
			});
		} catch (JanativeException e) {
			e.printStackTrace();
			jsBaseContext.printToConsole("Failed to open widget " + widgetName + ". " + e.getMessage(), ConsoleLevel.error);
			// On failure, error receives a fixed message and then both functions are destroyed.
			if (error != null) {
				error.call("Error creating widget!");
				error.destroy();
			}
			if (success != null) {
				success.destroy();
			}
		}
	}

	@Override
	public void openList(JSONObject obj) {
		AppActivity context = jsBaseContext.getContext();

		// The list is built on the UI thread, and the navigator level is looked up when the
		// runnable runs. closeSearchBar below does not wait for it.
		context.runOnUiThread(() -> {
			try {
				new JsonListBuilder(obj, context, Some.none(), context.getNavigatorStack()
					.findNavigator(stackComponentPage.getOrNull())
					.getOrElse(context.getNavigator("LEVEL_CURRENT"))
					.getLevel()
				)
					.createList()
					.show();
			} catch (Exception e) {
				e.printStackTrace();
				jsBaseContext.printToConsole(e.getMessage(), ConsoleLevel.error);
			}
		});

		closeSearchBar();
	}

	@Override
	public void openWebComponent(JSONObject obj) {
		PageModel model = new PageModel(obj);

		// An empty URL does nothing at all, not even closing the search bar.
		if (!model.url.isEmpty()) {
			AppActivity context = jsBaseContext.getContext();
			Navigator navigator = context.getNavigatorStack()
				.findNavigator(stackComponentPage.getOrNull())
				.getOrElse(context.getNavigator("LEVEL_CURRENT"));

			WebViewFragment fragment;

			CachableDownloader cachableDownloader = ((TabActivity)context).getCachableDownloader();

			// Если на устройстве есть распакованные ресурсы для открываемой страницы, то используем BundleWebViewFragment
			if (cachableDownloader.bundleAlreadyExists(UrlRecognizer.get(model.url).getObjUrl().getPath())) {
				fragment = new BundleWebViewFragment();
			} else {
				fragment = new WebViewFragment();
			}
			// The real URL is set only when downloadWebPageBundle succeeds.
			fragment.setInitialUrl("about:blank");
			fragment.setPageId(model.page_id);

			WebViewPage webPage = new WebViewPage(context, fragment, navigator.getLevel());
			List<Subscription> pageSubscriptions = new ArrayList<>();
			// Each page reload forces a fresh bundle download.
			Subscription onWebClientCreatedSub =
				fragment.onWebClientCreated()
				.flatMap(WebViewClient::onPageReload)
				.subscribe(x -> {
					downloadWebPageBundle(model.url, webPage, true);
				});
			pageSubscriptions.add(onWebClientCreatedSub);

			Fn.ifSome(
				stackComponentPage
					.filter(Page::discardOnOpeningNewPage)
					.flatMap(Page::layer),
				layer -> context.runOnUiThread(() -> navigator.removeLayer(layer))
			);

			// Если нажатие на кнопку "Обновить кеш" на ошибке открытия страницы
			Subscription reloadCacheBtnClickSub =
				webPage.pageFragment().view()
					.flatMap(PageFragmentView::onReloadCacheClicked)
					.subscribe(res ->{
						// The cache-refresh button appears on the error view; it retries without
						// forcing a download.
						webPage.hideError();
						webPage.getFragment().showProgress();
						downloadWebPageBundle(model.url, webPage, false);
					});
			pageSubscriptions.add(reloadCacheBtnClickSub);
			// при удалении страницы отписываемся сразу от всех наблюдателей
			Subscription pageRemoveSub = Navigator.onPageRemove
				.filter(webPage::equals)
				.subscribe(page -> {
					for (Subscription sub: pageSubscriptions) {
						// CompositeSubscription.remove also unsubscribes each one, including this
						// remove subscription itself.
						subscriptions.remove(sub);
					}
					pageSubscriptions.clear();
				});
			pageSubscriptions.add(pageRemoveSub);

			// Adding them to the module's composite lets destroyModule end them even if the page
			// is never removed.
			for (Subscription sub: pageSubscriptions) {
				subscriptions.add(sub);
			}

			JsonPageSettings.apply(webPage, model);
			navigator.addPage(
				webPage,
				stackComponentPage
					.filter(Not.not(Page::discardOnOpeningNewPage))
					.flatMap(Page::layer),
				true
			);
			closeSearchBar();

			// The first download runs after the page is added, and is not forced.
			downloadWebPageBundle(model.url, webPage, false);
		}
	}

	@Override
	public Page getPage() {
		return stackComponentPage.getOrNull();
	}

	/**
	 * Saves the bundle as the URL's last path segment plus ".tar.gz" in the app's files directory;
	 * for example, ".../shop" becomes "shop.tar.gz". The context is assumed to be a TabActivity.
	 */
	private void downloadWebPageBundle(final String url, final WebViewPage page, final boolean forceDownload) {
		TabActivity tabActivity = (TabActivity)jsBaseContext.getContext();
		URL objUrl = UrlRecognizer.get(url).getObjUrl();
		String localBundleFileName = Uri.parse(url).getLastPathSegment() + ".tar.gz";
		tabActivity.getCachableDownloader().download(
				objUrl,
				new File(tabActivity.getFilesDir(), localBundleFileName),
		new CachableDownloader.CacheResult() {
					@Override
					public void onSuccess(WebBundleCache.BundleDescriptor bd) {
						WebViewFragment fragment = page.getFragment();
						// The fragment may be gone by the time the download finishes, so it is
						// null-checked.
						if (fragment != null) {
							fragment.setBundleDir(bd.getSourceDir());
							// Sets the unpacked bundle directory and then loads the bundle's final
							// URL.
							fragment.updateUrl(UrlRecognizer.getFinalURL(bd.getUrlPath()));
						}
					}

					@Override
					public void onError() {
						// The error view it shows carries the cache-refresh button handled in
						// openWebComponent.
						page.showError();
						WebViewFragment fragment = page.getFragment();
						if (fragment != null) {
							fragment.hideProgress();
						}
					}
				},
				forceDownload
		);
	}

	/**
	 * Emits 0 into the owning page's search-bar click stream, subscribing on the io scheduler. It
	 * does nothing without an owning page, and each call adds one more subscription to the
	 * composite.
	 */
	private void closeSearchBar() {
		Fn.ifSome(
			stackComponentPage,
			page -> subscriptions.add(page.actionBar
				.subscribeOn(Schedulers.io())
				.map(ActionBar::getSearchBar)
				.map(searchBar -> searchBar.onSearchBarClicked())
				.subscribe(searchStream -> searchStream.onNext(0)))
		);
	}
}
