/*
 * Shows a bottom sheet of tappable rows over a parent ViewGroup, in the order the actions were
 * added. show() and hide() both run on the UI thread. The sheet field is non-null only while the
 * sheet is shown, so a repeated show() does nothing and onHide runs once for each sheet that is
 * removed.
 */
package com.midavel.android.action_sheet;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sheet of actions that slides up over a view: one row per action, and a tap outside closes it.
 */
public class ActionSheetManager {
	private final Activity activity;
	private final ViewGroup parent;
	/**
	 * A LinkedHashMap keeps the rows in the order they were added; adding a title again replaces
	 * its action but keeps its first position.
	 */
	private final Map<String, Runnable> actions = new LinkedHashMap<>();
	private View sheet;
	private Runnable onHide = () -> {};

	/**
	 * @param parent the view the sheet covers; it must be a ViewGroup
	 */
	public ActionSheetManager(Activity activity, View parent) {
		this.activity = activity;
		// This cast throws ClassCastException when the view is not a ViewGroup.
		this.parent = (ViewGroup) parent;
	}

	public void addAction(String title, Runnable action) {
		actions.put(title, action);
	}

	public void setOnHide(Runnable onHide) {
		this.onHide = onHide;
	}

	public void show() {
		activity.runOnUiThread(() -> {
			// This guard stops a second show() from stacking another cover on top of the first.
			if (sheet != null) {
				return;
			}
			FrameLayout cover = new FrameLayout(activity);
			cover.setBackgroundColor(0x66000000);
			cover.setOnClickListener(v -> hide());
			LinearLayout rows = new LinearLayout(activity);
			rows.setOrientation(LinearLayout.VERTICAL);
			rows.setBackgroundColor(Color.WHITE);
			// 16 dp converted to pixels; at density 2 this is 32 px.
			int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
			for (Map.Entry<String, Runnable> action : actions.entrySet()) {
				TextView row = new TextView(activity);
				row.setText(action.getKey());
				row.setTextSize(16);
				row.setTextColor(0xff1f4e79);
				row.setPadding(padding, padding, padding, padding);
				row.setOnClickListener(v -> {
					// The tap is already on the UI thread, so hide() runs at once and onHide runs
					// before the chosen action.
					hide();
					action.getValue().run();
				});
				rows.addView(row);
			}
			cover.addView(rows, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			parent.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			sheet = cover;
		});
	}

	public void hide() {
		activity.runOnUiThread(() -> {
			if (sheet != null) {
				parent.removeView(sheet);
				// The field is cleared before onHide runs, so onHide can call show() again.
				sheet = null;
				onHide.run();
			}
		});
	}
}
