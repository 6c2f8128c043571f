/*
 * Manages one tab's navigation as a stack of layers whose pages live in a FrameLayout added to the
 * activity's page layers. Index 0 is the primary layer, and the last entry is the top layer that
 * receives new pages and back navigation. Modal pages push ordinary layers, which lock the drawers
 * and post OnModalLayerEvent(true); once removals leave a primary layer on top, the drawers unlock
 * and false is posted. Badge values from JavaScript events matching the tab code are capped at 99
 * and, after the tab is initialized, set on this tab's bottom-bar entry on the main thread. Most
 * layer and page changes are run through runOnUiThread.
 */
package com.midavel.android.navigation;

import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.buttons.BadgeButtonUpdated;
import com.midavel.android.context.SliderContext;
import com.midavel.android.events.Herald;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;

import org.apache.cordova.CordovaWebView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class Navigator {

    public static PublishSubject<Page> onPageRemove = PublishSubject.create();

    private final ArrayList<AppActivity.KeyInterceptor> keyEventInterceptors = new ArrayList<>();
    public final Herald events = new Herald();
    private final ArrayList<NavigationLayer> navigationLayers = new ArrayList<>();
    private final SliderContext activity;
    /**
     * Kept as a single instance so removeCallbacks can cancel an earlier pending post before a new
     * delayed removal is queued.
     */
    private final Runnable removePageDelayed = () -> removeTopPage();
    private String level;
    @IdRes
    private int tabId;
    private String tabCode;
    private ViewGroup container;
    private BehaviorSubject<Integer> tabBadges = BehaviorSubject.create();
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public Navigator(SliderContext activity, String level, @IdRes int tabId, @Nullable String tabCode) {

        this.activity = activity;
        this.level = level;
        this.tabId = tabId;
        // A null code becomes empty, so the badge handler can call equalsIgnoreCase on the stored
        // code.
        this.tabCode = tabCode == null ? "" : tabCode;

        container = new FrameLayout(activity);

        activity.runOnUiThread(() -> activity.pageLayers().addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
        JavascriptEventModule.events.subscribe(this, BadgeButtonUpdated.class, e -> {
            if (this.tabCode.equalsIgnoreCase(e.badgeCode)) {
                // Values of 100 or more show as 99, so 150 becomes 99 while 42 stays 42.
                tabBadges.onNext(e.badgeValue < 100 ? e.badgeValue : 99);
            }
        });
        // Each tab-initialized signal subscribes to the badge subject, which replays its latest
        // value; onBackpressureLatest drops older values when the consumer lags. The bottom bar
        // and the tab for this id are looked up on an io thread. setBadgeCount then runs on the
        // main thread, and only when that tab exists.
        subscriptions.add(activity.getNavigatorStack().onTabInitialized()
                .observeOn(Schedulers.io())
                .flatMap(e -> tabBadges)
                .onBackpressureLatest()
                .observeOn(Schedulers.io())
                .map(value -> value < 100 ? value : 99)
                .filter(value -> activity.getNavigatorStack().getBottomBar() != null)
                .map(value -> new Pair<>(activity.getNavigatorStack().getBottomBar().getTabWithId(tabId), value))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(p -> p.first != null)
                .subscribe(FabricUtils.fabricSubscriber(value -> {
                    value.first.setBadgeCount(value.second);
                }))
        );

        // This primary layer is the one at index 0 that destroy later removes.
        addLayer(NavigationLayer.Type.PRIMARY);
    }

    public void destroy() {
        JavascriptEventModule.events.unsubscribe(this);
        // Only the layer at index 0 is passed to removeLayer and disposed here.
        removeLayer(navigationLayers.get(0));
        // Completing the subject ends the badge stream before the subscriptions are cleared.
        tabBadges.onCompleted();
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.clear();
        }
    }

    @IdRes
    public int getTabId() {
        return this.tabId;
    }

    public void setTabCode(String code) {
        this.tabCode = code;
    }

    public ArrayList<AppActivity.KeyInterceptor> getKeyEventInterceptors() {
        return keyEventInterceptors;
    }

    public String getLevel() {
        return this.level;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public boolean isEmpty() {
        // True when there are no layers at all or every layer has no pages.
        return Sequences.sequence(navigationLayers).forAll(NavigationLayer::isEmpty);
    }

    public boolean hasPage(Page page) {
        // Matches by identity across every layer's pages, not by equals.
        return Sequences.sequence(navigationLayers).flatMap(NavigationLayer::pages).exists(x -> x == page);
    }

    public void addPage(Page page) {
        addPage(page, Option.none(), true);
    }

    public void addPageWithoutSwitching(Page page) {
        addPage(page, Option.none(), false);
    }

    /**
     * A modal page always gets a new ordinary layer and ignores the given layer; otherwise the
     * given layer is used, falling back to the top layer. The body runs directly off the main
     * looper and on a new thread when called from the main thread, and the layer insertion is then
     * handed to runOnUiThread.
     */
    public void addPage(final Page page, final Option<NavigationLayer> layer, boolean switchTo) {
        Runnable r = () -> {
            activity.drawerController.closeDrawers();

            if (page.isModal()) {
                addLayer(NavigationLayer.Type.ORDINARY);

                if (page.isCloseModalButtonDefault() && !page.getLeftButton().isDefined()) {
                    // The default close button is added only when no left button is set, and only
                    // for the first action-bar emission.
                    page.actionBar.take(1).subscribe(x -> x.createCloseModalDefaultButton(page));
                }
            }

            activity.runOnUiThread(() -> {
                layer
                        .filter(x -> !page.isModal())
                        .getOrElse(this::topLayer)
                        .addPage(page, switchTo);
            });
        };

        if (Looper.myLooper() != Looper.getMainLooper()) {
            r.run();
        } else {
            new Thread(r).start();
        }
    }

    public Page getFirstPage() {
        try {
            // An IndexOutOfBoundsException, such as when there is no layer, is logged and yields
            // null.
            return navigationLayers.get(0).getFirstPage();
        } catch (IndexOutOfBoundsException e) {
            Log.e("Error!", " Navigation Layer is Empty!", e);
            return null;
        }
    }

    public Page getCurrentPage() {
        return topLayer().isEmpty() ? null : topLayer().getCurrentPage();
    }

    public Option<WebViewPage> getCurrentWebPage() {
        return Fn.tryCast(getCurrentPage(), WebViewPage.class);
    }

    public void removeCurrentAndSubsequentPages() {
        NavigationLayer layer = topLayer();
        Page currentPage = layer.getCurrentPage();

        // Pops every page above the current one, so the current page ends up last.
        while (!layer.isEmpty() && layer.getLastPage() != currentPage) {
            layer.removeLastPage();
        }

        // The current page is closed after a 100 ms delay through removeTopPage; reposting cancels
        // any pending removal, so rapid repeated calls queue only one.
        if (layer.getLastPage() == currentPage) {
            layer.onBeforePageClose();
            Utils.UI_HANDLER.removeCallbacks(removePageDelayed);
            Utils.UI_HANDLER.postDelayed(removePageDelayed, 100);
        }
    }

    public void removeTopPage() {
        // The emptiness check runs on the caller's thread; the removal itself runs on the UI
        // thread.
        if (topLayer().isEmpty())
            throw new IllegalStateException("removeTopPage() called on empty page layer");
        activity.runOnUiThread(() -> {
            // With more than one page only the last is removed. At its last page, the primary
            // layer just loses that page, but a non-primary layer is removed whole and the layer
            // beneath is told it is shown again.
            if (topLayer().getPageCount() > 1) {
                topLayer().removeLastPage();
            } else {
                if (topLayer().isPrimary()) {
                    topLayer().removeLastPage();
                } else {
                    removeLayer(topLayer());
                    topLayer().onSwitchedTo();
                }
            }
        });
    }

    public void clear() {
        keyEventInterceptors.clear();
        activity.runOnUiThread(() -> {
            // Pops non-primary layers from the top until a primary layer is on top, then empties
            // that layer's pages.
            while (!navigationLayers.isEmpty() && !topLayer().isPrimary()) {
                removeLayer(topLayer());
            }
            if (!isEmpty()) {
                topLayer().clear();
            }
        });
    }

    public void removeAllAfterFirst() {
        activity.runOnUiThread(() -> {
            while (!navigationLayers.isEmpty() && !topLayer().isPrimary()) {
                removeLayer(topLayer());
            }
            if (!isEmpty()) {
                // Switches to the first page before removing the rest, so pages A, B, C leave only
                // A, already shown.
                topLayer().switchToPage(0);
                topLayer().removeAfter(0);
            }
        });
    }

    public void removeCurrentLayer() {
        // A primary layer is only emptied, never removed; any other top layer is removed on the UI
        // thread.
        if (topLayer().isPrimary()) {
            topLayer().clear();
        } else {
            activity.runOnUiThread(() -> {
                removeLayer(topLayer());
                topLayer().onSwitchedTo();
            });
        }
    }

    public void removeSubsequentLayersAfterCurrent(NavigationLayer layer) {
        activity.runOnUiThread(() -> {
            // For a primary layer or one not on top, only the layers above it are removed, from
            // the top down, so its own index never shifts. A non-primary top layer is removed
            // itself.
            if (layer.isPrimary() || layer != topLayer()) {
                for (int i = navigationLayers.size() - 1; i > navigationLayers.indexOf(layer); i--) {
                    removeLayer(navigationLayers.get(i));
                }
            } else {
                removeCurrentLayer();
            }
        });
    }

    public void removeLayer(NavigationLayer layer) {
        navigationLayers.remove(layer);
        layer.dispose();
        // Drawers unlock and the modal-off event is posted only once a primary layer is on top, so
        // removing one of several stacked modal layers keeps them locked.
        if (!navigationLayers.isEmpty() && topLayer().isPrimary()) {
            activity.drawerController.unlockDrawers();
            activity.getNavigatorStack().events().post(new OnModalLayerEvent(false));
        }
    }

    public void switchToPreviousPage() {
        activity.runOnUiThread(() -> {
            // On the first page the layer is emptied; if other layers remain it is removed and the
            // new top layer is reactivated.
            if (topLayer().getCurrentPage() == topLayer().getFirstPage()) {
                topLayer().clear();
                if (navigationLayers.size() > 1) {
                    removeLayer(topLayer());
                    topLayer().onSwitchedTo();
                }
            } else {
                topLayer().switchToPreviousPage();
            }
        });
    }

    public int getPageCount() {
        int count = 0;
        for (NavigationLayer layer : navigationLayers) {
            count += layer.getPageCount();
        }
        return count;
    }

    public Option<NavigationLayer> findPageLayer(final Page page) {
        // Searches from the top layer down, so the newest layer holding the page is returned.
        return Sequences.sequence(navigationLayers).reverse().find(x -> x.contains(page));
    }


    public Option<WebViewPage> findWebPage(final CordovaWebView view) {
        return Sequences.sequence(navigationLayers)
                .flatMap(NavigationLayer::pages)
                .filter(WebViewPage.class::isInstance)
                .map(WebViewPage.class::cast)
                .find(webPage -> webPage.getFragment().cordovaWebView() == view);
    }

    /**
     * A page must both be an instance of clazz and hold exactly this fragment; a page of another
     * class is skipped even when its fragment matches.
     */
    public Option<? extends Page> findPage(final Class<? extends Page> clazz, final Fragment fragment) {
        return Sequences.sequence(navigationLayers)
                .flatMap(NavigationLayer::pages)
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .find(page -> page.getFragment() == fragment);
    }

    public Option<NavigationLayer> getLayer(int pos) {
        try {
            // An out-of-range position is logged and yields none instead of throwing.
            return Option.some(navigationLayers.get(pos));
        } catch (IndexOutOfBoundsException e) {
            FabricUtils.logException(e);
            return Option.none();
        }
    }

    public NavigationLayer topLayer() {
        // Throws IndexOutOfBoundsException when no layer exists; clear and removeAllAfterFirst
        // check for an empty list before calling it.
        return navigationLayers.get(navigationLayers.size() - 1);
    }

    private void addLayer(NavigationLayer.Type type) {
        activity.runOnUiThread(() -> {
            NavigationLayer layer = new NavigationLayer(container, type, activity);
            layer.events.setProxy(events);
            navigationLayers.add(layer);
            // Every non-primary layer counts as modal: it locks the drawers and posts
            // OnModalLayerEvent(true).
            if (type != NavigationLayer.Type.PRIMARY) {
                activity.drawerController.lockDrawers();
                activity.getNavigatorStack().events().post(new OnModalLayerEvent(true));
            }
        });
    }

    public int getLayersCount() {
        return navigationLayers.size();
    }

}
