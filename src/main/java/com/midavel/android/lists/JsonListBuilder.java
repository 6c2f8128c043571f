/*
 * Builds a list screen (a ListFragment inside a ListPage, wrapped in a JsonList) from a JSON
 * message. createList reads the table settings and resolves the list URL, then sets up a data
 * source that uses the cache only on the first load of that URL in the process. It then picks the
 * selection mode, title and header buttons and routes item clicks to sublists, files or web pages.
 * A sublist is built by a new builder that receives ParentListData, so it inherits the selection
 * mode, submit handler and display flags of the list that opened it. The static subjects and the
 * static URL set are shared by every builder. The per-list subscriptions are released once the
 * Navigator reports this page removed.
 */
package com.midavel.android.lists;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.ButtonSetting.Format;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.lists.ListSettings.SectionMode;
import com.midavel.android.lists.ListSettings.SelectionMode;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.remote_file_viewer.FileViewer;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

import static com.midavel.tools.RxUtils.onNextSubscriber;
import static com.googlecode.totallylazy.Callers.call;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Option.option;
import static com.googlecode.totallylazy.Option.some;
import static com.googlecode.totallylazy.Pair.pair;
import static com.googlecode.totallylazy.Predicates.not;
import static com.googlecode.totallylazy.Sequences.sequence;

/**
 * Клас для инициализации списков и связанных с ними объектов (например, дочерних списков), основанных на
 * json-сообщении
 */
public class JsonListBuilder {

    /**
     * Событие вызывается при необходимости очистки кеша загрузки списка с идентификатором
     */
    private static final Subject<String, String> onClearCacheById = PublishSubject.create();

    /**
     * Emits (item, list id, page hashCode) when an item menu is clicked in a BX24List grandchild
     * list (see showSubList); it is static, so one stream serves every builder.
     */
    private static final PublishSubject<Triple<ListItem, String, Integer>> onClickItemMenu = PublishSubject.create();

    // исходные данные
    private final JSONObject parameters;
    private final AppActivity activity;
    private final Option<WebViewFragment> parentViewFragment;
    private final Option<ParentListData> parentData;

    private ListSettings settings;
    private JsonListSettings jsonSettings;
    private String url;
    private String navigatorLevel;
    private boolean showtitle;
    private boolean showNotifiers;
    private CustomButtonFactory buttonFactory;
    /**
     * None only in mark mode when neither the button's callback nor the table callback is present.
     * Otherwise it holds the callback name and event name (each defaulting to "") and the parent's
     * web view, or null when there is no parent fragment.
     */
    private Option<Triple<String, CordovaWebView, String>> rightButtonCallback; // (bxCallbackName, bxCordovaWebView, eventName)
    private Option<String> initialTitle;
    private ListFragment listFragment;
    private ListPage listPage;
    /**
     * Static, so it remembers every URL any builder has loaded in this process; createList adds
     * each URL it opens, whether or not caching is enabled for that list.
     */
    private static HashSet<String> cachedUrlSet = new HashSet<>();
    /**
     * Emits each sublist this builder opens, just before it is shown; showSubList listens on a
     * child builder's stream to configure grandchild BX24 lists.
     */
    private final Subject<JsonList, JsonList> onSublistCreated = PublishSubject.create();

    /**
     * Used directly only by showSubList; parentData is some for sublists, and its values take
     * precedence over the JSON settings.
     */
    private JsonListBuilder(JSONObject parameters,
                            @NonNull AppActivity activity,
                            @NonNull Option<WebViewFragment> parentViewFragment,
                            @NonNull Option<ParentListData> parentData,
                            @NonNull String navigatorLevel)
    {
        this.parameters = parameters;
        this.activity = activity;
        this.parentViewFragment = parentViewFragment;
        this.parentData = parentData;
        this.navigatorLevel = navigatorLevel;
    }

    /**
     * Entry point for a top-level list: with no parent data, every display and selection option
     * comes from the JSON.
     */
    public JsonListBuilder(JSONObject parameters,
                           @NonNull AppActivity activity,
                           @NonNull Option<WebViewFragment> parentViewFragment,
                           @NonNull String navigatorLevel)
    {
        this(parameters, activity, parentViewFragment, Option.<ParentListData> none(), navigatorLevel);
    }

