/*
 * Clears the launcher badge by broadcasting a zero count for this package, with LotterActivity
 * named as the icon's activity. Only a launcher listening for this action acts on it.
 */
package uv.app.config;

import android.content.Context;
import android.content.Intent;

import caltavel.results.LotterActivity;

/**
 * The launcher badge on the app's icon.
 */
public class BadgeUtils {

	public static void clearBadge(Context context) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", 0);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", LotterActivity.class.getName());
		context.sendBroadcast(intent);
	}
}
