/*
 * Opens links with an ACTION_VIEW intent. A store link is built from a store-specific prefix
 * resource followed by a package name. If no activity can be started, a short toast says so.
 */
package pl.weldevo.guitarstuner.metronome;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weldevo.metronome_pitchfork.R;

import pl.weldevo.guitarstuner.util.DeviceUtils;

public class StoreLinkOpener {

	/**
	 * The store prefix depends on DeviceUtils.isSamsungStore(); packageName is appended unchanged.
	 */
	private static String buildStoreUrl(AppCompatActivity activity, String packageName) {
		int storeIdRes;

		if (DeviceUtils.isSamsungStore()) {
			storeIdRes = R.string.samsung_app_id_link;
		} else {
			storeIdRes = R.string.play_app_id_link;
		}

		// No separator is added, so the package name follows the prefix directly.
		return activity.getString(storeIdRes) + packageName;
	}

	public static void openUrl(AppCompatActivity activity, String url) {
		// Any exception from startActivity, such as no app able to view the URI, becomes the
		// browser-not-found toast.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			showToast(activity, activity.getResources().getString(R.string.msg_browser_not_found));
		}
	}

	public static void openStoreLink(AppCompatActivity activity, String packageName) {
		openUrl(activity, buildStoreUrl(activity, packageName));
	}

	public static void showToast(AppCompatActivity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

}
