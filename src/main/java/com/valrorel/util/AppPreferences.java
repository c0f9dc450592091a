/*
 * Keeps app settings in the default SharedPreferences behind one lazily created instance that uses
 * the application context. Each getter supplies its own default when nothing is stored, and
 * getUserTag writes a random tag the first time it is asked for. The user, device and version tags
 * describe the install, app version and device.
 */
package com.valrorel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valrorel.downloaderlib.MyApplication;

import java.util.UUID;

public class AppPreferences {

	private final SharedPreferences	preferences;
	private final Context			context;
	private static AppPreferences instance;

	private AppPreferences() {
		this.context = MyApplication.getAppContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static AppPreferences getInstance(){

		if (instance == null) instance = new AppPreferences();
		return instance;
	}

	public int getDownloadsCount() {

		// The count is stored as a string and parsed here, with "10" as the default; a stored
		// value that is not a number makes parseInt throw NumberFormatException.
		return Integer.parseInt(preferences.getString("downloads_count", "10"));
	}

	public void setPath(String path) {

		// commit writes synchronously; its success result is not checked.
		preferences.edit().putString("path", path).commit();
	}

	public String getPath() {
		// With nothing saved, the absolute path of the public Downloads directory is returned.
		return preferences.getString("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
	}

	public boolean isGrabEnabled(){

        	// The default is true only when MyApplication.isPurchased() is true. A stored value overrides
        	// either default.
        	return MyApplication.isPurchased() ? preferences.getBoolean("grab", true) : preferences.getBoolean("grab", false);
	}

	public boolean isShowDownloadList(){

		return preferences.getBoolean("show_download_list", true);
	}

	public boolean isOnlyWifi() {
		return preferences.getBoolean("only_wifi", true);
	}

	public String getUserTag() {

		// Made once, then kept, so every report of this install carries the same tag.
		String tag = preferences.getString("user_tag", null);
		if (tag == null) {
			tag = UUID.randomUUID().toString();
			preferences.edit().putString("user_tag", tag).commit();
		}
		return tag;
	}

	public String getDeviceTag() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getVersionTag() {
		return DownloadUtils.getAppVersion(context);
	}

}
