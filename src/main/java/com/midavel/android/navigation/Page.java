/*
 * Page holds one navigator page's title-bar state and menu, and applies each change to an
 * ActionBar built from the PageFragment's view. The constructor wraps the content fragment in a
 * PageFragment and derives every view observable from that fragment's single view stream. Setters
 * first store the value in a field, then push it to the bar through actionBar.take(1). showMenu
 * and hideMenu animate the drop-down menu, and while it is open the page listens for the back key
 * and for tab switches. dispose tears this down and swaps every observable for an empty one, so
 * later setter calls emit nothing and change no views.
 */
package com.midavel.android.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.context.SliderContext;
import com.midavel.android.jscore.component.stack_js_component.TitleModel;
import com.midavel.android.page_menu.PageMenu;
import com.midavel.tools.functional.Fn.VoidProcedure;
import com.daimajia.easing.Skill;
import com.googlecode.totallylazy.Option;
import com.nineoldandroids.animation.Animator;

import java.util.List;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

import static com.midavel.tools.RxUtils.onNextSubscriber;
import static com.midavel.tools.fabric.FabricUtils.fabricSubscriber;
import static com.midavel.tools.functional.Fn.ifSome;
import static com.midavel.tools.misc.Colors.intColor;
import static com.daimajia.easing.Glider.glide;
import static com.googlecode.totallylazy.Option.none;
import static com.googlecode.totallylazy.Some.some;
import static com.nineoldandroids.animation.ObjectAnimator.ofFloat;
import static rx.Observable.empty;
import static rx.android.schedulers.AndroidSchedulers.mainThread;

/**
 * The KeyInterceptor role is active only while the menu is open: showMenu registers the page, and
 * hideMenu and dispose unregister it.
 */
public class Page implements AppActivity.KeyInterceptor, NavigatorStack.TabSelection {
	/**
	 * The ActionBar reads these lists back through addLeftButtons(this), and badge updates scan
	 * them, so none means no buttons on that side.
	 */
	private Option<List<View>> leftButton = none();
	private Option<List<View>> rightButton = none();
	private Page.TitleGravity titleGravity;
	private Option<Drawable> actionbarBackground;
	private Option<Integer> titleColor;
	private Option<Integer> descriptionColor;
	private String title;
	private String description;
	private PageModel.PageTitleParams titleParams;
	private boolean usingBx24ModernStyle;
	private boolean isModal;
	private boolean isCloseModalButtonDefault;

	private Option<PageMenu> menu;
	private Option<NavigationLayer> layer;
	private String navigatorLevel;
	/**
	 * Package-private and set to null by dispose; the code paths that reach the activity check for
	 * null first.
	 */
	PageFragment pageFragment;
	/**
	 * Every public view observable below is a map over this stream, so each one yields nothing
	 * until the PageFragment supplies its view.
	 */
	Observable<PageFragmentView> view;
	private boolean discardOnOpeningNewPage;
	private boolean showNotifiers;
	private boolean useNavigationBarColor;
	private Subscription onTabSelect;
	private JSONObject nativeInputParams;

	public Observable<Pair<ViewGroup, ViewGroup>> actionbarAndContent;
	public Observable<ActionBar> actionBar;
	public Observable<View> menuTouchInterceptor;
	public Observable<View> menuClosePanelTouchInterceptor;
	public Observable<View> menuContainer;
	public Observable<View> menuBackground;
	public Observable<ListView> menuListView;

	//--------------------------------
	// Public methods
	//--------------------------------

	public Page(Context context, BXFragment contentFragment, String navigatorLevel) {
		titleGravity = TitleGravity.LEFT;
		actionbarBackground = Option.none();
		titleColor = Option.none();
		descriptionColor = Option.none();
		title = "";
		description = "";
		titleParams = new PageModel.PageTitleParams();
		usingBx24ModernStyle = false;
		isModal = false;
		isCloseModalButtonDefault = true;
		menu = none();
		layer = none();
		discardOnOpeningNewPage = false;
		showNotifiers = true;
		onTabSelect = Subscriptions.empty();
		nativeInputParams = new JSONObject();

		this.navigatorLevel = navigatorLevel;
		this.pageFragment = new PageFragment();
		this.pageFragment.setContent(contentFragment);
		view = this.pageFragment.view();
		actionbarAndContent = view.map(v -> new Pair<>(v.getActionbarContainer(), v.getPageContainer()));
		// cache replays the single ActionBar it built, so every later take(1) gets the same
		// instance instead of running the map again.
		actionBar = view
			.map(v -> new ActionBar((AppActivity) context, this, v))
			.cache();
		menuTouchInterceptor = view.map(PageFragmentView::menuTouchInterceptor);
		menuClosePanelTouchInterceptor = view.map(PageFragmentView::menuClosePanelTouchInterceptor);
		menuContainer = view.map(PageFragmentView::getMenuContainer);
		menuBackground = view.map(PageFragmentView::menu);
		menuListView = view.map(PageFragmentView::menuList);
	}

