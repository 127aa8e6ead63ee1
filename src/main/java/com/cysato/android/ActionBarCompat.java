package com.cysato.android;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * Calls on the activity's action bar, which is left alone when the window has none.
 */
class ActionBarCompat {
	// ids of the choices of addToActionBar: CysatoCore reads id - 4 (its MENU_ICON_START) as the
	// position of the choice.
	static final int CHOICE_ID_START = 4;

	static void activateHome(Activity activity) {
		ActionBar ab = activity.getActionBar();
		if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
	}

	static void setStatusIcon(Activity activity, Drawable icon) {
		ActionBar ab = activity.getActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(icon);
		}
	}

	static void updateStatusIcon(Activity activity, Drawable icon) {
		setStatusIcon(activity, icon);
	}

	static void setTitle(Activity activity, String title) {
		ActionBar ab = activity.getActionBar();
		if (ab != null) ab.setTitle(title);
	}

	static boolean isHome(int itemId) {
		return itemId == android.R.id.home;
	}

	static void addToActionBar(Activity activity, MenuItem item) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/**
	 * Shows the item in the action bar; tapping it opens the adapter's entries as a submenu, and
	 * the chosen entry reaches the activity's onOptionsItemSelected with the id
	 * CHOICE_ID_START + its position.
	 */
	static void addToActionBar(final Activity activity, MenuItem item, final ArrayAdapter<String> choices) {
		addToActionBar(activity, item);
		item.setActionProvider(new ActionProvider(activity) {
			@Override
			public View onCreateActionView() {
				return null;
			}

			@Override
			public boolean hasSubMenu() {
				return true;
			}

			@Override
			public void onPrepareSubMenu(SubMenu subMenu) {
				subMenu.clear();
				for (int i = 0; i < choices.getCount(); i++) {
					subMenu.add(Menu.NONE, CHOICE_ID_START + i, i, choices.getItem(i));
				}
			}
		});
	}
}