    /**
     * Every live list whose table_id equals id reloads on the main thread. The subject is a
     * PublishSubject, so a list created after this call never sees the id.
     */
    public static void clearCacheById(@NonNull String id) {
        onClearCacheById.onNext(id);
    }

    /**
     * Uses a plain ListFragment; the overload lets callers supply a subclass such as BX24List.
     */
    public JsonList createList() {
        return createList(ListFragment::new);
    }

    /**
     * Fills the builder's fields in a fixed order. jsonSettings and parentData feed showtitle, the
     * callback triple and createListSettings, and settings must exist before the submit handler,
     * click listener and buttons read it. Call it once per builder, because each call overwrites
     * the shared fields.
     */
    public JsonList createList(final Callable<ListFragment> fragmentFactory) {
        final CompositeSubscription subscriptions = new CompositeSubscription();

        // Created first because every button helper below builds its views through this factory.
        buttonFactory = new CustomButtonFactory(activity);

        // Looks up the settings under "TABLE_SETTINGS", then "table_settings", and otherwise
        // treats the whole parameters object as the settings.
        JSONObject tableSettings = JsonUtils.optJson(parameters, "TABLE_SETTINGS")
                .orElse(JsonUtils.optJson(parameters, "table_settings"))
                .getOrElse(parameters);
        jsonSettings = new JsonListSettings(tableSettings);
        // For a sublist, the parent's flags win over the sublist's own JSON, so a whole chain of
        // lists shows titles and notifiers consistently.
        showtitle = parentData.map(ParentListData::showtitle).getOrElse(jsonSettings.showtitle);
        showNotifiers = parentData.map(ParentListData::showNotifiers).getOrElse(jsonSettings.showNotifiers);

        // колбек для кнопки
        rightButtonCallback = jsonSettings.button.flatMap(JsonUtils.optString("eventName")).orElse(some(""))
            .flatMap(eventName -> jsonSettings.button.flatMap(JsonUtils.optString("callback"))
                    .orElse(jsonSettings.markmode ? jsonSettings.callback : some(""))
                    .flatMap(callbackName -> parentViewFragment.map(WebViewFragment::cordovaWebView)
                            .map(f -> Triple.triple(callbackName, f, eventName))
                            .orElse(() -> option(Triple.triple(callbackName, (CordovaWebView) null, eventName)))));

        // Uses the JSON name first, then the parent's fallback title, which showSubList sets to
        // the item title only for file lists.
        initialTitle = jsonSettings.name.orElse(() -> parentData.flatMap(ParentListData::fallbackTitle));

        listFragment = call(fragmentFactory);
        // Must follow the jsonSettings and parentData setup above, since createListSettings reads
        // both.
        settings = createListSettings();

        listFragment.setListSettings(settings);

        // кеширование списков:
        // - проверка, что список еще не был загружен в текущей сессии и передача результата в качестве параметра cache в createDataSource
        // - при загрузке из кеша включаем анимацию обновления в начале загрузки списка
        url = JsonUtils.optJson(parameters, "URL").flatMap(JsonUtils.optString("URL"))
                .orElse(() -> JsonUtils.optString(parameters, "URL"))
                .orElse(() -> JsonUtils.optString(parameters, "url"))
                .orElse(() -> JsonUtils.optString(parameters, "source_url"))
                .orElse(() -> JsonUtils.optString(parameters, "TABLE_URL"))
                .map(UrlRecognizer::getFinalURL).get();
        // The URL is looked up under nested "URL", then "URL", "url", "source_url" and
        // "TABLE_URL"; one of them must be present for get() to succeed. The first builder for a
        // URL with cache enabled gets true; a second builder for the same URL gets false because
        // add returns false, and then loads fresh.
        boolean cache = cachedUrlSet.add(url) && jsonSettings.cache;
        listFragment.setDataSource(createDataSource(cache));
        // take(1) makes only the first view creation start the refresh indicator, and only when
        // the load starts from the cache.
        listFragment.onViewCreated().take(1).subscribe(f -> f.refreshView().setRefreshing(cache));

        // Only user and mention lists get a special adapter; other lists keep the fragment's
        // default.
        if (jsonSettings.isUserList()) {
            listFragment.setAdapterFactory(UserListAdapter::new);
        } else if (jsonSettings.isMentionList()) {
            listFragment.setAdapterFactory(MentionListAdapter::new);
        }

        // With selection disabled, submit does nothing. A sublist closes its own page and then
        // hands the items to the parent's handler, so a chain of pages unwinds one level at a
        // time. A top-level list calls back into JavaScript only if a callback name or an event
        // name is non-empty; otherwise submit does nothing.
        settings.onSubmit = settings.selectionMode == SelectionMode.DISABLED
                ? iterable -> {}
                : parentData.map(ParentListData::onSubmit)
                        .map(f -> (Fn.VoidUnary<Iterable<ListItem>>) iterable -> {
                            activity.getNavigator(navigatorLevel).removeTopPage();
                            f.apply(iterable);
                        })
                        .orElse(() -> rightButtonCallback.filter(r -> !TextUtils.isEmpty(r.first()) || !TextUtils.isEmpty(r.third()))
                                .map(r -> createSelectionSubmitHandler(r)))
                        .getOrElse(iterable -> {});
        // Receives fragmentFactory so that sublists opened from this list use the same fragment
        // type.
        settings.onItemClickListener = item -> followLink(item, fragmentFactory);
        listPage = new ListPage(activity, listFragment, navigatorLevel);
        listPage.setShowNotifiers(showNotifiers);
        listPage.setIsModal(jsonSettings.modal);

        // The title is shown only when both the flag and a title are present; modal pages also
        // centre it.
        if (showtitle && initialTitle.isDefined()) {
            listPage.setTitle(initialTitle.get());
            if (jsonSettings.modal) {
                listPage.setTitleGravity(Page.TitleGravity.CENTER);
            }
            listPage.showTitle();
        }

        // Single selection gets the parent's left button (showSubList passes none to sublists).
        // Failing that, it gets a cancel button if cancelname is set.
        if (settings.selectionMode == SelectionMode.SINGLE) {
            listPage.setLeftButton(parentData.map(ParentListData::leftButton).getOrElse(
                () -> jsonSettings.cancelname.map(name -> {
                    List<View> views = new ArrayList<>();
                    views.add(createCancelButton(name));
                    return views;
                })
            ));
        }

        // A non-empty category title replaces the page title, but only when titles are shown.
        subscriptions.add(listFragment.onCategorySelect().subscribe(onNextSubscriber(categoryData -> {
            if (showtitle && !categoryData.title().isEmpty()) {
                listPage.setTitle(categoryData.title());
            }
        })));

        // при обновлении списка удаляем его из кеша
        subscriptions.add(listFragment.onReload().subscribe(onNextSubscriber(x -> {
            // Evicts the cached response for this URL so the next load is not served stale data.
            CacheManager.getMemDiskStorage().remove(url);
        })));

        // при запросе очистки кеша по идентификатору этого списка список перезагружается
        Fn.ifSome(JsonUtils.optString(parameters, "table_id").filter(not(String::isEmpty))
                .map(id -> onClearCacheById.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onNextSubscriber(cacheId -> {
                        // Every builder receives every id; only the one whose table_id matches
                        // reloads.
                        if (cacheId.equals(id)) {
                            listFragment.reloadData();
                        }
                    }))),
                subscriptions::add);

