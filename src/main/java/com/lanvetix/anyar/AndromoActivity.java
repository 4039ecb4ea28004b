package com.lanvetix.anyar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the subclass gives its layout through setContentView(), the base sets up
 * the toolbar (the action bar) with Up to the parent screen when that screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be reached: one of the class names it gives must be an
	 * activity declared by this app.
	 */
	public static class AndromoHelper {

		public boolean isParentReachable(Activity activity, String style) {

			return getParentClass(activity) != null;
		}

		Class<?> getParentClass(Activity activity) {

			String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
			if (classNames != null) {
				for (String className : classNames) {
					try {
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
						return Class.forName(className);
					} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
						// not a declared activity of this app; try the next name
					}
				}
			}
			return null;
		}
	}

	private final AndromoHelper parentHelper = new AndromoHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
				return;
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The toolbar's colours go to the subclass once its onCreate has set up its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		if (getSupportActionBar() != null && isToolbarEnabled()) {
			TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
			int background = colors.getColor(0, -1);
			colors.recycle();
			onToolbarSwatchReady(background, Color.WHITE);
		}
	}

	/**
	 * Sets the screen's layout; called by onCreate before anything is looked up.
	 */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {

		setTitle(resId);
	}

	/**
	 * Called by a subclass's onCreateOptionsMenu once it has added its own items.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showDefaultItems) {

		return true;
	}

	/**
	 * Up opens the parent screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = parentHelper.getParentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The toolbar's background and text colours; -1 means no swatch colour.
	 */
	protected void onToolbarSwatchReady(int visualSwatchColor, int contrastingSwatchColor) {}

	protected String getActivityTitleForAnalytics() {

		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {

		return getClass().getSimpleName();
	}

	protected boolean isParentReachable() {

		return false;
	}

	public String[] getParentClassNamesArray() {

		return null;
	}

	protected boolean isDetailActivity() {

		return false;
	}

	protected boolean isToolbarEnabled() {

		return true;
	}

	protected boolean getHandleCustomWindowColor() {

		return false;
	}
}
