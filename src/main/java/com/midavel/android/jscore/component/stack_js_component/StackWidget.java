/*
 * Base for script-exposed widgets that wrap a navigator page. The constructor gets the root
 * fragment from the subclass, wraps it in a page, applies the modal flag and title, subscribes to
 * the fragment's first view-loaded event, and only then adds the page to the navigator at the
 * given level. Left, right and floating buttons are built from JSON settings with script
 * callbacks, and those callbacks are kept so they can be destroyed when buttons are replaced or
 * the widget is destroyed. viewLoaded and the onReady subject expose readiness; destroy completes
 * onReady and releases the listener and callbacks before the base destroy.
 */
package com.midavel.android.jscore.component.stack_js_component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.CallSuper;
import android.support.design.widget.CoordinatorLayout;
import android.util.Pair;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsWidget;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.component.BaseWidget;
import com.midavel.android.jscore.component.StackFragment;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.view.RippleFloatingActionButton;
import com.googlecode.totallylazy.Some;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public abstract class StackWidget<PAGE extends StackPage,
		FRAGMENT extends StackFragment,
		S extends StackWidget.Settings>
		extends BaseWidget<S>
		implements IJsStackProxy.Listener {
	/**
	 * title comes from the parent settings and must be non-null, since the constructor calls
	 * isEmpty on it.
	 */
	public static class Settings extends IJsWidget.Settings {
		public boolean modal;
	}


	protected IJsFunction listener;
	/**
	 * Callbacks bound to the current buttons; owned here and destroyed whenever that side's
	 * buttons are replaced, and on destroy.
	 */
	private List<IJsFunction> leftButtonsFunctions = new ArrayList<>();
	private List<IJsFunction> rightButtonsFunctions = new ArrayList<>();
	private IJsFunction floatingButtonFunction;
	/**
	 * volatile so writes in onViewLoaded and destroy are seen by isViewLoaded on any thread.
	 */
	protected volatile boolean viewLoaded;

	/**
	 * Emits once, after the fragment first reports its view, and completes on destroy; a later
	 * subscriber still gets it, since the page is added before the widget is handed out.
	 */
	private final BehaviorSubject<?> onReady = BehaviorSubject.create();
	protected PAGE page;

	public StackWidget(AppActivity activity, String navigatorLevel, Map settings) throws JanativeException {
		super(activity, settings);

		// createRootFragment runs from this constructor before subclass field initializers, so an
		// override must not depend on its own instance fields.
		page = createRootPage(activity, createRootFragment(), navigatorLevel);
		page.setIsModal(this.settings.modal);
		if (!this.settings.title.isEmpty())
			setTitle(this.settings.title);

		// take(1) means only the first view load calls onViewLoaded and emits on onReady.
		getFragment().onViewLoaded().take(1).subscribe(view -> {
			onViewLoaded(view);
			onReady.onNext(null);
		});

		activity.getNavigator(navigatorLevel).addPage(page);
	}

	@CallSuper
	protected void onViewLoaded(View v) {
		viewLoaded = true;
	}

	@CallSuper
	@Override
	public void destroy() {
		viewLoaded = false;

		// After completion, subscribers to onReady receive only the completion.
		onReady.onCompleted();

		if (listener != null)
			listener.destroy();

		releaseLeftButtonsFunctions();

		releaseRightButtonsFunctions();

		releaseFloatingButtonFunction();

		super.destroy();
	}


	public void setTitle(String title) {
		page.setTitle(title);
		page.showTitle();
	}

	@Override
	public boolean isViewLoaded() {
		return viewLoaded;
	}

	@Override
	public void setRightButtons(List<Pair<JSONObject, IJsFunction>> buttons) {
		if (page != null) {
			// Old callbacks are destroyed and the side cleared before new views are built; an
			// empty list leaves that side as none.
			releaseRightButtonsFunctions();

			page.setRightButton(Some.none());
			List<View> views = createButtons(buttons, rightButtonsFunctions);
			page.setRightButton(views.isEmpty() ? Some.<List<View>>none() : Some.some(views));
		}
	}

	@Override
	public void setLeftButtons(List<Pair<JSONObject, IJsFunction>> buttons) {
		if (page != null) {
			releaseLeftButtonsFunctions();

			page.setLeftButton(Some.none());
			List<View> views = createButtons(buttons, leftButtonsFunctions);
			page.setLeftButton(views.isEmpty() ? Some.<List<View>>none() : Some.some(views));
		}
	}

	private List<View> createButtons(List<Pair<JSONObject, IJsFunction>> buttons, List<IJsFunction> functions) {
		List<View> views = new ArrayList<>();
		CustomButtonFactory customButtonFactory = new CustomButtonFactory(activity);
		for (int i = 0; i < buttons.size(); i++) {
			Pair<JSONObject, IJsFunction> pair = buttons.get(i);
			ButtonSetting buttonSetting = new ButtonSetting(pair.first);
			// Every button gets the RIGHT position, including those placed on the left.
			buttonSetting.position = ButtonSetting.Position.RIGHT;
			ActionBarButton button = customButtonFactory.getButtonFromSettings(buttonSetting);
			// A button without a function is still shown, but gets no click handling and is not
			// tracked.
			if (pair.second != null) {
				functions.add(pair.second);
				// Taps within one second of an accepted tap are dropped; taps at 0, 400 and 1200
				// ms fire at 0 and 1200. The callback and the event post run on the io scheduler.
				button.onButtonClicked().throttleFirst(1000, TimeUnit.MILLISECONDS)
						.observeOn(Schedulers.io())
						.subscribe(unused -> {
							pair.second.call();
							JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
						});
			}
			views.add(button);
		}
		return views;
	}

	@Override
	public void clearButtons() {
		// Only the views are removed; their callbacks stay in the lists until the next set call or
		// destroy.
		if (page == null)
			return;
		page.setLeftButton(Some.none());
		page.setRightButton(Some.none());
	}

	@Override
	public void setFloatingButton(final Pair<JSONObject, IJsFunction> pair) {
		if (page == null) {
			return;
		}
		RippleFloatingActionButton button = page.getFragment().getFloatingButton();
		// Without a floating button in the fragment, nothing changes and the previous callback
		// stays in place.
		if (button == null) {
			return;
		}
		releaseFloatingButtonFunction();

		floatingButtonFunction = pair.second;
		final FABSettings fabSettings = new FABSettings(activity, pair.first);
		activity.runOnUiThread(() -> {
			button.setImageBitmap(fabSettings.getIcon());
			button.setBackgroundTintList(ColorStateList.valueOf(fabSettings.getColor()));
			CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) button.getLayoutParams();
			params.setBehavior(fabSettings.getAnimation());
			button.setLayoutParams(params);
			button.requestLayout();
		});

		// The field is read at click time, so a later setFloatingButton call changes what a click
		// runs without re-registering.
		button.setOnClickListener(view -> {
			if (floatingButtonFunction != null)
				floatingButtonFunction.call();
		});
		// A null icon hides the button.
		if (fabSettings.getIcon() != null) {
			page.getFragment().showFloatingButton();
		} else {
			page.getFragment().hideFloatingButton();
		}
	}

	@Override
	public void setListener(IJsFunction listener) {
		this.listener = listener;
	}

	private void releaseLeftButtonsFunctions() {
		for (IJsFunction function : leftButtonsFunctions) {
			if (function != null) {
				function.destroy();
			}
		}
		leftButtonsFunctions.clear();
	}

	private void releaseRightButtonsFunctions() {
		for (IJsFunction function : rightButtonsFunctions) {
			if (function != null) {
				function.destroy();
			}
		}
		rightButtonsFunctions.clear();
	}

	private void releaseFloatingButtonFunction() {
		if (floatingButtonFunction != null) {
			floatingButtonFunction.destroy();
		}
	}

	protected PAGE createRootPage(Context ctx, FRAGMENT rootFragment, String navigatorLevel) {
		// Unchecked cast of a plain StackPage; subclasses whose PAGE is a different type must
		// override this.
		return (PAGE) new StackPage<>(ctx, rootFragment, navigatorLevel);
	}

	public PAGE getPage() {
		return page;
	}

	public FRAGMENT getFragment() {
		// Unchecked cast that holds because the page wraps the fragment from createRootFragment.
		return (FRAGMENT) page.getFragment();
	}

	@Override
	public Class getSettingsModel() {
		return StackWidget.Settings.class;
	}

	@Override
	public Observable<?> onReady() {
		return onReady;
	}

	protected abstract FRAGMENT createRootFragment();

	@Override
	public String getDefaultObjectName() {
		// Default name under which the widget is exposed to scripts.
		return "pageStack";
	}
}
