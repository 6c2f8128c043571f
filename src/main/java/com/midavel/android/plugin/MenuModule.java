/*
 * Exposes three JavaScript-callable actions for a page's menu: building it from a JSON
 * description, showing it and hiding it. Each action does something only when the plugin has an
 * associated page. menuCreate derives item text colours and a background from the app theme, the
 * page's navigation-bar flag and optional JSON overrides, then builds a PageMenu. It routes each
 * tap to a JavaScript callback or to the item's link, then hides the menu. Failures after the menu
 * JSON has been parsed are caught and leave the page with no menu.
 */
package com.midavel.android.plugin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.midavel.android.context.SliderContext;
import com.midavel.android.page_menu.PageMenu;
import com.midavel.android.page_menu.PageMenuItem;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.Utils;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

import static android.graphics.Color.parseColor;
import static com.midavel.android.Utils.colorToString;
import static com.midavel.android.app_config.AppConfig.createBackgroundConsideringLargeScreens;
import static com.midavel.android.web.WebUtils.executeBxCallback;
import static com.midavel.android.web.WebUtils.openUrl;
import static com.midavel.tools.RxUtils.onNextSubscriber;
import static com.midavel.tools.functional.Fn.OptionMatcher.optionSwitch;
import static com.midavel.tools.functional.Fn.ifSome;
import static com.midavel.tools.json.JsonUtils.iterateJson;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.some;

public class MenuModule extends PluginModule {

    protected MenuModule(CordovaPlugin plugin) {
        super(plugin);
    }

    @JsAPI(version = 3)
    public void menuCreate(JSONArray data) throws JSONException, MalformedURLException {
        // Iterating the optional page runs the body at most once.
        for (WebViewPage page : associatedPage()) {
            // The first array element is itself a JSON string. It is parsed outside the try, so
            // malformed input reaches the caller as a JSONException.
            JSONObject menu = new JSONObject(data.getString(0));
            page.setUseNavigationBarColor(Utils.yesOrTrue(menu.optString("useNavigationBarColor", "")));

            try {
                // getJSONArray throws when "items" is absent, and the catch below then clears the
                // menu.
                final JSONArray items = menu.getJSONArray("items");

                if (items.length() > 0) {
                    // The default theme gets a translucent dark default with white text. Other themes use
                    // the configured navigation bar color with black text.
                    boolean translucentDarkMenu = activity().getAppTheme() == SliderContext.THEME_DEFAULT;
                    String backgroundColorString = translucentDarkMenu ?
                            "#99000000" :
                            colorToString(activity().getAppConfig().controllerSettings.navigationBarBackground.color);
                    String textColorString = translucentDarkMenu ? "#ffffff" : colorToString(Color.BLACK);

                    // Each item gets a textColor: the menu-level textColor if one is given, else
                    // the theme colour. put returns the same JSONObject, which lets it chain
                    // straight into the PageMenuItem constructor.
                    List<PageMenuItem> pageMenuItems = iterateJson(items)
                            .map(items::getJSONObject)
                            .map(jsonItem -> jsonItem.put("textColor", menu.optString("textColor", textColorString)))
                            .<PageMenuItem>map(jsonItem -> new PageMenuItem(activity().getAppConfig(), jsonItem))
                            .toList();

                    Drawable menuBackground = null;
                    // With the flag set, the menu uses the page's action bar background if it is a
                    // plain colour. Failing that, it uses the background built from the app config
                    // if that is a plain colour, and otherwise the theme default. Image
                    // backgrounds are filtered out at both steps.
                    if (page.isUseNavigationBarColor()) {
                        menuBackground = page.actionbarBackground()
                                .filter(ColorDrawable.class::isInstance)
                                .getOrElse(() -> some(createBackgroundConsideringLargeScreens(activity(),
                                        activity().getAppConfig().controllerSettings.navigationBarBackground.color,
                                        activity().getAppConfig().controllerSettings.navigationBarBackground.image,
                                        activity().getAppConfig().controllerSettings.navigationBarBackground.imageLarge))
                                        .filter(ColorDrawable.class::isInstance)
                                        .getOrElse(() -> new ColorDrawable(parseColor(backgroundColorString)))
                                );
                    } else {
                        // Without the flag, a backgroundColor given in the JSON wins over the
                        // theme default. parseColor throws on an unparseable value, and the catch
                        // turns that into no menu.
                        menuBackground = new ColorDrawable(parseColor(
                                menu.optString("backgroundColor", backgroundColorString)));
                    }
                    PageMenu pageMenu = new PageMenu(activity(), page, pageMenuItems, menuBackground);

                    if (menuBackground instanceof ColorDrawable) {
                        int menuBackgroundColor = ((ColorDrawable) menuBackground).getColor();
                        // Dividers are hidden only when the final colour differs from the theme
                        // default, for example a custom "#ff2040a0" on the default theme. Only the
                        // first emitted list view is taken, and the change is applied on the main
                        // thread if that view is non-null.
                        if (menuBackgroundColor != parseColor(backgroundColorString)) {
                            page.menuListView.take(1)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .filter(view -> view != null)
                                    .subscribe(listView -> listView.setDividerHeight(0));
                        }
                    }

                    // throttleFirst drops further taps for one second after a handled tap, so a
                    // quick double tap runs the action once.
                    pageMenu.onClick()
                            .throttleFirst(1000, TimeUnit.MILLISECONDS)
                            .subscribe(onNextSubscriber(item -> {
                                // A JavaScript callback takes precedence over the link. Only items
                                // without a callback fall back to linkUrl, and items with neither
                                // simply close the menu.
                                optionSwitch(item.jsCallback)
                                        .caseSome(callback -> executeBxCallback(plugin.webView, "app", callback, item.json))
                                        .caseNoneTry(item.linkUrl)
                                        .caseSome(url -> openUrl(activity(), url, some(item.json),
                                                associatedNavigator().getLevel()));

                                // Hiding runs for every handled tap and is posted to the UI
                                // thread, whichever thread delivers the tap.
                                activity().runOnUiThread(page::hideMenu);
                            }));
                    page.setMenu(some(pageMenu));
                } else {
                    // An empty items array removes any menu the page had before.
                    page.setMenu(none());
                }
            } catch (Exception e) {
                e.printStackTrace();
                page.setMenu(none());
            }
        }
    }

    @JsAPI(version = 3)
    public void menuShow(JSONArray data) throws MalformedURLException {
        // Both show and hide ignore their arguments and do nothing when no page is associated.
        ifSome(associatedPage(), page -> activity().runOnUiThread(page::showMenu));
    }

    @JsAPI(version = 3)
    public void menuHide(JSONArray data) {
        ifSome(associatedPage(), page -> activity().runOnUiThread(page::hideMenu));
    }
}