	/**
	 * The back key is consumed only on key-up, and only when this page is the current page of its
	 * own navigator level; in that case the menu is hidden and true marks the event handled.
	 * Key-down, other keys, or a missing activity or navigator return false.
	 */
	@Override
	public boolean interceptKey(int keyCode, KeyEvent event) {
		//
		// Если открыто меню страницы, есть возможность закрыть его
		// с помощью кнопки back.
		//

		AppActivity activity = pageFragment != null ? (AppActivity) pageFragment.getActivity() : null;
		Navigator navigator = activity != null ? activity.getNavigator(navigatorLevel) : null;
		if (navigator != null) {
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && navigator.getCurrentPage() == this) {
				hideMenu();
				return true;
			}
		}
		return false;
	}

	/**
	 * The listener removal and the unregistration come first, because the activity is reached
	 * through pageFragment, which is cleared a few lines below.
	 */
	public void dispose() {
		unsubscribeTabSelectListener();
		// An open menu registered the page for the back key.
		AppActivity activity = pageFragment != null ? (AppActivity) pageFragment.getActivity() : null;
		if (activity != null) {
			activity.unregisterKeyEventInterceptor(this);
		}
		// Resetting actionBar inside the callback means setters called after disposal subscribe to
		// an empty stream and never reach the destroyed bar.
		actionBar.take(1).subscribe(ab -> {
			actionBar = empty();
			ab.destroy();
		});
		// setMenu calls destroy on the current PageMenu, if there is one, before clearing it.
		setMenu(Option.none());
		setLayer(none());
		pageFragment = null;
		view = empty();
		actionbarAndContent = empty();
		menuTouchInterceptor = empty();
		menuClosePanelTouchInterceptor = empty();
		menuContainer = empty();
		menuBackground = empty();
		menuListView = empty();

		leftButton = none();
		rightButton = none();
		actionbarBackground = none();
		titleColor = none();
		descriptionColor = none();
		titleParams = new PageModel.PageTitleParams();
		menu = none();
		layer = none();
	}

	/**
	 * The subscription is replaced with an empty placeholder, so onTabSelect is never null when
	 * showMenu or hideMenu checks it again.
	 */
	private void unsubscribeTabSelectListener() {
		if (!onTabSelect.isUnsubscribed()) {
			onTabSelect.unsubscribe();
			onTabSelect = Subscriptions.empty();
		}
	}

	/**
	 * Class.cast throws ClassCastException when this page is not an instance of klass.
	 */
	public <T extends Page> T as(Class<T> klass) {
		return klass.cast(this);
	}

	public String getNavigatorLevel() {
		return navigatorLevel;
	}

	/**
	 * Returns the content fragment held inside PageFragment, not the PageFragment itself.
	 */
	public Fragment getFragment() {
		return pageFragment.getContentFragment();
	}

	//--------------------------------
	// Initialization methods
	//--------------------------------

	public Option<List<View>> getLeftButton() {
		return leftButton;
	}
	public void setLeftButton(Option<List<View>> leftButton) {
		this.leftButton = leftButton;
		// The field is set first because the ActionBar reads the buttons from this page; observeOn
		// moves the view work to the main thread.
		actionBar.take(1).observeOn(mainThread()).subscribe(fabricSubscriber(ab -> ab.addLeftButtons(this)));
	}

	public Option<List<View>> getRightButton() {
		return rightButton;
	}
	public void setRightButton(Option<List<View>> rightButton) {
		this.rightButton = rightButton;
		actionBar.take(1).observeOn(mainThread()).subscribe(fabricSubscriber(ab -> ab.addRightButtons(this)));
	}

	public TitleGravity getTitleGravity() {
		return titleGravity;
	}
	public void setTitleGravity(TitleGravity titleGravity) {
		this.titleGravity = titleGravity;
		// Unlike the button setters, this does not switch to the main thread, so it runs on
		// whichever thread the ActionBar is emitted on.
		actionBar.take(1).subscribe(ab -> ab.setTitleBarGravity(titleGravity));
	}

	/**
	 * Задний фон actionbar
	 */
	public Option<Drawable> actionbarBackground() {
		return actionbarBackground;
	}
	public void setActionbarBackground(Option<Drawable> actionbarBackground) {
		this.actionbarBackground = actionbarBackground;
		actionBar.take(1).subscribe(ab -> ab.setBackground(actionbarBackground));
		// With navigation-bar colouring on, the menu list gets the same background. Only a
		// ColorDrawable passes the filter, so an image background leaves the list unchanged.
		// newDrawable gives the list its own instance rather than sharing the action bar's
		// drawable.
		if (useNavigationBarColor) {
			menuListView
				.map(v -> this.actionbarBackground.getOrElse(() -> {
					AppActivity activity = ((AppActivity) getFragment().getActivity());
					return AppConfig.createBackgroundConsideringLargeScreens(
						activity,
						activity.getAppConfig().controllerSettings.navigationBarBackground.color,
						activity.getAppConfig().controllerSettings.navigationBarBackground.image,
						activity.getAppConfig().controllerSettings.navigationBarBackground.imageLarge);
				}))
				.filter(ColorDrawable.class::isInstance)
				.map(drawable -> drawable.getConstantState().newDrawable())
				.take(1)
				.subscribe(drawable -> {
					menuListView
						.take(1)
						.observeOn(mainThread())
						.subscribe(list -> {
							// The divider is removed so the colour reads as one continuous area.
							list.setDividerHeight(0);
							list.setBackground(drawable);
						});
				});
		}
	}

	/**
	 * GONE also removes the container from layout, so the content can take its space.
	 */
	public void setActionBarVisibility(boolean visible) {
		view
			.take(1)
			.subscribe(p -> p.getActionbarContainer().setVisibility(visible ? View.VISIBLE : View.GONE));
	}


	/**
	 * Цвет текста заголовка окна
	 * Если не была установлена задается системой
	 */
	public Option<Integer> getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(Option<Integer> titleColor) {
		this.titleColor = titleColor;
		actionBar.take(1).subscribe(ab -> ab.setTitleColor(titleColor));
	}

	/**
	 * Цвет текста под заголовком окна
	 * Если не была установлена задается системой
	 */
	public Option<Integer> getDescriptionColor() {
		return descriptionColor;
	}

	public void setDescriptionColor(Option<Integer> descriptionColor) {
		this.descriptionColor = descriptionColor;
		actionBar.take(1).subscribe(ab -> ab.setDescriptionColor(descriptionColor));
	}

	/**
	 * Заголовок окна
	 */
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
		actionBar.take(1).subscribe(ab -> ab.setTitle(title));
	}
	public void showTitle(String title) {
		this.title = title;
		actionBar.take(1).subscribe(ab -> {
			ab.setTitle(title);
			ab.showTitleBar();
		});
	}

	public void showTitle() {
		actionBar.take(1).subscribe(ActionBar::showTitleBar);
	}

	/**
	 * Текст под заголовком окна
	 */
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
		actionBar.take(1).subscribe(ab -> ab.setDescription(description));
	}

	/**
	 * Иконка заголовка окна
	 */
	public void setIcon(PageModel.PageTitleParams titleParams) {
		this.titleParams = titleParams;
		actionBar.take(1).subscribe(ab -> ab.setTitleIcon(titleParams));
	}

	/**
	 * Switches the title to the component model: the icon parameters and description are reset and
	 * the text is taken from the model. intColor gets the model's textColor, with the current
	 * title colour, or black if none is set, as its second argument.
	 */
	public void setTitleProgress(TitleModel titleModel) {
		titleParams = new PageModel.PageTitleParams();
		title = titleModel.text;
		titleColor = some(intColor(
			titleModel.textColor,
			titleColor.getOrElse(Color.BLACK)));
		description = "";

		actionBar.take(1).subscribe(ab -> ab.setComponentTitleModel(titleModel));
	}

	/**
	 * The listener is passed straight to the ActionBar and is not kept on the page.
	 */
	public void setTitleOnClickListener(Option<TitleOnClickListener> titleOnClickListener) {
		actionBar.take(1).subscribe(ab -> ab.setTitleOnClickListener(titleOnClickListener));
	}

	/**
	 * Нужно ли загружать стили Bx24.Modern
	 */
	public boolean isUsingBx24ModernStyle() {
		return usingBx24ModernStyle;
	}

	public void setUsingBx24ModernStyle(boolean usingBx24ModernStyle) {
		this.usingBx24ModernStyle = usingBx24ModernStyle;

		// Notifiers are shown only if showNotifiers is true and the page has a layer that is
		// primary; with no layer they are hidden.
		actionBar.take(1).subscribe(ab -> {
			if (showNotifiers && layer.is(NavigationLayer::isPrimary)) {
				ab.showNotifiers();
			} else {
				ab.hideNotifiers();
			}

			AppActivity activity = ab.getActivity();
			// Notifier gravity changes only when the resource flag is on. RIGHT requires both the
			// stored preference and this page's flag; otherwise it is CENTER.
			if (activity.getResources().getBoolean(R.bool.usingModernStyleFlag)) {
				if (activity.mPref.getModernStyleFlag() && isUsingBx24ModernStyle()) {
					ab.setNotificationsGravity(ActionBar.NotifierGravity.RIGHT);
				} else {
					ab.setNotificationsGravity(ActionBar.NotifierGravity.CENTER);
				}
			}
		});
	}

	/**
	 * This only stores the flag; the bar is updated on the next setUsingBx24ModernStyle call.
	 */
	public void setShowNotifiers(boolean showNotifiers) {
		this.showNotifiers = showNotifiers;
	}


	public boolean isModal() {
		return isModal;
	}

	public void setIsModal(boolean modal) {
		isModal = modal;
	}

	public boolean isCloseModalButtonDefault() {
		return isCloseModalButtonDefault;
	}

	public void setCloseModalButtonDefault(boolean closeModalButtonDefault) {
		isCloseModalButtonDefault = closeModalButtonDefault;
	}

	public Option<PageMenu> getMenu() {
		return menu;
	}

	/**
	 * The previous menu is destroyed before the new one is stored.
	 */
	public void setMenu(Option<PageMenu> menu) {
		ifSome(this.menu, PageMenu::destroy);
		this.menu = menu;
	}

	/**
	 * Applies block to the first emitted view on the main thread.
	 */
	final <T extends View> void withView(Observable<T> viewO, Action1<T> block) {
		viewO.take(1).observeOn(mainThread()).subscribe(onNextSubscriber(block));
	}

	/**
	 * A new tab-select subscription replaces any earlier one, so switching tabs closes the menu.
	 * The visibility check turns a second call on an already open menu into a no-op.
	 */
	public void showMenu() {
		AppActivity activity = pageFragment != null ? (AppActivity) pageFragment.getActivity() : null;

		if (activity != null) {
			unsubscribeTabSelectListener();
			onTabSelect = activity.getNavigatorStack().onTabSelectListener().subscribe(v -> hideMenu());
		}

		withView(menuContainer, v -> {
			if (v != null && v.getVisibility() != View.VISIBLE) {
				// запускаем анимацию открытия

				withView(menuTouchInterceptor, f -> f.setVisibility(View.VISIBLE));
				withView(menuClosePanelTouchInterceptor, f -> f.setVisibility(View.VISIBLE));
				withView(menuContainer, f -> f.setVisibility(View.VISIBLE));
				withView(menuBackground, f ->
					glide(Skill.CubicEaseOut, 200, ofFloat(f, "alpha", 0, 1))
						.start());
				// The list's height is unknown until layout. The listener removes itself so it
				// runs once, then slides the list from -height to 0 over 200 ms; for a height of
				// 300 it starts at translationY -300.
				withView(menuListView, list -> list.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// ждем, когда будет посчитана высота менюшки для анимации выезда
							list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							list.setVisibility(View.VISIBLE);
							glide(Skill.CubicEaseOut, 200, ofFloat(list, "translationY", -list.getHeight(), 0)).start();
						}
					}));
				withView(view, pageView -> {
					// The light theme paints the divider under the action bar in the
					// navigation-bar colour while the menu is open.
					SliderContext sliderContext = (SliderContext) pageFragment.getActivity();
					// The light theme paints the divider under the action bar in the navigation bar colour
					// while the menu is open.
					if (sliderContext != null && sliderContext.getAppTheme() == SliderContext.THEME_LIGHT) {
						int color = sliderContext.getAppConfig().controllerSettings.navigationBarBackground.color;
						pageView.getActionbarDivider().setBackgroundColor(color);
					}
				});

				actionBar.take(1).subscribe(ab -> ab.rotateContextMenuIcon(200, true));

				// кнопка back закрывает меню
				if (activity != null) {
					activity.registerKeyEventInterceptor(this);
				}
			}
		});
	}

	/**
	 * The tab listener is dropped even if the menu is already closed. Without an activity, the
	 * close animation and the unregistration are both skipped.
	 */
	public void hideMenu() {
		unsubscribeTabSelectListener();

		withView(menuContainer, v -> {
			if (v != null && v.getVisibility() == View.VISIBLE) {
				// запускаем анимацию закрытия

				AppActivity activity = pageFragment != null ? (AppActivity) pageFragment.getActivity() : null;
				if (activity != null) {
					activity.unregisterKeyEventInterceptor(this);

					actionBar.take(1).subscribe(ab -> ab.rotateContextMenuIcon(200, false));
					withView(menuBackground, f -> glide(Skill.CubicEaseIn, 200, ofFloat(f, "alpha", 1, 0))
						.start());
					withView(menuListView, list -> {
						// This mirrors the opening slide: the list moves from 0 to -height, for
						// example from 0 to -300.
						Animator glide = glide(Skill.CubicEaseIn, 200, ofFloat(list, "translationY", 0, -list.getHeight()));
						glide.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationRepeat(Animator arg0) {}

							@Override
							public void onAnimationEnd(Animator arg0) {
								// The container and touch interceptors are hidden only after the
								// slide ends, so touches are still intercepted while the animation
								// runs.
								withView(menuListView, l -> l.setVisibility(View.GONE));
								withView(menuContainer, r -> {
									r.setVisibility(View.GONE);
									withView(menuTouchInterceptor, e -> e.setVisibility(View.GONE));
									withView(menuClosePanelTouchInterceptor, e -> e.setVisibility(View.GONE));
								});
							}

							@Override
							public void onAnimationCancel(Animator arg0) {}

							@Override
							public void onAnimationStart(Animator arg0) {}
						});
						glide.start();
					});
				}
			}
		});
	}

	//--------------------------------
	// That's only for NavigatorStack
	//--------------------------------

	@Override
	public void onHidePage() {
		// do nothing by default
	}

	@Override
	public void onOpenPage() {
		// do nothing by default
	}

	/**
	 * Set through the package-private setLayer; none means the page is in no layer, and then
	 * notifiers stay hidden.
	 */
	public Option<NavigationLayer> layer() {
		return layer;
	}
	void setLayer(Option<NavigationLayer> layer) {
		this.layer = layer;
	}
	/**
	 * Each call returns a new mapped observable over the same view stream.
	 */
	public Observable<View> toolbar() {
		return view.map(PageFragmentView::toolBar);
	}

	public Observable<View> progress() {
		return view.map(PageFragmentView::progressView);
	}

	public boolean discardOnOpeningNewPage() {
		return discardOnOpeningNewPage;
	}
	public void setDiscardOnOpeningNewPage(boolean discardOnOpeningNewPage) {
		this.discardOnOpeningNewPage = discardOnOpeningNewPage;
	}

	//--------------------------------
	// BadgeCode
	//--------------------------------

	public void onBadgeButtonUpdated(String badgeCode, int counter) {
		// Both sides are scanned, so a code matching buttons on the left and the right updates all
		// of them.
		tryUpdateButtonBadge(leftButton, badgeCode, counter);
		tryUpdateButtonBadge(rightButton, badgeCode, counter);
	}
	private void tryUpdateButtonBadge(Option<List<View>> buttons, String badgeCode, int counter) {
		ifSome(buttons, b -> {
			for (View v : b) {
				// Only ActionBarButton views carry a badge code; a button with a null code never
				// matches.
				if (v instanceof ActionBarButton) {
					ActionBarButton button = (ActionBarButton) v;
					String buttonBadgeCode = button.settings.badgeCode;
					if (buttonBadgeCode != null && buttonBadgeCode.equals(badgeCode)) {
						// The counter is posted to the UI handler because badge updates may arrive
						// off the main thread.
						Utils.UI_HANDLER.post(() -> button.setBadgeCounter(counter));
					}
				}
			}
		});
	}

	public PageFragment pageFragment() {
		return pageFragment;
	}

	public boolean isUseNavigationBarColor() {
		return useNavigationBarColor;
	}
	public void setUseNavigationBarColor(boolean useNavigationBarColor) {
		this.useNavigationBarColor = useNavigationBarColor;
	}

	//--------------------------------
	// Helper methods
	//--------------------------------

	public enum TitleGravity {
		LEFT, CENTER
	}
	public interface TitleOnClickListener extends VoidProcedure {}

	/**
	 * There is no take(1), so the error view is shown again on every view emission.
	 */
	public void showError() {
		view.map(PageFragmentView::getErrorView)
			.observeOn(mainThread())
			.subscribe(errorView -> errorView.setVisibility(View.VISIBLE));
	}

	public void hideError() {
		view.map(PageFragmentView::getErrorView)
			.observeOn(mainThread())
			.subscribe(errorView -> errorView.setVisibility(View.GONE));
	}

	public JSONObject getNativeInputParams() {
		return nativeInputParams;
	}

	/**
	 * Replaces the parameters object outright rather than merging it into the existing one.
	 */
	public void setNativeInputParams(@NonNull JSONObject nativeInputParams) {
		this.nativeInputParams = nativeInputParams;
	}
}
