/*
 * Static helpers for the downloader. getFileName builds a bare file name from a download response
 * or its URL, and getMimeType maps a name to a MIME type by its extension. The view and share
 * chooser intents come in pairs, one for plain URIs read as local paths and one for StorageFile
 * objects. getStorageVolumes looks for removable storage roots, getUrlType classifies a request
 * URL into an int code, and the rest handle slide animations and the Wi-Fi check.
 */
package com.valrorel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.valrorel.downloaderlib.MyApplication;
import com.valrorel.storage.StorageFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DownloadUtils {

	private static final Pattern urlPattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
			+ "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
			+ "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Leaves exactly one slash at the joint: "a/" with "/b" and "a" with "b" both give "a/b". Only
	 * one leading slash is removed from the child.
	 */
	public static String joinPath(String parent, String child) {

		if(child.startsWith("/")){
			child = child.substring(1);
		}

		if(parent.endsWith("/")){
			parent = parent.concat(child);
		}
		else {
			parent = parent + "/" + child;
		}
		return parent;
	}

	/**
	 * With no connection the result is "". The name comes from the text after the first '=' in
	 * Content-Disposition, otherwise from the URL's last path segment, and then has one trailing
	 * and one leading quote stripped.
	 */
	public static String getFileName(Uri url, HttpURLConnection urlConnection) {

		String fileName = "";

		if (urlConnection != null) {

			String contentDisposition = urlConnection.getHeaderField("Content-Disposition");

			if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {

				String[] split = contentDisposition.split("=");
				// For `attachment; filename="a.mp4"` this piece is `"a.mp4"`, which the quote
				// stripping below turns into a.mp4.
				fileName = split[1];
			}
			else {
				fileName = url.getLastPathSegment();
			}

			if (fileName != null && fileName.endsWith("\"")) {
				fileName = fileName.substring(0, fileName.length() - 1);
			}
			if (fileName != null && fileName.startsWith("\"")) {
				fileName = fileName.substring(1, fileName.length());
			}


			// Only for responses with no Content-Disposition whose URL contains the domain checked
			// here.
			if (TextUtils.isEmpty(contentDisposition) && url.toString().contains("googlevideo.com")) {

				int startIndex;
				String urlString = url.toString();

				// "title=" is 6 characters, so its value starts at startIndex + 6 and runs to the
				// next '&' or to the end; "...&title=My%20Clip&x=1" gives "My Clip.mp4".
				if ((startIndex=urlString.indexOf("title="))>0) {

					int endIndex = urlString.indexOf('&', startIndex);
					if(endIndex == -1){
						endIndex = urlString.length();
					}
					startIndex += 6;
					fileName = urlString.substring(startIndex, endIndex);
					try {
						fileName = URLDecoder.decode(fileName, "UTF-8");
						if(!fileName.endsWith(".mp4")){
							fileName += ".mp4";
						}
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {

					// Without a title, the current time in milliseconds and ".mp4" are appended to
					// the path segment name.
					fileName += System.currentTimeMillis() + ".mp4";
				}

			}
		}
		// Runs last so that a header-supplied name cannot carry directories, whatever branch
		// produced it.
		return stripPathComponents(fileName);
	}

	/**
	 * Cuts at the last '/' or '\': "../x/y.mp4" gives "y.mp4", while a bare "." or ".." gives "".
	 */
	private static String stripPathComponents(String name) {

		if (name == null) {
			return null;
		}
		int separatorIndex = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String baseName = separatorIndex >= 0 ? name.substring(separatorIndex + 1) : name;
		if (".".equals(baseName) || "..".equals(baseName)) {
			return "";
		}
		return baseName;
	}

	public static Intent createViewIntentForFile(Context context, Uri uri, String title) {

		File file = new File(uri.getPath());
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		String mimeType = getMimeType(file.getName());
		if (mimeType!=null) {
			viewIntent.setDataAndType(uri, mimeType);
		}
		else {
			if (file!=null && file.isDirectory()){ // is good assumption to send open with if is folder and not mime type?
				viewIntent.setDataAndType(uri, "resource/folder");

			}
			else {
				viewIntent.setDataAndType(uri, "*/*");
			}
		}

		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return Intent.createChooser(viewIntent, title);
	}

	public static Intent createViewIntentForDocument(StorageFile docFile, String title) {

		Intent viewIntent = new Intent(Intent.ACTION_VIEW);

		Uri uri = docFile.getUri();
		// Either value can be null here, since getUri returns null for an unresolved file and
		// getMimeType returns null for an unknown extension.
		viewIntent.setDataAndType(uri, docFile.getMimeType());

		viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return Intent.createChooser(viewIntent, title);
	}

	/**
	 * The type is the first URI's type followed by each later distinct known type after a '|';
	 * a.jpg, b.png and c.jpg give "image/jpeg|image/png".
	 */
	public static Intent createSendFilesIntent(Context context, ArrayList<Uri> uris, String title){


		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		String mimeTypeBuf = "";
		int index = 0;
		for (Uri uri: uris) {
			File file = new File(uri.getPath());
			String mimeType = getMimeType(file.getName());
			if(index > 0 && mimeType != null && !mimeTypeBuf.contains(mimeType)){
				mimeTypeBuf = mimeTypeBuf.concat("|"+mimeType);
			}
			else if (index == 0) {
				mimeTypeBuf = mimeTypeBuf.concat(mimeType != null ? mimeType : "");
			}
			index++;
		}

		if (!mimeTypeBuf.equals("")) {
			shareIntent.setType(mimeTypeBuf);
		}
		else {
			for (Uri uri: uris) {

				File file = new File(uri.getPath());

				if (file!=null && file.isDirectory()){ // is good assumption to send open with if is folder and not mime type?
					shareIntent.setType("resource/folder");

				}
				else {
					shareIntent.setType("*/*");
				}
			}
		}

		return Intent.createChooser(shareIntent, title);
	}

	/**
	 * Same type-building scheme as createSendFilesIntent, applied to StorageFile URIs and types.
	 */
	public static Intent createSendDocumentsIntent(ArrayList<StorageFile> docFiles, String title){

		ArrayList<Uri> uris = new ArrayList<>();

		String mimeTypeBuf = "";
		int index = 0;
		for (StorageFile docFile: docFiles) {
			uris.add(docFile.getUri());
			String mimeType = docFile.getMimeType();

			if(index > 0 && mimeType != null && !mimeTypeBuf.contains(mimeType)){
				mimeTypeBuf = mimeTypeBuf.concat("|"+mimeType);
			}
			else if (index == 0) {
				mimeTypeBuf = mimeTypeBuf.concat(mimeType != null ? mimeType : "");
			}
			index++;
		}

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		if (!mimeTypeBuf.equals("")) {
			shareIntent.setType(mimeTypeBuf);
		}
		else {

			for (StorageFile docFile: docFiles) {
				try {
					if (docFile!=null && docFile.isDirectory()){ // is good assumption to send open with if is folder and not mime type?
						shareIntent.setType("resource/folder");

					}
					else {
						shareIntent.setType("*/*");
					}
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return Intent.createChooser(shareIntent, title);
	}


	public static String getMimeType(final String path) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		if (extension == null && !TextUtils.isEmpty(path) && path.lastIndexOf(".") != -1) {
			// workaround for url not found
			extension = path.substring(path.lastIndexOf(".") + 1);
		}
		// Null is returned when no extension is found or the map knows no type for it.
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}


	public static String getAppVersion(Context context) {

		// Returned unchanged if the package lookup throws NameNotFoundException.
		String versionName = "1.1.0";
		try {
			versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}


	/**
	 * Takes the app's files directory on each volume and cuts it at "/Android" to get the volume
	 * root, so "/storage/1A2B-3C4D/Android/data/pkg/files" gives "/storage/1A2B-3C4D". A root is
	 * kept if it is removable (API 21+) or mounted (API 19–20).
	 */
	public static String[] getStorageVolumes(Context context) {
		int index = 0;
		final List<String> results = new ArrayList<>();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] externalDirs = context.getExternalFilesDirs(null);
			for (File file : externalDirs) {
				if(file == null || file.getPath() == null){
					continue;
				}
				String path = file.getPath().split("/Android")[0];

				boolean addPath = false;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					addPath = Environment.isExternalStorageRemovable(file);
				}
				else {
					addPath = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));
				}

				if (addPath) {
					results.add(path);
				}
			}

		}
		// This fallback runs only when the per-volume scan found nothing. It takes the third
		// space-separated field of each output line as the mount point; shorter lines are skipped.
		if (results.isEmpty()) {//Method 2 for all versions
			String output = "";

			try {
				final Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold")
						.redirectErrorStream(true).start();
				process.waitFor();
				final InputStream is = process.getInputStream();
				final byte[] buffer = new byte[1024];
				int count;
				try {
					while ((count = is.read(buffer)) != -1) {
						output = output + new String(buffer, 0, count);
					}
				}
				finally {
					// Closing the stream and destroying the process sit in finally so the process
					// is released even when a read throws.
					is.close();
					process.destroy();
				}
			}
			catch (final Exception e) {
				e.printStackTrace();
			}

			if (!output.trim().isEmpty()) {
				String devicePoints[] = output.split("\n");
				for (String voldPoint: devicePoints) {
					String[] fields = voldPoint.split(" ");
					if (fields.length > 2) {
						results.add(fields[2]);
					}
				}
			}
		}

		//Remove paths which may not be external memory cards, like OTG
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (int i = 0; i < results.size(); i++) {
				// On API 23+ a root must end in two groups of four hex digits joined by '-', as in
				// "1a2b-3c4d".
				if (!results.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {

					// The i-- keeps the index on the element that shifted into the removed slot,
					// so none is skipped.
					results.remove(i--);
				}
			}
		}
		else {
			for (int i = 0; i < results.size(); i++) {
				// Below API 23 a root must contain "ext" or "sdcard", ignoring case.
				if (!results.get(i).toLowerCase().contains("ext") && !results.get(i).toLowerCase().contains("sdcard")) {
					results.remove(i--);
				}
			}
		}

		final String[] storageDirectories = new String[results.size()];
		for (String s : results) {
			storageDirectories[index++] = s;
		}
		return storageDirectories;
	}

	/**
	 * Append a time stamp to the file name to make it unique.
	 */
	public static String appendTimestamp(String fileName) {

		String timeStampedName;
		int extIndex = fileName.lastIndexOf('.');
		// "clip.mp4" becomes "clip-<millis>.mp4"; because the index must be above 0, "README" and
		// ".hidden" get "_<millis>" appended at the end.
		if (extIndex > 0) {
			timeStampedName = fileName.substring(0, extIndex)
					+ "-" + System.currentTimeMillis()
					+ fileName.substring(extIndex);
		}
		else {
			timeStampedName = fileName + "_" + System.currentTimeMillis();
		}

		return timeStampedName;
	}


	public static int getUrlType(String requestUrl) {

		int type = -1;

		if (requestUrl != null && URLUtil.isValidUrl(requestUrl)) {

			Uri uri = Uri.parse(requestUrl);
			if (uri.getHost().contains("youtu")) {
				type = 2;
			}
			else if ("www.vimeo.com".equals(uri.getHost())) {
				type = 3;
			}
			else if (uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".m3u8")) {
				type = 4;
			}
			else {
				type = 1;
			}
		}
		return type;
	}

	public static void slideOut(final View view){

		if(view.getVisibility() == View.VISIBLE){
			// Moves right by twice the view's width over 500 ms, and fillAfter holds it there
			// until the listener sets it GONE.
			Animation slideLeft = new TranslateAnimation(0, view.getWidth() * 2, 0,0);
			slideLeft.setDuration(500);
			slideLeft.setFillAfter(true);
			view.startAnimation(slideLeft);
			slideLeft.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	public static void slideIn(View view){

		if(view.getVisibility() != View.VISIBLE){
			// Only a view that is not visible is animated; it enters from 1000 px to the right,
			// and setAnimation plays on the draw that follows making it VISIBLE.
			Animation slideRight = new TranslateAnimation(1000, 0, 0, 0);
			slideRight.setDuration(500);
			view.setAnimation(slideRight);
			view.setVisibility(View.VISIBLE);
		}
	}

	public static boolean isWifiConnected(){

		// Uses the application context, so it can be called without an activity.
		ConnectivityManager connManager = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo.isConnected();
	}
}