        // Multiple selection gets a submit button. Single selection gets a close button only for
        // file lists, and no button otherwise. Without selection, the page gets the parent's right
        // button or a custom callback button.
        listPage.setRightButton(settings.selectionMode == SelectionMode.MULTIPLE
                ? some(this::createSubmitButton)
                : (settings.selectionMode == SelectionMode.SINGLE
                    ? jsonSettings.isFileList()
                        ? some(this::createClosePathButton)
                        : Option.none()
                    : getCustomRightButton()));

        listPage.setUsingBx24ModernStyle(JsonUtils.optString(parameters, "bx24ModernStyle").map(Utils::yesOrTrue).getOrElse(false));

        JsonList result = new JsonList(activity, listFragment, listPage);
        // "isroot" (yes/true) asks the JsonList to clear the navigation layer when shown.
        result.setClearNavigationLayer(JsonUtils.optString(parameters, "isroot").map(Utils::yesOrTrue).getOrElse(false));

        // при закрытии страницы отписываемся от всех событий
        Navigator.onPageRemove
                .filter(listPage::equals)
                .take(1)
                .subscribe(page -> {
                    // Unsubscribing stops the category, reload and cache-clear listeners, so a
                    // removed page no longer reloads or retitles itself.
                    subscriptions.unsubscribe();
                    subscriptions.clear();
                });
        return result;
    }

    @NonNull
    private ListSettings createListSettings() {
        // Each field takes the parent's value when present, falling back to the JSON setting.
        ListSettings settings = new ListSettings();

        // A missing type defaults to "list".
        settings.type = jsonSettings.type.orElse(option("list"));
        // User-defined sections take precedence over the alphabetic index; with neither set,
        // sections are disabled.
        settings.sectionMode = jsonSettings.use_sections
                ? SectionMode.USER_DEFINED
                : jsonSettings.alphabet_index
                    ? SectionMode.ALPHABETIC
                    : SectionMode.DISABLED;
        // Without a parent, markmode off means DISABLED; markmode on means MULTIPLE if multiple is
        // set and SINGLE otherwise.
        settings.selectionMode = parentData.map(ParentListData::selectionMode)
                .getOrElse(!jsonSettings.markmode ? SelectionMode.DISABLED : (jsonSettings.multiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE));
        settings.footerText = jsonSettings.footer;
        settings.showSearchField = parentData.map(ParentListData::showSearchField).getOrElse(jsonSettings.searchField);
        settings.stackFromBottom = parentData.map(ParentListData::stackFromBottom).getOrElse(jsonSettings.stack_from_bottom);
        // File lists show a generic file icon for items without one; other lists show an avatar.
        settings.defaultItemIconResourceId = some(jsonSettings.isFileList() ? R.drawable.unknown_file : R.drawable.default_avatar);

        return settings;
    }

    private Observable<ListData> createDataSource(boolean cache) {
        // The cache flag is decided once in createList; a reload through listFragment does not
        // pass through here again.
        return new UrlJsonListDataSource(jsonSettings).retrieve(url, cache);
    }

    /**
     * Runs on submit for a top-level list with a JS callback. The page is closed and the callback
     * invoked only when a web view is known, but the event is posted either way, even with an
     * empty event name.
     */
    private Fn.VoidUnary<Iterable<ListItem>> createSelectionSubmitHandler(final Triple<String, CordovaWebView, String> callback) {
        return items -> {
            // выбранные элементы группируются по категориям и передаются в колбек родительской страницы
            if (callback.second() != null) {
                activity.getNavigator(navigatorLevel).removeTopPage();
                // Groups each item's JSON under its category id. For example, a and b in category
                // 1 and c in category 2 give {1: [a, b], 2: [c]}.
                Map<?, ?> result = Maps.multiMap(sequence(items)
                        .map(JsonListItem.class::cast)
                        .map(i -> pair(i.category().id(), i.json)));
                WebUtils.executeBxCallback(callback.second(), "app", callback.first(), result);
            }
            JavascriptEventModule.postButtonClickEvent(activity, callback.third());
        };
    }

    /**
     * Вызывается при клике на элемент списка
     */
    private boolean followLink(final ListItem item, final Callable<ListFragment> fragmentFactory) {
        try {
            JsonListItem jsonItem = (JsonListItem) item;
            return JsonListDataParser.itemSubListUrl(jsonItem)
                    .map(url -> {
                        showSubList(jsonItem, fragmentFactory);
                        return true;
                    })
                    .orElse(() -> JsonListDataParser.itemLinkUrl(jsonItem)
                            .filter(u -> settings.selectionMode != SelectionMode.SINGLE) // в режиме одиночного выбора ссылка не открывается
                            .map(url -> {
                                UrlRecognizer recognizer = UrlRecognizer.get(url);
                                // The lambda's url is replaced by the recognizer's final URL
                                // before any branch uses it.
                                url = recognizer.getFinalUrl();
                                if (jsonSettings.isFileList()) {
                                    // In a file list, a link opens the file in the viewer instead
                                    // of a web page.
                                    FileViewer.openFile(activity, jsonItem.title(), url, false, navigatorLevel);
                                } else {
                                    // A URL that is neither a valid app URL nor whitelisted goes
                                    // to an external app through ACTION_VIEW; the rest open in an
                                    // in-app web page.
                                    if (!recognizer.isValidMobileAppUrl() && !UrlRecognizer.isUrlWhiteListed(recognizer.getFinalUrl())) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    } else {
                                        WebViewFragment viewFragment = new WebViewFragment();
                                        viewFragment.setInitialUrl(url);
                                        WebViewPage page = new WebViewPage(activity, viewFragment, navigatorLevel);
                                        // Applies the item's page settings to the new web page
                                        // when it has any.
                                        Fn.ifSome(JsonListDataParser.itemLinkPageSettings(jsonItem), ps -> JsonPageSettings.apply(page, ps));
                                        activity.getNavigator(navigatorLevel).addPage(page);
                                    }
                                }
                                return true;
                            }))
                    .getOrElse(false);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Passes this list's settings down so the sublist keeps the same selection behaviour and
     * submits into the same handler. Its own left and right buttons are suppressed.
     */
    private void showSubList(final JsonListItem item, final Callable<ListFragment> fragmentFactory) {

        Option<ParentListData> parentListData = some(ParentListData.create()
                .withSelectionMode(settings.selectionMode)
                .withShowtitle(showtitle)
                .withShowNotifiers(showNotifiers)
                .withStackFromBottom(settings.stackFromBottom)
                .withOnSubmit(settings.onSubmit)
                .withFallbackTitle(jsonSettings.isFileList() ? some(item.title()) : none())
                .withLeftButton(none())
                .withRightButton(none())
                .withOnClose(() -> {
                    // Closing a sublist removes its page and then runs the parent's close handler,
                    // so a close propagates up through every level of the chain.
                    activity.getNavigator(navigatorLevel).removeTopPage();
                    Fn.ifSome(parentData, d -> d.onClose().call());
                })
                .withShowSearchField(settings.showSearchField));

        JsonListBuilder subListBuilder = new JsonListBuilder(item.json, activity, parentViewFragment, parentListData, navigatorLevel);
        JsonList sublist = subListBuilder.createList(fragmentFactory);
        // Only when the child is a BX24List does this listen for the child's own sublists. Each
        // grandchild receives the child's list id and the BX24 adapter, and its item menu clicks
        // are forwarded to the static onClickItemMenu stream.
        if (subListBuilder.listFragment instanceof BX24List) {
            subListBuilder.onSublistCreated().subscribe(l -> {
                BX24List bx24List = (BX24List) l.fragment();
                bx24List.setListId(((BX24List) subListBuilder.listFragment).getListId());
                bx24List.setAdapterFactory(BX24ListAdapter::new);
                bx24List.onItemMenuClick().subscribe(i -> onClickItemMenu.onNext(Triple.triple(i, bx24List.getListId(), l.page().hashCode())));
            });
        }
        // Emitted before show() so that listeners can configure the fragment before it appears.
        onSublistCreated.onNext(sublist);
        sublist.show();
    }

    private List<View> createClosePathButton() {
        View closeButton = createPageCloseButton();
        // This replaces the listener set in createPageCloseButton, because a View keeps only one
        // click listener; a click therefore runs closePath.
        closeButton.setOnClickListener(createClickListener(this::closePath));
        List<View> result = new ArrayList<>();
        result.add(closeButton);
        return result;
    }

    /**
     * Builds a small icon button. The listener set here removes the current page and those after
     * it, then posts the button's event.
     */
    private View createPageCloseButton() {
        ButtonSetting buttonSetting = new ButtonSetting();
        buttonSetting.format = Format.SMALL;
        buttonSetting.icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_page);

        View closeButton = buttonFactory.getButtonFromSettings(buttonSetting);
        closeButton.setOnClickListener(createClickListener(() -> {
            activity.getNavigator("LEVEL_CURRENT").removeCurrentAndSubsequentPages();
            JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
        }));

        return closeButton;
    }

    /**
     * Removes this page, then runs the parent's close handler, if any, so that the parent pages
     * close too.
     */
    private void closePath() {
        activity.getNavigator(navigatorLevel).removeTopPage();
        Fn.ifSome(parentData.map(ParentListData::onClose), Fn.VoidProcedure::call);
    }

    private View createCancelButton(String name) {
        ButtonSetting buttonSetting = new ButtonSetting();
        buttonSetting.format = Format.WIDE;
        // The label comes from the cancelname setting, falling back to the localized "cancel"
        // string.
        buttonSetting.text = jsonSettings.cancelname.getOrElse(() -> activity.getString(R.string.cancel));

        View cancelButton = buttonFactory.getButtonFromSettings(buttonSetting);
        cancelButton.setOnClickListener(createClickListener(() -> {
            // Cancel only closes the page; nothing is submitted.
            activity.getNavigator(navigatorLevel).removeTopPage();
            JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
        }));

        return cancelButton;
    }

    private Option<List<View>> getCustomRightButton() {
        // A parent's right button takes precedence. Otherwise a button is made only when the
        // callback triple has a non-empty name or event.
        return parentData.map(ParentListData::rightButton).getOrElse(() -> rightButtonCallback
                .filter(r -> !TextUtils.isEmpty(r.first()) || !TextUtils.isEmpty(r.third()))
                .map(r -> {
                    List<View> result = new ArrayList<>();
                    result.add(createCustomRightButton(r));
                    return result;
                }));
    }

    /**
     * Функция создает кнопку мультивыбора
     */
    private List<View> createSubmitButton() {
        // Uses the same label and type rules as the custom right button.
        ButtonSetting buttonSetting = createButtonSettingsForGenericRightButton();

        View submitButton = buttonFactory.getButtonFromSettings(buttonSetting);
        submitButton.setOnClickListener(createClickListener(() -> {
            // Passes the fragment's currently selected items to the submit handler chosen in
            // createList.
            settings.onSubmit.apply(listFragment.getSelectedItems());
            JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
        }));
        List<View> result = new ArrayList<>();
        result.add(submitButton);
        return result;
    }

    private View createCustomRightButton(final Triple<String, CordovaWebView, String> callback) {
        ButtonSetting buttonSetting = createButtonSettingsForGenericRightButton();

        View button = buttonFactory.getButtonFromSettings(buttonSetting);
        button.setOnClickListener(createClickListener(() -> {
            // With no web view, only the JS event is posted. With one, the callback also receives
            // an empty map.
            if (callback.second() != null) {
                WebUtils.executeBxCallback(callback.second(), "app", callback.first(), Collections.emptyMap());
            }
            JavascriptEventModule.postButtonClickEvent(activity, callback.third());
        }));

        return button;
    }

    /**
     * One timestamp shared by every button this builder creates, so a click on any of them blocks
     * all of them for a second. For example, clicks at 5000 ms and 5600 ms give a gap of 600, so
     * the second is ignored; a click at 6100 ms is accepted.
     */
    private long lastClickTime = 0;
    private View.OnClickListener createClickListener(@Nullable final Runnable onClick) {
        return view -> {
            // защита от повторного нажатия в течение секунды
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            // The time is taken only after a click is accepted, so ignored clicks do not extend
            // the lockout.
            lastClickTime = SystemClock.elapsedRealtime();

            if (onClick != null) {
                onClick.run();
            }
        };
    }

    private ButtonSetting createButtonSettingsForGenericRightButton() {
        // The label comes from the button's "name", then okname, then the localized "ok" string.
        // The type defaults to "default".
        JSONObject jButton = new JSONObject();
        try {
            jButton.put("name", jsonSettings.button.flatMap(JsonUtils.optString("name"))
                    .orElse(() -> jsonSettings.okname)
                    .getOrElse(() -> activity.getString(R.string.ok)));
            jButton.put("type", jsonSettings.button.flatMap(JsonUtils.optString("type")).getOrElse("default"));
        } catch (JSONException e) {
            // Wrapped as unchecked so that callers do not have to declare JSONException.
            throw new RuntimeException(e);
        }
        return new ButtonSetting(jButton);
    }

    /**
     * Callers can subscribe here to see and adjust lists opened from this one.
     */
    public Subject<JsonList, JsonList> onSublistCreated() {
        return onSublistCreated;
    }

    /**
     * Static stream shared by all builders; subscribers see menu clicks from every BX24 grandchild
     * list.
     */
    public static PublishSubject<Triple<ListItem, String, Integer>> onClickItemMenu() {
        return onClickItemMenu;
    }
}
