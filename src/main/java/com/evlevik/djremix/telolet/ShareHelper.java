package com.evlevik.djremix.telolet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar, theme and title helpers, and the options the screens do not handle
 * themselves (home and about).
 */
public final class ShareHelper {
	private ShareHelper() {
	}

	/** The app's theme resource. */
	public static int getDefaultThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	public static void setHomeButton(ActionBar actionBar, boolean homeButtonEnabled, boolean homeAsUp) {
		actionBar.setHomeButtonEnabled(homeButtonEnabled);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		activity.getTheme().applyStyle(themeId, true);
		refreshActionBar(actionBar, themeId);
	}

	public static void refreshActionBar(ActionBar actionBar, int themeId) {
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/** The name shared when there is no track: the app's label. */
	public static String getShareTitle(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** Home goes up to the parent screen, if there is one; about shows dialog 0. */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = getParentName(activity);
			if (parent != null) {
				Intent intent = new Intent().setComponent(new ComponentName(activity, parent));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
				return true;
			}
		} else if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}

	/** The parent activity the manifest names for this one, or null. */
	public static String getParentName(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).parentActivityName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
