/*
 * Static Android helpers grouped into one class: reading and writing files and streams, JSON
 * conversion, package and version lookups, network and Wi-Fi state, asset loading, sound playback,
 * and a device-information builder. getDeviceInfo combines several of the other helpers (MAC
 * address, version name and code, manifest metadata) into one JSON object. Most lookups catch any
 * Throwable and fall back to "", null, zero or false, while the file, stream and asset readers
 * pass IOException to the caller. The only shared mutable state is the phoneStatePermitted flag,
 * which gates the telephony and account reads, and a country-name map built on first use.
 */
package net.meldemex.lib.io;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.jaredrummler.android.processes.AndroidProcesses;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class DeviceUtils {

	/**
	 * Each formatter uses the default locale current when the class loads. The first pattern
	 * appends the numeric zone offset after the seconds, such as +0800.
	 */
	public static final SimpleDateFormat dateTimeZoneFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.getDefault());
	public static final SimpleDateFormat  dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	public static final SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
	/**
	 * Callers set this to true before calling getDeviceInfo to have the device ID, subscriber ID
	 * and Google account read. While it is false those three fields come out as empty strings.
	 */
	public static boolean phoneStatePermitted=false; 
	
	
	/**
	 * playAssetSound attaches this so each player frees its native resources when playback ends,
	 * since no other code keeps a reference to the player.
	 */
	private static class PlayerReleaseListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
		
	}
	
    private final static char[] hexDigits = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };	
	
	/**
	 * Scales by the display density and truncates the float result. For example, 10 dip at density
	 * 1.5 gives 15 px, and 3 dip gives 4 px (4.5 truncated).
	 */
	public static int dipToPx(Context context, int dip){
	    return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}	
	
	/**
	 * Reads the hidden processState field by reflection, so it throws when that field is absent;
	 * getTopPackageName swallows the exception. Returns "" when no process matches.
	 */
	private static String getTopPackageFromProcessState(ActivityManager am) throws NoSuchFieldException, IllegalAccessException {
		String topPackageName = "";
		
		Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
		List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : runningApps) {
		    // Only entries that are IMPORTANCE_FOREGROUND with REASON_UNKNOWN are checked.
		    // The first match wins.
		    if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
		    		&& info.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
		        int state = processStateField.getInt(info);
		        if (state == 2) {
		        	// Takes the first package listed for the matching process.
		        	topPackageName = info.pkgList[0];
		            break;
		        }
		    }
		}
		return topPackageName;
	}	
	
	/**
	 * Strips the colons, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". Returns "" when the
	 * service, the connection info or the address is missing.
	 */
	public static String getMacAddress(Context context) {
		String mac = "";
		try {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if(wifiMan == null)
				return mac;
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if(wifiInf == null)
				return mac;
			mac = wifiInf.getMacAddress();
			return mac == null ? "" : mac.replaceAll(":", "");
		} catch (Throwable ex) {
			Log.w("MELDEMEX", "getMacAddr exception:" + ex);
		}
		return mac;
	}

	public static String getMetaDataString(Context context, String name) {
		String value = "";
		try {
			// A missing bundle or package throws and leaves the initial "" in place. A bundle
			// without the key makes getString return null instead.
			Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES).metaData;
			value = bundle.getString(name);
		} catch (Throwable ex) {
			Log.w("MELDEMEX", "Not found meta data:" + name);
		}
		return value;
	}

	public static String readFileAsString(String fileName, String encoding) throws IOException {	

		// A null or empty encoding falls back to the platform default charset. The whole file is
		// loaded through readFileBytes.
		if(encoding != null && encoding.length() > 0)
			return new String(readFileBytes(fileName), encoding);
		else
			return new String(readFileBytes(fileName), Charset.defaultCharset().toString());
		
	}

	/**
	 * Every character other than letters, digits, underscore and dot becomes "_", and "/" is also
	 * kept when bReplaceFileSeparator is false. For example, "a b/c.txt" gives "a_b_c.txt" with
	 * true and "a_b/c.txt" with false.
	 */
	public static String sanitizeFileName(String s, boolean bReplaceFileSeparator) {
		String expr;
		if(bReplaceFileSeparator)
			expr = "[^a-zA-Z0-9_\\.]";
		else
			expr = "[^a-zA-Z0-9_\\./]";
		return s.replaceAll(expr, "_");
	}

	public static List<Object> jsonArrayToList(JSONArray jArray) {

		List<Object> list = null;

		// Any throwable, including one from a null jArray, makes the result null rather than a
		// partial list, so callers must check for null.
		try {

			list = new ArrayList<Object>();
			for (int i = 0; i < jArray.length(); i++) {
				Object value = jArray.get(i);
				if (value != null) {
					list.add(value);
				}
			}

		} catch (Throwable ex) {
			ex.printStackTrace();
			list = null;
		}

		return list;
	}

	/**
	 * Filled by getCountryName on its first call and reused afterwards.
	 */
	private static Map<String, String> countryNames = null;

	/**
	 * Maps each ISO country code to its name in the default locale. Locales without a country
	 * part, such as language-only ones, are skipped, and locales sharing a country overwrite one
	 * entry with the same name.
	 */
	private static Map<String, String> buildCountryNameMap() {

		Map<String, String> names = new HashMap<String, String>();

		Locale[] locales = Locale.getAvailableLocales();
		for (Locale lang : locales) {
			String code = lang.getCountry();
			if (code != null && code.length() != 0) {
				names.put(code, lang.getDisplayCountry());
			}
		}

		return names;
	}

	public static void writeStringWithCharset(String fileName, String data, String encoding) throws IOException {
		// Uses the same charset fallback as readFileAsString. An empty string encodes to no bytes,
		// so writeBytes writes nothing.
		if(encoding != null && encoding.length() > 0)
			writeBytes(fileName, data.getBytes(encoding));
		else
			writeBytes(fileName, data.getBytes(Charset.defaultCharset().toString()));
	}

	public static void writeBytes(String fileName, byte[] data) throws IOException {

		// Empty or null data returns before any file is created or truncated. Otherwise parent
		// directories are created first and an existing file is overwritten, not appended to.
		if (data == null || data.length == 0)
			return;

		FileOutputStream fos = null;
		try {

			File file = new File(fileName);
			file.getParentFile().mkdirs();
			fos = new FileOutputStream(fileName);

			fos.write(data);

		} finally {
			if (fos != null)
				fos.close();
		}

	}

	/**
	 * Compares calendar fields in the default time zone, so the result depends on local midnight.
	 * Two times an hour apart, such as 23:30 and 00:30 the next day, give false.
	 */
	public static boolean isSameDay(long time1, long time2) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(new Date(time1));
		int year1 = cal.get(Calendar.YEAR);
		int month1 = cal.get(Calendar.MONTH);
		int day1 = cal.get(Calendar.DAY_OF_MONTH);

		cal.setTime(new Date(time2));
		int year2 = cal.get(Calendar.YEAR);
		int month2 = cal.get(Calendar.MONTH);
		int day2 = cal.get(Calendar.DAY_OF_MONTH);

		return (year1 == year2) && (month1 == month2) && (day1 == day2);
	}


	/**
	 * Reads to the end of the stream in 4 KB chunks and leaves the stream open; the caller owns it
	 * and must close it.
	 */
	public static byte[] readStreamBytes(InputStream is) throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] buffer = new byte[4096];
		for (int len; (len = is.read(buffer)) != -1;)
			os.write(buffer, 0, len);

		return os.toByteArray();
	}

	public static byte[] readFileBytes(String fileName) throws IOException {

		FileInputStream istream = null;
		try {

			File f = new File(fileName);
			istream = new FileInputStream(f);

			FileChannel fc = istream.getChannel();
			// Maps the whole file read-only, then copies it into an array sized by casting the
			// channel size to int. The file must therefore fit in a single Java array.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
					fc.size());

			byte[] data = new byte[(int) fc.size()];

			bb.get(data);

			return data;

		} finally {
			if (istream != null)
				istream.close();
		}
	}

	public static String getVersionName(Context ctx) {
		// Get app version
		PackageManager pm = null;
		// "1.0" remains only when the lookup throws; a package without a version name yields null.
		String version = "1.0";
		try {
			pm = ctx.getPackageManager();
			PackageInfo appinfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			version = appinfo.versionName;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return version;
	}

	
	public static String readStreamAsString(InputStream is) throws IOException {

		// Always decodes as UTF-8, regardless of the platform default charset.
		return new String(readStreamBytes(is), "UTF-8");
	}

	public static String getCountryName(String code) {

		if (countryNames == null) {
			countryNames = buildCountryNameMap();
		}

		// A code that is absent from the map is returned unchanged, and a null code returns null.
		String name = countryNames.get(code);

		if (name == null)
			name = code;

		return name;
	}

	public static String getUrlFileName(String urlStr, boolean bReplaceFileSep) {

		String name = "";
		try {

			URL url = new URL(urlStr);

			String host = url.getHost();
			if (host != null && host.length() > 0)
				name = File.separator + host;
			String file = url.getFile();
			if (file != null && file.length() > 0)
				name += file;

		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return sanitizeFileName(name, bReplaceFileSep);
	}

	public static boolean isPackageInstalled(Context context, String packageName) {

		boolean installed = false;

		// Any lookup failure, including the exception thrown for an absent package, yields false.
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
			if (app != null)
				installed = true;

		} catch (Throwable ex) {
		}

		return installed;
	}

	public static int getVersionCode(Context ctx) {
		// Get app version
		PackageManager pm = null;
		// Stays 0 when the package lookup throws.
		int version = 0;
		try {
			pm = ctx.getPackageManager();
			PackageInfo appinfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			version = appinfo.versionCode;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return version;
	}


	public static String getAppLabel(Context context, String packageName) {

		String label = null;

		// Returns null when the package is absent or the label is not a plain String, since the
		// cast's exception is swallowed.
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
			if (app != null)
				label = (String) app.loadLabel(pm);

		} catch (Throwable ex) {
		}

		return label;
	}

	public static JSONObject readJsonFile(String path) {

		JSONObject dict = null;

		// A missing, unreadable or malformed file gives an empty JSONObject, never null. Callers
		// therefore cannot tell a missing file from an empty object.
		try {

			dict = new JSONObject(readFileAsString(path, "UTF-8"));

		} catch (Throwable ex) {
			dict = new JSONObject();
		}

		return dict;
	}

	public static String getNetworkCountryIso2(Context context) {

		String networkCountryIso = "";

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String iso = tm.getNetworkCountryIso();
			// A null ISO code and a failed lookup both give "".
			if (iso == null)
				iso = "";
			networkCountryIso = iso;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return networkCountryIso;
	}

	public static String readAssetAsString(Context context, String name) throws IOException {

		InputStream is = null;
		try {

			is = context.getResources().getAssets().open(name);
			// The stream is decoded as UTF-8 and closed in the finally block, even when reading
			// fails.
			return readStreamAsString(is);
			
		} finally{
			if(is != null)
				is.close();
		}
	}

	public static BitmapDrawable loadAssetDrawable(Context context, String name) throws IOException {

		InputStream is = null;
		try {

			is = context.getResources().getAssets().open(name);
			// The asset stream is closed after decoding, whether or not decoding succeeds.
			return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));

		} finally {
			if (is != null)
				is.close();
		}
	}

	/**
	 * Every string field is normalized so that null becomes "". A failure in the telephony block
	 * leaves its remaining values null, which also become "".
	 */
	@SuppressLint("MissingPermission")
	public static JSONObject getDeviceInfo(Context context) {

		String deviceId = null;
		String subscriberId = null;
		String phoneNumber = null;
		String countryIso = null;

		try {
			
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(phoneStatePermitted)
				deviceId = tm.getDeviceId();
			if(phoneStatePermitted)
				subscriberId = tm.getSubscriberId();
			countryIso = tm.getNetworkCountryIso();

		} catch (Throwable ex) {
			Log.w("MELDEMEX", "getPhoneInfo exception:" + ex.getMessage());
		}

		String gmail = null;
		try {
			// When permitted, takes the name of the first Google-type account, or "" when there is
			// none.
			if(phoneStatePermitted) {
				Account[] acct = ((AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType(
						"com.google");
				if (acct != null && acct.length > 0)
					gmail = acct[0].name;
				else
					gmail = "";
			}

		} catch (Throwable ex) {
			Log.w("MELDEMEX", "getPhoneInfo exception:" + ex.getMessage());
		}

		JSONObject jsonInfo = new JSONObject();
		try {
			// ANDROID_ID from secure settings is read regardless of phoneStatePermitted.
			jsonInfo.put("dev_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonInfo.put("imei", deviceId == null ? "" : deviceId);
			jsonInfo.put("imsi", subscriberId == null ? "" : subscriberId);
			jsonInfo.put("phone_number", phoneNumber == null ? "" : phoneNumber);
			jsonInfo.put("phone_country", countryIso == null ? "" : countryIso);
			jsonInfo.put("google_account", gmail == null ? "" : gmail);
			jsonInfo.put("os_name", "Android");
			jsonInfo.put("os_ver", Build.VERSION.RELEASE);
			jsonInfo.put("os_lang", Locale.getDefault().toString());
			jsonInfo.put("dev_model", Build.MODEL);
			jsonInfo.put("dev_manufacturer", Build.MANUFACTURER);
			jsonInfo.put("dev_mac_addr", getMacAddress(context));
			jsonInfo.put("app_package_name", context.getPackageName());
			jsonInfo.put("app_ver_name", getVersionName(context));
			jsonInfo.put("app_ver_code", getVersionCode(context));
			// A missing meta-data key returns null here, and put with a null value leaves the key
			// out of the object.
			jsonInfo.put("app_dist_channel", DeviceUtils.getMetaDataString(context, "UMENG_CHANNEL"));
			
		} catch (JSONException ex) {
			Log.w("MELDEMEX", "getPhoneInfo exception:" + ex.getMessage());
		}

		return jsonInfo;
	}

	public static void playAssetSound(Context context, String name) {

		MediaPlayer mp = null;
		try {

			mp = new MediaPlayer();


			// The descriptor is closed once the player has taken its data source.
			try (AssetFileDescriptor fd = context.getAssets().openFd(name)) {
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			// Prepares synchronously, so this call blocks until the player is ready.
			mp.prepare();

			// The listener is set before start so that the release happens when playback
			// completes. On any failure, the catch block releases the player instead.
			mp.setOnCompletionListener(new PlayerReleaseListener());

			mp.start();

		} catch (Throwable ex) {
			ex.printStackTrace();
			if (mp != null)
				mp.release();
		}
	}
	
	
	/**
	 *  Test if a netwrok is connected
	 */
	public static boolean isNetworkConnected(Context context) {

		boolean isON = false;

		// Returns false when the service is missing or there is no active network.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = null;
		if(connMgr != null)
			activeInfo = connMgr.getActiveNetworkInfo();
		if(activeInfo != null)
			isON = activeInfo.isConnected();

		return isON;
	}
	
	/**
	 * Check if wifi is on
	 */
	public static boolean isWifiConnected(Context context) {

		boolean isON = false;

		// Only the active network counts. If Wi-Fi is connected but another network type is
		// active, the result is false.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = null;
		if(connMgr != null)
			activeInfo = connMgr.getActiveNetworkInfo();
		if(activeInfo != null)
		{
			if(activeInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				isON = activeInfo.isConnected();
			}
		}

		return isON;
	}

	public static boolean installApk(Context context, String strFileName) {
		if (!TextUtils.isEmpty(strFileName)) {
			File file = new File(strFileName);
			// Requires a non-empty name and an existing file of non-zero length. A true result
			// means only that the view activity was started, not that installation finished.
			if (file.exists() && file.length() != 0) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					context.startActivity(intent);
					return true;
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}

		return false;
	}
	
	public static String getTopPackageName(Context context) {
		String topPackageName = "";
		try{
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// The path depends on the API level. Lollipop itself uses reflection, later levels
			// take the first foreground app from AndroidProcesses, and earlier levels use the
			// top running task. Any throwable, including get(0) on an empty list, leaves "".
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				topPackageName = getTopPackageFromProcessState(am);
			} else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
				topPackageName = AndroidProcesses.getRunningForegroundApps(context).get(0).getPackageName();
			} else{
				// Asks for one task, so the single entry returned is the top task.
				List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
				ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);
				topPackageName = topTask.topActivity.getPackageName();
			}
		}catch(Throwable ignored){}
		return topPackageName;
	}
}
