/*
 * Builds and drives the top bar of one page: left buttons, a title block (caption, description,
 * icon, progress spinner and context-menu arrow), right buttons, a secondary toolbar and two
 * notifier buttons for messages and notifications. The constructor finds the child views inside
 * the page's action-bar container and applies colours and backgrounds from the app configuration.
 * It also routes badge events from the JavaScript event bus and click streams into one shared
 * CompositeSubscription, and registers itself for configuration and global-layout callbacks. The
 * page and navigator then push state in through the setters, most of which hop to the UI thread
 * before touching views. destroy() undoes the registrations and drops view references, so the
 * instance is not meant to be used afterwards.
 */
package com.midavel.android.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.BadgeButtonUpdated;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.buttons.NoticeIconButton;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.stack_js_component.TitleModel;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.view.ScalableTextView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.RxUtils;
import com.midavel.tools.buttons.ButtonUtils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.misc.StringUtils;
import com.midavel.tools.view.BitrixProgressBar;
import com.midavel.tools.view.ViewUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Some;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Listens in two roles: as a global-layout listener, so the title's right margin follows the
 * right-button container's width, and as an AppConfig observer, so the menu icon and bar
 * background refresh when the configuration changes.
 */
public class ActionBar implements AppConfig.ConfigurationObserver,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Root view that holds the top bar; getActionbarContainer returns it, and it becomes null once
     * destroy has run.
     */
    private ViewGroup actionbarContainer;

    /**
     * Resolves the theme's actionBarSize attribute and converts its complex dimension to whole
     * pixels for the current display metrics; e.g. 56dp on a density-3.0 screen gives 168. A theme
     * without the attribute throws instead of yielding a zero height.
     */
    public static int actionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
            throw new IllegalStateException("cannot resolve attribute R.attr.actionBarSize");
        return TypedValue.complexToDimensionPixelSize(
                tv.data,
                context.getResources().getDisplayMetrics()
        );
    }

    public static void setStatusBarBackground(Option<Drawable> action_bar_background) {
        final AppActivity appActivity = AppActivity.instance;
        Drawable drawable = action_bar_background
                .filter(ColorDrawable.class::isInstance)
                .map(d -> d.getConstantState().newDrawable())
                .getOrElse(() -> {
                    final AppConfig.ControllerSettings cs = appActivity.getAppConfig().controllerSettings;
                    final int backgroundColor;
                    if (cs == null || cs.navigationBarBackground == null) {
                        backgroundColor = Color.BLACK;
                    } else {
                        backgroundColor = cs.navigationBarBackground.color;
                    }
                    return new ColorDrawable(backgroundColor);
                });
    }

    /**
     * Chooses which container addView fills and which stored button list it replaces.
     */
    public enum ButtonType {LEFT, RIGHT}

    /**
     * CENTER also hides the title while notifiers are enabled; see updateTitleBarVisibility.
     */
    public enum NotifierGravity {RIGHT, CENTER}

    private AppActivity activity;
    private ViewGroup topBar;
    private View menuClosePanelTouchInterceptor;
    private LinearLayout leftButtonContainer;
    private LinearLayout rightButtonContainer;
    private LinearLayout titleBar;
    private BitrixProgressBar titleProgress;
    private SimpleDraweeView titleIconView;
    private ScalableTextView titleCaptionView;
    private ScalableTextView titleDescriptionView;
    private ImageView contextMenuIcon;
    private LinearLayout notifierContainer;
    private ViewTreeObserver viewTreeObserver;
    /**
     * Starts empty, and an empty title keeps the title bar hidden even when showTitleBar is
     * called.
     */
    private String title = "";
    private String description = "";
    private FrameLayout chatContainer;
    private NoticeIconButton buttonChat;
    private FrameLayout infoContainer;
    private NoticeIconButton buttonInfo;
    private ActionBarButton leftMenuOpenButton;
    /**
     * Read both when placing the notifier container and when deciding whether the title may show.
     */
    private NotifierGravity notifierGravity = NotifierGravity.CENTER;
    /**
     * Holds every Rx subscription this bar creates, including close-button subscriptions made on
     * each notification click; destroy clears them all at once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Last list placed in the left container; none means nothing is placed, and removeLeftButton
     * only touches views when this was some.
     */
    private Option<List<View>> leftButtons = Option.none();
    private Option<List<View>> rightButtons = Option.none();
    /**
     * Selects the navigator that the back, close and notification-page actions act on.
     */
    private String navigatorLevel;
    /**
     * Computed once in the constructor and never changed afterwards.
     */
    private boolean notifiersEnabled;
    private ViewGroup toolBar;
    /**
     * Besides click handling, its presence decides whether the context-menu arrow is shown.
     */
    private Option<Page.TitleOnClickListener> titleOnClickListener = Option.none();
    /**
     * Set from the BitrixMobile stream; until a URL arrives, clicks on the notifications button do
     * nothing.
     */
    private Option<String> notificationPageUrl = Option.none();
    private SearchBar searchBar;

    /**
     * Unlike most setters, this changes views directly instead of posting, so construction belongs
     * on the main thread.
     */
    public ActionBar(AppActivity activity, Page page, PageFragmentView pageFragmentView) {
        this.activity = activity;
        this.navigatorLevel = page.getNavigatorLevel();

        final AppConfig appConfig = activity.getAppConfig();
        final Resources resources = activity.getResources();

        // Notifiers are enabled only when all three hold: the navigator stack has no bottom bar,
        // the useInformers resource flag is true, and the page sits on a primary navigation layer.
        this.notifiersEnabled = !activity.getNavigatorStack().withBottomBar
                && resources.getBoolean(R.bool.useInformers)
                && page.layer().is(NavigationLayer::isPrimary);

        actionbarContainer = pageFragmentView.getActionbarContainer();

        topBar = actionbarContainer.findViewById(R.id.topBar);

        searchBar = new SearchBar(
                activity,
                pageFragmentView.getSearchBar()
        );

        toolBar = pageFragmentView.toolBar();
        menuClosePanelTouchInterceptor = pageFragmentView.menuClosePanelTouchInterceptor();

        // Needs toolBar already assigned above, because it sets that view's background.
        setupToolbarBackground();


        leftButtonContainer = topBar.findViewById(R.id.leftButtonContainer);
        rightButtonContainer = topBar.findViewById(R.id.rightButtonContainer);
        titleBar = topBar.findViewById(R.id.titleLayout);
        titleProgress = topBar.findViewById(R.id.title_progress);
        titleIconView = topBar.findViewById(R.id.titleIcon);
        titleCaptionView = topBar.findViewById(R.id.pageTitle);
        titleDescriptionView = topBar.findViewById(R.id.pageDescription);
        contextMenuIcon = topBar.findViewById(R.id.contextMenuIcon);
        notifierContainer = topBar.findViewById(R.id.notifications);

        // Every layout pass in the tree then calls onGlobalLayout. The observer instance is kept
        // so destroy removes the listener from the same object it was added to.
        viewTreeObserver = rightButtonContainer.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(this);

        // The title starts with no background. A ripple is added only when setTitleOnClickListener
        // receives a listener.
        titleBar.setBackground(null);

        // Ripples exist from Lollipop on. On older versions null means no pressed feedback.
        Drawable background =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? ButtonUtils.createRippleDrawable(resources.getColor(R.color.actionbar_iconbutton_background_pressed))
                        : null;

        // IM Button

        chatContainer = topBar.findViewById(R.id.btnIm);
        chatContainer.setBackground(background);

        ButtonSetting chatSettings = new ButtonSetting();
        chatSettings.icon = BitmapFactory.decodeResource(resources, R.drawable.ic_im);
        chatSettings.badgeCode = "messages";
        buttonChat = new NoticeIconButton(activity, chatSettings);
        // The bus delivers badge updates for every code. This filter keeps only the "messages"
        // code and posts the update to the UI handler, so the icon and counter change on the main
        // thread whichever thread posts the event.
        JavascriptEventModule.events.subscribe(buttonChat, BadgeButtonUpdated.class, b -> {
            if (buttonChat.settings.badgeCode != null && buttonChat.settings.badgeCode.equals(b.badgeCode)) {
                Utils.UI_HANDLER.post(() -> updateChatCounter(b.badgeValue));
            }
        });
        chatContainer.addView(buttonChat);
        initChatButton();

        // Notifications Button

        infoContainer = topBar.findViewById(R.id.btnInfo);
        // A Drawable keeps a single callback view, so the info button gets its own copy from the
        // constant state instead of sharing the chat button's instance.
        infoContainer.setBackground(background != null ? background.getConstantState().newDrawable() : null);

        ButtonSetting infoSettings = new ButtonSetting();
        infoSettings.icon = BitmapFactory.decodeResource(resources, R.drawable.ic_info);
        infoSettings.badgeCode = "notifications";
        buttonInfo = new NoticeIconButton(activity, infoSettings);
        JavascriptEventModule.events.subscribe(buttonInfo, BadgeButtonUpdated.class, b -> {
            if (buttonInfo.settings.badgeCode != null && buttonInfo.settings.badgeCode.equals(b.badgeCode)) {
                Utils.UI_HANDLER.post(() -> updateInfoCounter(b.badgeValue));
            }
        });

        infoContainer.addView(buttonInfo);
        initNotificationButton();

        // Menu Button

        leftMenuOpenButton = createLeftMenuOpenButton();
        // On the navigator's first page this puts the menu-open button on the left, or centres the
        // title for tab apps. Other pages start with no left buttons.
        setLeftButton(handleTabInterface(page, Option.none()));

        appConfig.registerConfigurationObserver(this);

        // Bar heights are re-read from the theme after each configuration change, e.g. a rotation
        // that changes actionBarSize. Changes that arrive while the main thread is busy are
        // dropped rather than buffered.
        subscriptions.add(
                activity.onConfigurationChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .onBackpressureDrop()
                        .subscribe(RxUtils.onNextSubscriber(newConfig -> updateHeight()))
        );

        // The latest URL wins; the notifications button reads the field at click time.
        subscriptions.add(
                BitrixMobile.onNotificationPageUrlSet().subscribe(RxUtils.onNextSubscriber(
                        url -> notificationPageUrl = Option.some(url)
                ))
        );


        AppConfig.ControllerSettings cs = appConfig.controllerSettings;
        final AppConfig.ControllerSettings.NavigationBarBackground navigationBarBackground = cs.navigationBarBackground;
        Drawable navigationBarDrawable = AppConfig
                .createBackgroundConsideringLargeScreens(
                        activity,
                        navigationBarBackground.color,
                        navigationBarBackground.image,
                        navigationBarBackground.imageLarge
                );

        topBar.setBackground(navigationBarDrawable);
        // The search bar uses the same background drawable as the top bar, so both show the same
        // background.
        searchBar.setBackground(activity, navigationBarDrawable);
        titleCaptionView.setTextColor(cs.titleColor);
        titleDescriptionView.setTextColor(cs.detailTitleColor);
        contextMenuIcon.setColorFilter(cs.titleColor);

        // The toolbar starts hidden and empty; addRightButtons shows it only for pages whose right
        // buttons go there.
        toolBar.setVisibility(View.GONE);
        toolBar.removeAllViews();
    }

    /**
     * Removes the layout listener, drops the three buttons' bus subscriptions and all Rx
     * subscriptions, unregisters the config observer and detaches click handlers before nulling
     * references. Setters that check activity for null then return without touching views.
     */
    public void destroy() {
        if (viewTreeObserver != null) {
            viewTreeObserver.removeOnGlobalLayoutListener(this);
            viewTreeObserver = null;
        }
        JavascriptEventModule.events.unsubscribe(leftMenuOpenButton);
        JavascriptEventModule.events.unsubscribe(buttonChat);
        JavascriptEventModule.events.unsubscribe(buttonInfo);
        // clear() unsubscribes every member and empties the composite.
        subscriptions.clear();
        activity.getAppConfig().unregisterConfigurationObserver(this);
        titleOnClickListener = Option.none();
        titleBar.setOnClickListener(null);
        leftMenuOpenButton.setOnClickListener(null);
        // Button views may outlive this bar, so their click handlers are removed rather than left
        // in place.
        Fn.ifSome(rightButtons, a -> {
            for (View el : a) {
                el.setOnClickListener(null);
            }
        });
        Fn.ifSome(leftButtons, a -> {
            for (View el : a) {
                el.setOnClickListener(null);
            }
        });
        searchBar.destroy();
        actionbarContainer = null;
        topBar = null;
        searchBar = null;
        menuClosePanelTouchInterceptor = null;
        chatContainer = null;
        infoContainer = null;
        buttonInfo = null;
        buttonChat = null;
        leftMenuOpenButton = null;
        leftButtons = Option.none();
        rightButtons = Option.none();
        notificationPageUrl = Option.none();
        activity = null;
    }

    /**
     * The title's right margin equals the right-button container's width, so a long title ends
     * before the buttons start.
     */
    @Override
    public void onGlobalLayout() {
        updateTitleRightMargin(rightButtonContainer.getWidth());
    }

    public AppActivity getActivity() {
        return activity;
    }

    @Override
    public void onAppConfigChanged() {
        // Only a menu button that is an ImageButton gets the refreshed icon; any other button type
        // keeps its current icon.
        Fn.ifSome(Fn.tryCast(leftMenuOpenButton, ImageButton.class), b -> {
            Utils.UI_HANDLER.post(() -> b.setImageBitmap(getLeftMenuOpenButtonIcon()));
        });

        final AppConfig appConfig = activity.getAppConfig();
        // The drawable is built on the calling thread and applied in the posted task. The null
        // checks there cover a destroy that runs before the task does.
        final Drawable backgroundDrawable = AppConfig.createBackgroundConsideringLargeScreens(
                activity,
                appConfig.controllerSettings.navigationBarBackground.color,
                appConfig.controllerSettings.navigationBarBackground.image,
                appConfig.controllerSettings.navigationBarBackground.imageLarge
        );

        Utils.UI_HANDLER.post(() -> {
            if (actionbarContainer != null)
                actionbarContainer.requestLayout();
            if (topBar != null)
                topBar.setBackground(backgroundDrawable);
        });
    }

    /**
     * Uses the toolbar's own colour, image and large-screen image from the controller settings,
     * separate from the navigation-bar background.
     */
    private void setupToolbarBackground() {
        final AppConfig.ControllerSettings.ToolbarBackground toolbarBackground = activity
                .getAppConfig()
                .controllerSettings
                .toolbarBackground;

        Drawable background = AppConfig.createBackgroundConsideringLargeScreens(
                activity,
                toolbarBackground.color,
                toolbarBackground.image,
                toolbarBackground.imageLarge
        );

        toolBar.setBackground(background);
    }

    /**
     * The "menu" badge code is what onBadgeMenuButtonUpdated matches against. throttleFirst keeps
     * only the first click in each 1000 ms window, e.g. clicks at 0, 400 and 1200 ms open the
     * drawer at 0 and 1200 only. The handler runs on the io scheduler.
     */
    private ActionBarButton createLeftMenuOpenButton() {
        ButtonSetting buttonSetting = new ButtonSetting();
        buttonSetting.position = ButtonSetting.Position.LEFT;
        buttonSetting.icon = getLeftMenuOpenButtonIcon();
        buttonSetting.badgeCode = "menu";
        ActionBarButton button = new CustomButtonFactory(activity)
                .getButtonFromSettings(buttonSetting);
        subscriptions.add(
                button.onButtonClicked()
                        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .subscribe(v -> {
                            activity.drawerController.openLeft();
                            JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
                        })
        );
        // The bus subscription is keyed by the button object, which is what destroy passes to
        // unsubscribe.
        JavascriptEventModule.events.subscribe(button, BadgeButtonUpdated.class, e -> {
            onBadgeMenuButtonUpdated(e.badgeCode, e.badgeValue);
        });
        return button;
    }

    private void onBadgeMenuButtonUpdated(String badgeCode, int badgeValue) {
        // Ignores events for other badge codes. The counter is updated on the UI handler, as with
        // the chat and info buttons.
        if (leftMenuOpenButton.settings.badgeCode != null && leftMenuOpenButton.settings.badgeCode.equals(badgeCode)) {
            Utils.UI_HANDLER.post(() -> leftMenuOpenButton.setBadgeCounter(badgeValue));
        }
    }

    /**
     * Keeps the top bar, the toolbar and the menu-close touch interceptor at one shared height,
     * re-read from the theme.
     */
    private void updateHeight() {
        updateHeight(topBar);
        updateHeight(toolBar);
        updateHeight(menuClosePanelTouchInterceptor);
    }

    /**
     * Needs the view to already have layout params. Calling setLayoutParams again is what makes
     * the new height take effect.
     */
    private void updateHeight(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = actionBarHeight(activity);
        view.setLayoutParams(layoutParams);
    }

    private Bitmap getLeftMenuOpenButtonIcon() {
        return activity.getAppConfig().buttons.types.get("menu");
    }

    /**
     * Uses the bundled close icon and passes isCloseButton true, so a click removes the current
     * page and every page after it.
     */
    public void createCloseModalDefaultButton(Page page) {
        final Bitmap icon
                = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_page);
        final ButtonSetting buttonSetting = new ButtonSetting();
        buttonSetting.icon = icon;
        createSpecificLeftButton(buttonSetting, page, true);
    }

    /**
     * The settings are built from the JSON {"type":"back"}, the same way as a button described in
     * JSON. If building that JSON throws, the bundled back-arrow icon is used instead.
     */
    public void createBackButton(Page page) {
        ButtonSetting buttonSetting;
        try {
            JSONObject data = new JSONObject();
            data.put("type", "back");
            buttonSetting = new ButtonSetting(data);
        } catch (JSONException e) {
            e.printStackTrace();
            final Bitmap icon
                    = BitmapFactory.decodeResource(activity.getResources(), R.drawable.b_back_arrow);
            buttonSetting = new ButtonSetting();
            buttonSetting.icon = icon;
        }
        createSpecificLeftButton(buttonSetting, page, false);
    }

    /**
     * The button is not placed here. It is stored on the page through setLeftButton and appears
     * when addLeftButtons later runs for that page. Clicks are throttled to one per second, then
     * either close the page and all later pages or switch to the previous page, then post the
     * button's JS click event.
     */
    private void createSpecificLeftButton(
            ButtonSetting buttonSetting,
            Page page,
            boolean isCloseButton
    ) {
        final ActionBarButton backButton = new CustomButtonFactory(activity)
                .getButtonFromSettings(buttonSetting);
        subscriptions.add(
                backButton.onButtonClicked()
                        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .subscribe(FabricUtils.fabricSubscriber(v -> {
                            if (isCloseButton) {
                                activity.getNavigator(navigatorLevel).removeCurrentAndSubsequentPages();
                            } else {
                                activity.getNavigator(navigatorLevel).switchToPreviousPage();
                            }
                            JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
                        }))
        );

        // A one-element list, because the page stores its left buttons as a list.
        final List<View> contextButtons = new ArrayList<>();
        contextButtons.add(backButton);

        page.setLeftButton(Option.some(contextButtons));
    }

    /**
     * Only the navigator's first page is changed. In a non-tab app, the page's own buttons are
     * replaced by the menu button alone, e.g. [X] becomes [menu]. In a tab app the input is kept
     * and the page title is centred. With a null activity the input comes back unchanged.
     */
    private Option<List<View>> handleTabInterface(Page page, Option<List<View>> pageContext) {
        if (activity != null
                && page == activity.getNavigator(navigatorLevel).getFirstPage()) {

            // App Interface: legacy
            // App Interface: tabs

            if (!activity.siteMap.get().isTabInterface()) {
                List<View> contextButtons = new ArrayList<>();
                contextButtons.add(leftMenuOpenButton);
                pageContext = Option.some(contextButtons);
            } else {
                page.setTitleGravity(Page.TitleGravity.CENTER);
            }
        }
        return pageContext;
    }

    void addLeftButtons(Page page) {
        setLeftButton(handleTabInterface(page, page.getLeftButton()));
    }

    void addRightButtons(Page page) {
        // After destroy, activity is null and the call does nothing.
        if (activity == null) return;
        Fn.OptionMatcher.optionSwitch(page.getRightButton())
                .caseSome(contextButtons -> {
                    // Buttons go to the toolbar only when all five hold: primary layer, the
                    // usingModernStyleFlag resource, the stored modern-style preference, a
                    // non-modal page, and a page that uses modern style. Any one false puts them
                    // in the right container.
                    boolean buttonsInToolbar = page.layer().is(NavigationLayer::isPrimary)
                            && activity.getResources().getBoolean(R.bool.usingModernStyleFlag)
                            && activity.mPref.getModernStyleFlag()
                            && !page.isModal()
                            && page.isUsingBx24ModernStyle();

                    // The reset is queued before the additions below, and UI-thread tasks run in
                    // queue order, so the toolbar is emptied before it is refilled.
                    activity.runOnUiThread(() -> {
                        toolBar.setVisibility(buttonsInToolbar ? View.VISIBLE : View.GONE);
                        toolBar.removeAllViews();
                    });

                    if (buttonsInToolbar) {
                        // Emptying the right container first keeps the same buttons out of both
                        // places.
                        removeRightButton();
                        activity.runOnUiThread(() -> {
                            for (View view : contextButtons) {
                                toolBar.addView(view);
                            }
                        });
                    } else {
                        setRightButton(Option.some(contextButtons));
                    }
                })
                .caseNone(() -> {
                    activity.runOnUiThread(() -> {
                        toolBar.setVisibility(View.GONE);
                        toolBar.removeAllViews();
                    });
                    // With no right buttons, both the toolbar and the right container end up
                    // empty.
                    removeRightButton();
                });
    }

    public void showTitleBar() {
        // Posting to titleBar defers the change to the view's queue. Whether the bar actually
        // shows still depends on the title and the notifier gravity.
        titleBar.post(() -> updateTitleBarVisibility(true));
    }

    public void hideTitleBar() {
        titleBar.post(() -> updateTitleBarVisibility(false));
    }

    /**
     * Example: title "Inbox", empty description, notifiers disabled, no click listener. The title
     * bar shows, while the description and arrow are gone. With notifiers enabled and CENTER
     * gravity, the title bar is hidden whatever the title.
     */
    private void updateTitleBarVisibility(boolean useVisible) {
        boolean isNotificationsCenterGravity = notifiersEnabled && notifierGravity == NotifierGravity.CENTER;
        boolean shouldShowTitleBar = useVisible && !title.isEmpty() && !isNotificationsCenterGravity;

        // Skips null views instead of throwing.
        Action2<View, Boolean> showHide = (view, shouldShow) -> {
            if (view != null) {
                view.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
        };

        showHide.call(titleBar, shouldShowTitleBar);
        showHide.call(titleDescriptionView, shouldShowTitleBar && !description.isEmpty());
        showHide.call(contextMenuIcon, shouldShowTitleBar && titleOnClickListener.isDefined());
    }

    void showNotifiers() {
        // The container is shown only when notifiers are enabled; the title's visibility is
        // recomputed either way.
        if (notifiersEnabled) {
            notifierContainer.setVisibility(View.VISIBLE);
        }
        updateTitleBarVisibility(true);
    }

    void hideNotifiers() {
        notifierContainer.setVisibility(View.GONE);
        updateTitleBarVisibility(true);
    }

    private void setLeftButton(Option<List<View>> leftButton) {
        // none clears the left side, and some replaces whatever was there.
        Fn.OptionMatcher.optionSwitch(leftButton)
                .caseSome(contextButtons -> addView(ButtonType.LEFT, contextButtons))
                .caseNone(() -> removeLeftButton());
    }

    private void setRightButton(Option<List<View>> rightButton) {
        Fn.OptionMatcher.optionSwitch(rightButton)
                .caseSome(contextButtons -> addView(ButtonType.RIGHT, contextButtons))
                .caseNone(() -> removeRightButton());
    }

    private void removeLeftButton() {
        // The field is cleared at once, while the views are cleared on the UI thread only if
        // something had been placed. The minimum width drops to a third of the bar height, e.g.
        // 168 / 3 = 56 px, using integer division.
        Option<List<View>> prevLeft = leftButtons;
        leftButtons = Option.none();
        Fn.ifSome(prevLeft, a -> {
            activity.runOnUiThread(() -> {
                leftButtonContainer.removeAllViews();
                leftButtonContainer.setMinimumWidth(actionBarHeight(activity) / 3);
            });
        });
    }

    public void removeRightButton() {
        Option<List<View>> prevRight = rightButtons;
        rightButtons = Option.none();
        Fn.ifSome(prevRight, a -> {
            activity.runOnUiThread(() -> {
                rightButtonContainer.removeAllViews();
                rightButtonContainer.setMinimumWidth(actionBarHeight(activity) / 3);
            });
        });
    }

    private void addView(ButtonType type, List<View> actionBarButtons) {
        // A null list or a destroyed bar makes this a no-op. The height is read once, before the
        // UI task is queued.
        if (actionBarButtons == null || activity == null) return;
        final int actionBarHeight = actionBarHeight(activity);
        if (type == ButtonType.LEFT) {
            Option<List<View>> prevLeft = leftButtons;
            leftButtons = Option.some(actionBarButtons);
            activity.runOnUiThread(() -> {
                // Old views are removed only if a list was stored before. The container's minimum
                // width then equals the bar height, e.g. 168 px.
                Fn.ifSome(prevLeft, a -> leftButtonContainer.removeAllViews());
                for (View view : actionBarButtons) {
                    ViewUtils.show(view, leftButtonContainer);
                }
                leftButtonContainer.setMinimumWidth(actionBarHeight);
            });
        } else if (type == ButtonType.RIGHT) {
            Option<List<View>> prevRight = rightButtons;
            rightButtons = Option.some(actionBarButtons);
            activity.runOnUiThread(() -> {
                Fn.ifSome(prevRight, a -> rightButtonContainer.removeAllViews());
                for (View view : actionBarButtons) {
                    ViewUtils.show(view, rightButtonContainer);
                }
                rightButtonContainer.setMinimumWidth(actionBarHeight);
            });
        }
    }

    /**
     * Assumes the title bar sits in a RelativeLayout. Example: container width 240 with margin 0
     * sets 240, and the next pass sees 240 == 240 and skips setLayoutParams, which would otherwise
     * request a new layout and fire onGlobalLayout again.
     */
    private void updateTitleRightMargin(int rightMargin) {
        RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams)
                titleBar.getLayoutParams();
        if (titleLayoutParams.rightMargin != rightMargin) {
            titleLayoutParams.rightMargin = rightMargin;
            titleBar.setLayoutParams(titleLayoutParams);
        }
    }

    void setBackground(Option<Drawable> maybeImage) {
        // Does nothing after destroy or when the config has no navigation-bar background.
        Utils.UI_HANDLER.post(() -> {
            if (activity == null) return;

            final AppConfig appConfig = activity.getAppConfig();
            final AppConfig.ControllerSettings.NavigationBarBackground navigationBarBackground = appConfig.controllerSettings.navigationBarBackground;

            if (navigationBarBackground == null)
                return;

            // A supplied drawable is turned into a new drawable from its constant state. Without
            // one, the config's colour and images are used.
            final Drawable drawable = maybeImage
                    .map(i -> i.getConstantState().newDrawable())
                    .getOrElse(() -> AppConfig.createBackgroundConsideringLargeScreens(
                            activity,
                            navigationBarBackground.color,
                            navigationBarBackground.image,
                            navigationBarBackground.imageLarge
                    ));
            topBar.setBackground(drawable);
            searchBar.setBackground(activity, drawable);
        });
    }

    void setTitle(final String title) {
        // The title must not be null, since equals is called on it. An unchanged title is ignored.
        // Visibility is recomputed only when the bar is already visible, so a hidden bar stays
        // hidden until showTitleBar.
        titleCaptionView.post(() -> {
            if (titleBar != null && titleCaptionView != null && !title.equals(this.title)) {
                this.title = title;
                titleCaptionView.setText(title);
                if (titleBar.getVisibility() == View.VISIBLE) {
                    updateTitleBarVisibility(true);
                }
            }
        });
    }

    void setTitleColor(Option<Integer> titleColor) {
        // none falls back to the config's title colour. The context-menu arrow is tinted with the
        // same colour as the caption.
        Utils.UI_HANDLER.post(() -> {
            if (activity != null) {
                int titleColorDefault = activity.getAppConfig().controllerSettings.titleColor;
                titleCaptionView.setTextColor(titleColor.getOrElse(titleColorDefault));
                contextMenuIcon.setColorFilter(titleColor.getOrElse(titleColorDefault));
            }
        });
    }

    void setTitleIcon(PageModel.PageTitleParams pageTitleParams) {
        // Three outcomes: with no image URL and no usable letter text the icon is hidden and
        // cleared; letter mode sets a coloured background and a round placeholder built from the
        // text's abbreviation; a remaining URL is loaded through Fresco.
        if (TextUtils.isEmpty(pageTitleParams.imageUrl) && (!pageTitleParams.useLetterImage || TextUtils.isEmpty(pageTitleParams.text))) {
            activity.runOnUiThread(() -> {
                titleIconView.setVisibility(View.GONE);
                titleIconView.setImageURI((String) null);
            });
        } else {
            if (pageTitleParams.useLetterImage) {
                String freeText = Utils.getHtmlFreeText(pageTitleParams.text);
                // The background colour comes from imageColor, with a fixed fallback colour passed
                // to Colors.intColor.
                int backgroundColor = Colors.intColor(pageTitleParams.imageColor, Color.parseColor("#556574"));
                activity.runOnUiThread(() -> {
                    titleIconView.getHierarchy().setBackgroundImage(new ColorDrawable(backgroundColor));
                    titleIconView.getHierarchy().setPlaceholderImage(TextDrawable.builder()
                            .beginConfig()
                            .toUpperCase()
                            .textColor(Color.WHITE)
                            .bold()
                            .endConfig()
                            .buildRound(StringUtils.createNameAbbreviation(freeText), backgroundColor));
                });
            }
            String url = pageTitleParams.imageUrl;
            String finalURL;
            // A URL whose last path segment is "blank.gif" counts as no image, so the icon is
            // cleared rather than loaded; an empty or missing URL takes the same path.
            if (!TextUtils.isEmpty(url) && !"blank.gif".equals(Uri.parse(url).getLastPathSegment())) {
                finalURL = UrlRecognizer.getFinalURL(url);
            } else {
                finalURL = null;
            }

            activity.runOnUiThread(() -> {
                if (finalURL != null) {
                    // Passing the old controller lets Fresco reuse it instead of building a new
                    // one for each title change.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(titleIconView.getController())
                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(finalURL)).build())
                            .build();
                    titleIconView.setController(controller);
                } else {
                    // The icon still becomes visible, so a letter placeholder, if one was set, is
                    // what shows.
                    titleIconView.setImageURI((String) null);
                }
                titleIconView.setVisibility(View.VISIBLE);
            });
        }
    }

    void setTitleOnClickListener(Option<Page.TitleOnClickListener> titleOnClickListener) {
        // The field is stored at once because updateTitleBarVisibility reads it to decide whether
        // the arrow shows. The views change on the UI thread.
        this.titleOnClickListener = titleOnClickListener;
        Fn.OptionMatcher.optionSwitch(titleOnClickListener)
                .caseSome(c -> {
                    if (activity != null) {
                        final int rippleColor = activity.getResources()
                                .getColor(R.color.actionbar_iconbutton_background_pressed);
                        // With a listener, the title becomes clickable and gets a ripple on
                        // Lollipop and later. Without one it is disabled and the arrow hidden, but
                        // its background is left as it was.
                        activity.runOnUiThread(() -> {
                            titleBar.setOnClickListener(v -> c.call());
                            titleBar.setEnabled(true);
                            Drawable background =
                                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                                            ? ButtonUtils.createRippleDrawable(rippleColor)
                                            : null;
                            titleBar.setBackground(background);
                            contextMenuIcon.setVisibility(View.VISIBLE);
                        });
                    }
                })
                .caseNone(() -> {
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            titleBar.setOnClickListener(null);
                            titleBar.setEnabled(false);
                            contextMenuIcon.setVisibility(View.GONE);
                        });
                    }
                });
    }

    void setDescription(String description) {
        // An unchanged description is ignored. Visibility follows emptiness here, but
        // updateTitleBarVisibility can still hide it when the title bar is hidden.
        titleDescriptionView.post(() -> {
            if (!description.equals(this.description)) {
                this.description = description;
                titleDescriptionView.setText(description);
                titleDescriptionView.setVisibility(
                        description.isEmpty() ? View.GONE : View.VISIBLE
                );
            }
        });
    }

    void setDescriptionColor(Option<Integer> descriptionColor) {
        // none falls back to the config's detail-title colour.
        Utils.UI_HANDLER.post(() -> {
            if (activity != null) {
                int detailTitleColor = activity.getAppConfig().controllerSettings.detailTitleColor;
                titleDescriptionView.setTextColor(
                        descriptionColor.getOrElse(detailTitleColor));
            }
        });
    }

    /**
     * In the LEFT case the title sits right of the left buttons. In the CENTER case it is centred
     * in the parent. Each case clears the other rule first, since RelativeLayout keeps rules that
     * are not reset.
     */
    void setTitleBarGravity(Page.TitleGravity titleBarGravity) {
        // Runs on the title bar's queue, so an unknown gravity throws there rather than in the
        // caller. Passing 0 as a rule's anchor removes that rule.
        titleBar.post(() -> {
            switch (titleBarGravity) {
                case LEFT:
                    RelativeLayout.LayoutParams params1 =
                            (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                    params1.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    params1.addRule(RelativeLayout.RIGHT_OF, leftButtonContainer.getId());
                    titleBar.setLayoutParams(params1);
                    break;
                case CENTER:
                    RelativeLayout.LayoutParams params2 =
                            (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
                    params2.addRule(RelativeLayout.RIGHT_OF, 0);
                    params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    titleBar.setLayoutParams(params2);
                    break;
                default:
                    throw new IllegalStateException(
                            String.format("unhandled title gravity: %s", titleBarGravity));
            }
        });
    }

    /**
     * Resets the title to a plain text title: colour from the model, or the config when it can't
     * be used; no description; icon parameters from a fresh PageTitleParams; no click listener;
     * and progress coloured from the model or the text colour.
     */
    public void setComponentTitleModel(TitleModel titleModel) {
        int textColor = Colors.intColor(
                titleModel.textColor,
                activity.getAppConfig().controllerSettings.titleColor
        );
        setTitleColor(Option.some(textColor));
        setTitle(titleModel.text);
        setDescription("");
        setTitleIcon(new PageModel.PageTitleParams());
        setTitleOnClickListener(Some.none());
        setTitleProgress(titleModel.useProgress, titleModel.progressColor, textColor);
        showTitleBar();
    }

    /**
     * The progress colour is parsed from the string, with textColor as the fallback; visibility
     * follows useProgress.
     */
    public void setTitleProgress(boolean useProgress, String color, int textColor) {
        Utils.UI_HANDLER.post(() -> {
            titleProgress.setColor(Colors.intColor(color, textColor));
            titleProgress.setVisibility(useProgress ? View.VISIBLE : View.GONE);
        });
    }

    void setNotificationsGravity(NotifierGravity gravity) {
        // The field is set before the UI task runs, and the task reads the field rather than the
        // argument, so it applies the latest gravity when several calls are queued.
        this.notifierGravity = gravity;
        if (notifierContainer != null) {
            activity.runOnUiThread(() -> {
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) notifierContainer.getLayoutParams();
                // RIGHT aligns the container to the parent's right edge and moves the chat button
                // to the end. CENTER centres the container and moves the info button to the end.
                if (notifierGravity == NotifierGravity.RIGHT) {
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    notifierContainer.removeView(chatContainer);
                    notifierContainer.addView(chatContainer);
                } else if (notifierGravity == NotifierGravity.CENTER) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    notifierContainer.removeView(infoContainer);
                    notifierContainer.addView(infoContainer);
                }
                notifierContainer.setLayoutParams(params);
            });
        }
    }

    private void initNotificationButton() {
        // For each throttled click with a known URL: post the JS "onNotificationsOpen" event,
        // build a modal centred web page with a close cross on the right, reload that page on
        // refresh signals, and push it onto this bar's navigator.
        subscriptions.add(
                buttonInfo.onButtonClicked()
                        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .subscribe(v -> Fn.ifSome(notificationPageUrl, url -> {
                            // JS API, BX24 Modern Style: "notifications"
                            JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent(
                                    "onNotificationsOpen"));
                            WebViewFragment webView = new WebViewFragment();
                            webView.setInitialUrl(url);
                            WebViewPage page = new WebViewPage(activity, webView, navigatorLevel);
                            page.setUsingBx24ModernStyle(activity.mPref.getModernStyleFlag());
                            page.setIsModal(true);
                            page.setTitleGravity(Page.TitleGravity.CENTER);
                            page.setDiscardOnOpeningNewPage(true);
                            page.setCloseModalButtonDefault(false);

                            // Cross
                            final ButtonSetting buttonSetting = new ButtonSetting();
                            buttonSetting.icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.close_page);
                            final ActionBarButton closeButton = new CustomButtonFactory(activity)
                                    .getButtonFromSettings(buttonSetting);
                            subscriptions.add(
                                    closeButton.onButtonClicked()
                                            .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                                            .observeOn(Schedulers.io())
                                            .subscribe(n -> activity.getNavigator(navigatorLevel)
                                                    .removeCurrentAndSubsequentPages())
                            );
                            List<View> closeButtons = new ArrayList<>();
                            closeButtons.add(closeButton);
                            page.setRightButton(Option.some(closeButtons));

                            // JS API, BX24 Modern Style: "notifications"
                            Subscription sub = BitrixMobile.onNotificationPageRefresh()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            RxUtils.onNextSubscriber(p -> webView.webView().reload())
                                    );

                            // take(1) ends the watch at the first removal of this page, which also
                            // stops the refresh-reload subscription.
                            Navigator.onPageRemove.filter(page::equals).take(1).subscribe(p -> sub.unsubscribe());
                            activity.getNavigator(navigatorLevel).addPage(page);
                        }))
        );
    }

    private void initChatButton() {
        subscriptions.add(
                buttonChat.onButtonClicked()
                        .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .subscribe(v -> {
                            // The right drawer opens only when the stored modern-style preference
                            // is set; otherwise the click does nothing.
                            if (activity.mPref.getModernStyleFlag()) {
                                activity.drawerController.openRight();
                            }
                        })
        );
    }

    // BX24 Modern Style: notifications
    private void updateInfoCounter(int notificationsCount) {
        // A count of 1 or more switches to the "on" icon, e.g. 3 shows that icon with badge 3. A
        // count of 0 or less keeps the plain icon. After destroy, activity is null and nothing
        // changes.
        if (activity != null) {
            Bitmap icon = notificationsCount >= 1
                    ? BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_info_on)
                    : BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_info);
            buttonInfo.updateContentIcon(icon);
            buttonInfo.setBadgeCounter(notificationsCount);
        }
    }

    private void updateChatCounter(int messagesCount) {
        // Same rule as updateInfoCounter: 1 or more shows the "on" chat icon, anything lower the
        // plain one, and the badge is set to the count.
        if (activity != null) {
            Bitmap icon = messagesCount >= 1
                    ? BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_im_on)
                    : BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_im);
            buttonChat.updateContentIcon(icon);
            buttonChat.setBadgeCounter(messagesCount);
        }
    }

    /**
     * Opening turns the arrow from 0 to 180 degrees around its centre, closing turns it from 180
     * back to 0; duration is in milliseconds. Fill-after keeps the final angle once the animation
     * ends.
     */
    public void rotateContextMenuIcon(int duration, boolean opening) {
        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setFillAfter(true);
        animSet.setFillEnabled(true);

        Animation animation = new RotateAnimation(
                opening ? 0.0f : 180f,
                opening ? 180f : -0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );

        animation.setDuration(duration);
        animation.setFillAfter(true);
        animSet.addAnimation(animation);

        contextMenuIcon.post(() -> contextMenuIcon.startAnimation(animSet));
    }

    public ViewGroup getActionbarContainer() {
        return actionbarContainer;
    }

    /**
     * Returns null once destroy has run.
     */
    public SearchBar getSearchBar() {
        return searchBar;
    }
}
