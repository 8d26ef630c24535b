/*
 * Holds process-wide static configuration (app version, package name, user agent, URL prefixes,
 * feature flags, account id) and turns it into request URLs for the grid, assets, ping, rating,
 * video gallery and interstitial endpoints, plus one signed PUT that registers an external player
 * id. The URL builders concatenate these static fields directly, so setters such as setVersion,
 * setPackageName and setMarketSpecificPlatformUrlPath have to run before any builder. Hosts come
 * from getBaseUrl, which reads an override from the "prefs" SharedPreferences file.
 * replaceApps2Maybe then swaps a host from the stored hpl list for that base, or substitutes the
 * devel host. The grid, assets and ping URLs share parameterString, which calls updateStats first
 * to cache display metrics and refresh the store and advertising-id state.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixtenix.funnetworks.ads.AdvertisingIdInfo;
import com.ixtenix.funnetworks.ads.AdvertisingIdUtils;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.signature.Signature;
import com.ixtenix.funnetworks.signature.SignatureType;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UserIdConverter;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class for keeping global settings for use in RESTClient. Constructs BaseUrl for grid from 
 * given appName, appPackage and appVersion.
 * 
 *
 */
public class FunNetworks {
	
	public static final String TAG = FunNetworks.class.getName();
	
	/**
	 * Joined with platformUrlPath in setMarketSpecificPlatformUrlPath to form gridBaseUrlPath, for
	 * example ".../v4/Android" or ".../v4/Android-devel".
	 */
	private static final String GRID_URL_BASE = "https://apps.backend.example/rest/talkingFriends/v4/";
	private static final String PLATFORM = "Android";
	/**
	 * Appended to platformUrlPath only while DebugUtils.useDevelBeConfiguration() returns true.
	 */
	private static final String DEVEL_PLATFORM_SUFFIX = "-devel";

	/**
	 * getToys builds preference keys from these names, such as "toyTom".
	 */
	public static final String[] SUPERSTARS = new String[] {"Tom", "Angela", "Ginger"};

	public static final String URI_VIDEO_GALLERY_MEDIA_YOUTUBE = "YouTube";
	
	/**
	 * PREF_USE_DEV_BACKEND is the boolean key that setDevelServerEnabled writes.
	 */
	public static final String PREF_USE_DEV_BACKEND = "useDevServer",
							   PREF_GOT_NOTIFICATION = "gotNotification";
	/**
	 * Name of the private preferences file that holds the URL overrides, the hpl list, the version
	 * code and gridTs. The age gate year is read from a different file.
	 */
	public static final String SHARED_PREFERENCES = "prefs";
	
	private static String userAgent;
	private static String version;
	private static String packageName;

	/**
	 * These three prefixes start as null. gridBaseUrlPath is filled by
	 * setMarketSpecificPlatformUrlPath or setGridBaseUrlPath, and the other two only by their own
	 * setters.
	 */
	private static String gridBaseUrlPath;
	private static String assetsURLServicePrefix;
	private static String pingURLPrefix;

	/**
	 * Both fields are written by setMarketSpecificPlatformUrlPath. Marking them volatile makes
	 * each write visible to threads that build URLs later.
	 */
	private static volatile String platformUrlPath;
	private static volatile String marketSpecificPlatformUrlPath;

    /**
     * When non-null, it is sent as acId on the player-id, grid, assets, ping, rate, video gallery
     * and interstitial requests.
     */
    private static String accountId;
	/**
	 * When non-null, it is appended to the grid query after a bare "&", as written and without URL
	 * encoding, so it must already be a valid query fragment.
	 */
	private static String customGridParams;

	private static OpenItemThroughLinkInterface openItemThroughLinkInterface;
	private static OpenTalkingAppLinkInterface openTalkingAppLinkInterface;

	private static boolean useDevServer = false;

	/**
	 * Sent as the bld parameter. The empty default produces "&bld=" with no value.
	 */
	private static String adsBuildFlavor = "";
	private static boolean iBAD = false;
	private static boolean iapu = false;
	private static boolean offers = false;
	/**
	 * Held in an AtomicBoolean, so reads and the compare-and-set in setSubscriptionBundleEnabled
	 * need no extra locking.
	 */
	private static AtomicBoolean subscriptionBundleEnabled = new AtomicBoolean(false);
	// flurry is enabled by default
	private static boolean flurryEnabled = true;

	/**
	 * Computed once when the class loads, as the zone offset in milliseconds divided by 1000.
	 * UTC+2 gives 7200000 ms, sent as "7200". A later zone or daylight-saving change within the
	 * same process is not reflected.
	 */
	private static String timeZoneOffset = Integer.toString((TimeZone.getDefault().getOffset(new Date().getTime()))/1000);

	/**
	 * Returned by getAgeGateYearOfBirth when no year of birth has been stored.
	 */
	public static final int AGE_GATE_YEAR_OF_BIRTH_UNKNOWN = -1;

	/**
	 * The host app registers an implementation of this callback. openItemThroughLink forwards to
	 * it and does nothing when none is set.
	 */
	public interface OpenItemThroughLinkInterface {

		void openItemThroughLink(String uriPath);
	}

	public interface OpenTalkingAppLinkInterface {

		void openTalkingAppLink(String uriPath);
	}
	
	/**
	 * Class for constructing json parsing objects, matching REST server replies
	 *
	 */
	public static class JSONResponse implements NonObfuscatable {
		public String clientCountryCode;
	}
	
	public static final String URI_SCHEME_HTTP = "https";
	public static final String URI_AUTHORITY = "apps.backend.example";
	public static final String APPS2_OUTFIT7 = "apps2.backend.example";
	/**
	 * Alias of URI_AUTHORITY. devMarkerReplaceUrl and getProperAuthorityURI match on this exact
	 * host string, so any URL built on it can be redirected.
	 */
	public static final String APPS_OUTFIT7 = URI_AUTHORITY;
	public static final String URI_VIDEO_GALLERY_REPORT_EVENT_URL = "rest/talkingFriends/v1/video/report-event/";
	public static final String URI_PARAM_DID = "did";
	public static final String URI_PARAM_TIMESTAMP = "timestamp";
	public static final String URI_PARAM_SIG = "sig";
	public static final String DEVEL_HOST = "be.backend.example";

	public static final String RATE_THIS_APP_URL = "https://apps.backend.example/rest/talkingFriends/v1/rate-app/Android";
	public static final String NEW_VIDEO_GALLERY_URL = "https://apps.backend.example/rest/video-gallery/v3/videos";
	public static final String VIDEO_GALLERY_REPORT_EVENT_URL = "https://"
			+ URI_AUTHORITY + "/" + URI_VIDEO_GALLERY_REPORT_EVENT_URL;
	public static final String APPS_OUTFIT7_PING_URL = "https://" + APPS_OUTFIT7 + "/rest/talkingFriends/v1/ping";
	public static final String ASSETS_URL_SERVICE_PREFIX_V1 = "https://" + APPS_OUTFIT7 + "/rest/talkingFriends/v1/assets-url/Android";
	public static final String APPS_OUTFIT7_IS_SUBSCRIBED_URL = "https://" + APPS_OUTFIT7 + "/rest/talkingFriends/v2/newsletter/is-subscribed/" + PLATFORM;
	
	/**
	 * Written by updateStats only the first time it runs, with width holding the shorter side.
	 * Both stay zero until then.
	 */
	private static int width, height;
	/**
	 * Stays null until the first updateStats call and doubles as the "already measured" flag. The
	 * URL builders read metrics.densityDpi only after calling updateStats.
	 */
	private static DisplayMetrics metrics;
	
	/**
	 * Both flags are recomputed on every updateStats call.
	 */
	private static boolean gplay;
	private static boolean market;
	
	public static String sv;
	
	/**
	 * The advertising id, prefixed with "-" when limit-ad-tracking is on. It stays null until
	 * updateStats finds advertising id info, and while it is null the builders fall back to
	 * getAndroidIdParam.
	 */
	private static String aid;

	public static final String gcmAccount = "GCM_SENDER_ID";
	/**
	 * A format string with two %s placeholders that callers fill in.
	 */
	public static final String gcmUnsbscribeURL = "https://" + APPS_OUTFIT7 + "/rest/talkingFriends/v1/push-notification/delete/%s/%s/";

    public static final String REPORT_IA_MAGIC="REPORT_IA_MAGIC_PLACEHOLDER";

	/**
	 * Registers an external player id with a PUT to <base>/rest/register/external/v1/users. The
	 * same timestamp goes into the SHA-1 signature input and into the t parameter. Returns true
	 * only for 200 or 204. An exception leaves responseCode at -1, so the result is false.
	 */
	public static boolean sendPlayerIdToBe(Context ctx, String playerId) {
		
		String beReportBaseURL = getBaseUrl(ctx) + "/rest/register/external/v1/users";

		String uid = Util.getUID();
		String platformUrlPath = getPlatformUrlPath();
		long timestamp = System.currentTimeMillis();
		String signature = Util.SHA1(Signature.getSignature(SignatureType.PLAYER_ID, timestamp, ctx));
		String appId = ctx.getPackageName();
		
		// The builder has no scheme, authority or path, so build().toString() yields just
		// "?aId=...&u=...", which is appended to the base path. appendQueryParameter
		// percent-encodes each value.
		Uri.Builder builder = new Uri.Builder();
		
		builder.appendQueryParameter("aId", appId)
			   .appendQueryParameter("u", uid)
			   .appendQueryParameter("s", signature)
			   .appendQueryParameter("t", timestamp+"")
			   .appendQueryParameter("tZO", timeZoneOffset)
			   .appendQueryParameter("lC", Util.getO7LanguageCodeParam())
			   .appendQueryParameter("aV", FunNetworks.getVersion())
			   .appendQueryParameter("lV", AppConfig.getSabretoothVersion())
			   .appendQueryParameter("p", platformUrlPath)
			   .appendQueryParameter("dM", Build.MODEL)
			   .appendQueryParameter("oV", URLEncoder.encode(Build.VERSION.RELEASE))
			   .appendQueryParameter("eUId", playerId);
		
		// acId is added only when an account id has been set.
		if (FunNetworks.accountId != null) {
			builder.appendQueryParameter("acId", FunNetworks.accountId);
		}
		
		String beReportUrl = beReportBaseURL + builder.build().toString();
		
		MyHttpResponse response = null;
		// The -1 sentinel survives when getResponse throws, which keeps the method's result false.
		int responseCode = -1;
		
		try {
			response = RESTClient.getResponse(beReportUrl, null, RESTClient.RequestType.PUT, FunNetworks.getUserAgent(), new StringBuilder());
			responseCode = response.getResponseCode();
			Logger.verbose(TAG, "REST response code: %s, with reason: %s", responseCode, response.getResponseMessage());
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is closed in finally, whether reading the code succeeded or threw.
			if (response != null) {
				response.closeConnection();
			}
		}
		
		// The bounds are strict, so 401 through 499 log the signature hint. 400 and 500 do not.
		if (responseCode > 400 && responseCode < 500) {
			Logger.warning(TAG, "Error code %s. Check signature magic (file 'assets/signature.json')", responseCode);
		}
		
		// The expected responses are either 200 (OK) or 204 (No Content).
		return (responseCode == 200 || responseCode == 204) ? true : false;
	}

	/**
	 * Every getGridUrl overload funnels into the seven-argument version. The defaults are zero
	 * timestamps, no zip, no push data and GridRefreshReason.NONE. This one also uses the stored
	 * base URL.
	 */
	public static String getGridUrl(Activity activity) {
		return getGridUrl(0, 0, getBaseUrl(activity), activity, false, null);
	}

	public static String getGridUrl(long timestamp, long newsTimestamp, String baseUrlPath, Activity activity) {
		return getGridUrl(timestamp, newsTimestamp, baseUrlPath, activity, false);
	}

	public static String getGridUrl(long timestamp, long newsTimestamp, String baseUrlPath, Activity activity, boolean getZipped) {
		return getGridUrl(timestamp, newsTimestamp, baseUrlPath, activity, getZipped, null);
	}

	public static String getGridUrl(long timestamp, long newsTimestamp, String baseUrlPath, Activity activity, boolean getZipped, String pushNotificationData) {
		return getGridUrl(timestamp, newsTimestamp, baseUrlPath, activity, getZipped, pushNotificationData, GridRefreshReason.NONE);
	}

	public static String getGridUrl(long timestamp, long newsTimestamp, String baseUrlPath, Activity activity, boolean getZipped, String pushNotificationData, GridRefreshReason gridRefreshType) {
		// The host part of gridBaseUrlPath may be rewritten toward baseUrlPath. The query always
		// includes the uid because addUID is passed as true.
		String url = replaceApps2Maybe(gridBaseUrlPath, baseUrlPath, activity) + parameterString(timestamp, newsTimestamp, activity, getZipped, true, pushNotificationData, gridRefreshType);
		Logger.debug(TAG, "url: %s", url);
		return url;
	}
	
	public static String replaceApps2Maybe(String mainsite, Context ctx) {
		String baseUrlPath = getBaseUrl(ctx);
		
		return replaceApps2Maybe(mainsite, baseUrlPath, ctx);
	}
	
	public static String replaceApps2Maybe(String mainsite, String baseUrlPath, Context ctx) {
		if (useDevelServer()) {
			return devMarkerReplaceUrl(mainsite);
		}

		String hpl = getHplList(ctx);

		// An empty hpl splits to one empty entry. It overlaps both strings, hits the continue, and
		// mainsite is returned unchanged.
		String[] subs = hpl.split(",");
		
		for (String sub : subs) {
			if (mainsite.contains(sub) || sub.contains(mainsite)) {
				if (sub.contains(baseUrlPath) || baseUrlPath.contains(sub)) {
					// An entry that already overlaps the base is skipped. With the default base
					// equal to the default hpl entry, no rewrite happens.
					continue;
				}
				if (baseUrlPath.startsWith("http")) {
					baseUrlPath = baseUrlPath.substring(baseUrlPath.indexOf("://") + 3);
				}
				
				if (sub.startsWith("http")) {
					sub = sub.substring(sub.indexOf("://") + 3);
				}
				
				Logger.debug(TAG, "%s replaced: %s with: %s", mainsite, sub, baseUrlPath);
				
				// String.replace swaps every occurrence of the entry in mainsite, not only the
				// first.
				return mainsite.replace(sub, baseUrlPath);
			}
		}
		
		return mainsite;
	}
	
	/**
	 * A stored "apps" value wins. Otherwise the default depends on the device language at call
	 * time: "zh…" languages get the hk host and all others get the apps host.
	 */
	public static String getBaseUrl(Context ctx) {
		String url = "https://" + APPS_OUTFIT7;
		// Chinese locales use a different default base URL
		if (Locale.getDefault().getLanguage().startsWith("zh")) {
        	url = "https://apps2-hk.backend.example";
        }
		
		return ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("apps", url);
	}
	
	public static void setBaseUrl(Context ctx, String baseUrl) {
		ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putString("apps", baseUrl).apply();
	}
	
	/**
	 * Falls back to getBaseUrl only while "appbaseUrlOverride" is absent. A null passed to the
	 * setter removes the key, because SharedPreferences treats a null string put as a removal.
	 */
	public static String getAppBaseUrl(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("appbaseUrlOverride", getBaseUrl(ctx));
	}

	public static void setAppBaseUrl(Context ctx, String baseUrl) {
		ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putString("appbaseUrlOverride", baseUrl).apply();
	}

	/**
	 * Works like getAppBaseUrl, but with its own key, "messengerbaseUrlOverride".
	 */
	public static String getMessengerBaseUrl(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("messengerbaseUrlOverride", getBaseUrl(ctx));
	}

	public static void setMessengerBaseUrl(Context ctx, String baseUrl) {
		ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putString("messengerbaseUrlOverride", baseUrl).apply();
	}

	/**
	 * Without an override, this is the current base URL followed by "/rest/data/1/events".
	 */
	public static String getEventsUrl(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("eventsUrlOverride", getBaseUrl(ctx) + "/rest/data/1/events");
	}

	public static void setEventsUrl(Context ctx, String eventsUrl) {
		ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putString("eventsUrlOverride", eventsUrl).apply();
	}

	/**
	 * A comma-separated list of hosts that replaceApps2Maybe may rewrite. The default is the
	 * single apps host.
	 */
	public static String getHplList(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("hpl", "https://apps.backend.example");
	}
	
	public static void setHplList(Context ctx, String hplList) {
		ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putString("hpl", hplList).apply();
	}
	
	/**
	 * Returns 0 when no version code has been stored.
	 */
	public static int getVC(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt("versioncode", 0);
	}
	
	public static void setVC(Context ctx, int vc) {
		ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
			.edit().putInt("versioncode", vc).apply();
	}

	/**
	 * The prefix comes from setAssetsURLServicePrefix. The query is built with zip off and uid on.
	 */
	public static String getAssetsURLServiceUrl(long timestamp, String baseUrlPath, Activity activity) {
		return replaceApps2Maybe(assetsURLServicePrefix, baseUrlPath, activity) + parameterString(timestamp, 0, activity);
	}
	
	/**
	 * Unlike the grid and assets URLs, the ping URL skips replaceApps2Maybe and is only swapped to
	 * the devel host when that is active.
	 */
	public static String getAppsPingUrl(Activity activity) {
		String ping = pingURLPrefix;
		
		if (useDevelServer()) {
			ping = devMarkerReplaceUrl(ping);
		}
		
		return ping + parameterString(0, 0, activity);
	}
	
	/**
	 * After the devel swap, replaceApps2Maybe's own devel replace finds no apps host left and
	 * changes nothing. The devel parameter is the literal false here, not the debug setting.
	 */
	public static String getRateUrl(String url, int stars, Context ctx) {
		String rateApp = RATE_THIS_APP_URL;
		
		if (useDevelServer()) {
			rateApp = devMarkerReplaceUrl(rateApp);
		}
		
		return replaceApps2Maybe(rateApp, url, ctx)
				+ "/?appId=" + packageName
				+ "&v=" + URLEncoder.encode(version)
				+ "&lv=" + AppConfig.getSabretoothVersion()
				+ "&uid=" + Util.getUID()
				+ "&stars=" + stars
				+ "&devel=" + false
				+ (FunNetworks.accountId != null ? "&acId=" + FunNetworks.accountId : "");
	}
	
	/**
	 * Reads the "pPU" override, with a fixed default page.
	 */
	public static String getPrivacyPolicyUrl(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("pPU", "https://ttf-cdn.publisher.example/privacy.html");
	}
	
	public static String devMarkerReplaceUrl(String url) {
		url = url.replace(APPS_OUTFIT7, DEVEL_HOST);
		return url;
	}
	
	/**
	 * updateStats must run first, because metrics is dereferenced for ssf and aid may be
	 * refreshed. appStore is omitted when null. cpu is speed, cores, 0 for non-ARM or 1 otherwise,
	 * then a literal 1. ssf is the masked screen-size class plus densityDpi, such as "3,320".
	 */
	public static String getNewVideoGalleryUrl(Context ctx, String url, long lastUpdated) {
		FunNetworks.updateStats(ctx);

		boolean devel = DebugUtils.useDevelBeConfiguration();

		String appstore = getMarketSpecificPlatformUrlPath();
		
		String inViewVideoGalUrl = NEW_VIDEO_GALLERY_URL;
		
		if (useDevelServer()) {
			inViewVideoGalUrl = devMarkerReplaceUrl(inViewVideoGalUrl);
		}
		
		// rId is added only when the reporting id is non-null.
		String rId = Util.getReportingID(ctx);

		Logger.debug("==UID==", "Encrypting aid %s", aid);
		
		return replaceApps2Maybe(inViewVideoGalUrl, url, ctx)
				+ "/?appId=" + packageName
				+ "&appVersion=" + URLEncoder.encode(version)
				+ "&lv=" + AppConfig.getSabretoothVersion()
				+ "&uid=" + getUDID()
				+ "&devel=" + devel
				+ "&platform=" + "android"
				+ (appstore != null ? "&appStore=" + appstore : "")
				+ "&model=" + URLEncoder.encode(Build.MODEL)
				+ "&os=" + URLEncoder.encode(Build.VERSION.RELEASE)
				+ "&lc=" + Util.getO7LanguageCodeParam()
				+ "&iapu=" + iapu
				+ "&vgTs=" + lastUpdated
				+ "&gplay=" + gplay
				+ "&cc=" + Locale.getDefault().getCountry()
				+ "&jb=" + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists())
				+ "&wifi=" + Util.isWifi(ctx)
				+ "&cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores() + "," + (Util.isNonARMArchitecture() ? "0" : "1") + "," + "1"
				+ "&w=" + width
				+ "&h=" + height
				+ "&ssf=" + (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + metrics.densityDpi
				+ "&agp=" + AgeGateInfo.getStoredAgeGatePassed(ctx)
				+ "&tzo=" + timeZoneOffset
				+ (aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, ctx)) : getAndroidIdParam(ctx))
				+ (rId == null ? "" : "&rId=" + URLEncoder.encode(rId))
				+ "&iBAD=" + iBAD
				+ (FunNetworks.accountId != null ? "&acId=" + FunNetworks.accountId : "");
	}
	
	/**
	 * Applies the devel swap to the caller's url, then builds a query that includes jb, sdk, the
	 * store path, the radio flag from getO7MsgParam and ts set to the current time. updateStats
	 * runs first for the same metrics reason as the video gallery URL.
	 */
	public static String getO7InterstitialUrl(String url, Activity activity, String baseUrlPath, long last_Update) {
		FunNetworks.updateStats(activity);

		boolean devel = DebugUtils.useDevelBeConfiguration();
		String appstore = getMarketSpecificPlatformUrlPath();
		
		String urlNew = url;
		
		if (useDevelServer()) {
			urlNew = devMarkerReplaceUrl(urlNew);
		}

		Logger.debug("==UID==", "Encrypting aid %s", aid);

		return replaceApps2Maybe(urlNew, baseUrlPath, activity)
				+ "/?devel=" + devel
				+ "&ts=" + System.currentTimeMillis()
				+ "&v=" + URLEncoder.encode(version)
				+ "&lv=" + AppConfig.getSabretoothVersion()
				+ "&uid=" + URLEncoder.encode(getUDID())
				+ (aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity)) : getAndroidIdParam(activity))
				+ "&appname=" + packageName
				+ "&jb=" + (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists())
				+ "&sdk=" + Build.VERSION.SDK
				+ "&appStore=" + appstore
				+ "&last_update=" + last_Update
				+ "&model=" + URLEncoder.encode(Build.MODEL)
				+ "&cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores() + "," + (Util.isNonARMArchitecture() ? "0" : "1") + "," + "1"
				+ "&lc=" + Util.getO7LanguageCodeParam()
				+ "&ssf=" + (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + metrics.densityDpi
				+ "&ssc=" + activity.getString(R.string.scaleFactor)
				+ "&w=" + width
				+ "&h=" + height
				+ "&wifi=" + Util.isWifi(activity)
				+ "&os=" + URLEncoder.encode(Build.VERSION.RELEASE)
				+ "&gplay=" + gplay
				+ "&iape=" + isIape(activity)
				+ "&" + getO7MsgParam(activity)
				+ "&cc=" + Locale.getDefault().getCountry()
				+ "&tzo=" + timeZoneOffset
				+ "&agp=" + AgeGateInfo.getStoredAgeGatePassed(activity)
				+ "&iBAD=" + iBAD
				+ (FunNetworks.accountId != null ? "&acId=" + FunNetworks.accountId : "");
	}

	/**
	 * Shorthand that sends the converted Android id under "aid".
	 */
	public static String getAndroidIdParam(Context ctx) {
		return getAndroidIdParam(ctx, "aid", true);
	}
	
	/**
	 * Returns "" unless the device runs below Android O and holds the phone-state permission. It
	 * also returns "" for a blank id, the literal "null" or one fixed excluded value, so callers
	 * can always concatenate the result. For example, paramName "anid" with encrypt false gives
	 * "&anid=<trimmed id>".
	 */
	public static String getAndroidIdParam(Context ctx, String paramName, boolean encrypt) {
		
		String param = "";
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Util.hasReadPhoneStatePermission(ctx)) {
			String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null && !androidId.trim().equals("") && !androidId.equals("9774d56d682e549c") && !androidId.equals("null")) {
				Logger.debug("==UID==", "Encrypting android_id %s",  androidId);
				
				param = "&" + paramName + "=" + URLEncoder.encode((encrypt) ? UserIdConverter.udidToUid(androidId.trim(), ctx) : androidId.trim());
			}
		}
		
		return param;
	}
	
	/**
	 * Uses the same SDK and permission gate as getAndroidIdParam. The serial is appended without
	 * encoding, or "" is returned.
	 */
	public static String getAndroidSerialParam(Context ctx) {
		String param = "";
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Util.hasReadPhoneStatePermission(ctx)) {
			Logger.debug("==UID==", "Sending Build SERIAL: %s", Build.SERIAL);
			param = "&sn=" + Build.SERIAL;
		}
		
		return param;
	}
	
	/**
	 * Overloads that default to no zip, uid included, no push data and GridRefreshReason.NONE.
	 */
	public static String parameterString(long timestamp, long newsTimestamp, Activity activity) {
		return parameterString(timestamp, newsTimestamp, activity, false);
	}
	
	public static String parameterString(long timestamp, long newsTimestamp, Activity activity, boolean getZipped) {
		return parameterString(timestamp, newsTimestamp, activity, getZipped, true);
	}
	
	public static String parameterString(long timestamp, long newsTimestamp, Activity activity, boolean getZipped, boolean addUID) {
		return parameterString(timestamp, newsTimestamp, activity, getZipped, addUID, null, GridRefreshReason.NONE);  
	}
	
	/**
	 * Compares the SHA-1 of the first signing certificate of the package named here against a
	 * fixed digest. Any exception, such as the package not being installed, yields false.
	 */
	public static boolean getGplay(Context ctx) {
		boolean isGplay;
		
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
			String certSha1 = Util.SHA1(packageInfo.signatures[0].toByteArray());
			isGplay = (certSha1.equals("38918a453d07199354f8b19af05ec6562ced5788"));
		} catch (Exception e) {
			isGplay = false;
			e.printStackTrace();
		}
		
		return isGplay;
	}

	/**
	 * Display metrics are measured only once per process, while gplay, market and aid are
	 * refreshed on every call. aid is overwritten only when advertising info is non-null, so an
	 * earlier value survives a later null lookup.
	 */
	public static void updateStats(Context ctx) {
		if (metrics == null) {
			metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			// Store dimensions so that width is always the shorter side.
			if (metrics.widthPixels < metrics.heightPixels) {
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			} else {
				width = metrics.heightPixels;
				height = metrics.widthPixels;
			}
		}

		gplay = getGplay(ctx);

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		List<ResolveInfo> activities = ctx.getPackageManager().queryIntentActivities(i, 0);

		market = !activities.isEmpty();

		// create aid param from the advertising ID, if available
		AdvertisingIdInfo advertisingIdInfo = AdvertisingIdUtils.getAdvertisingIdInfo();
		if (advertisingIdInfo != null) {
			FunNetworks.aid = (advertisingIdInfo.isLimitAdTrackingEnabled() ? "-" : "") + advertisingIdInfo.getId();
		}
	}

	/**
	 * The full grid and service query builder.
	 */
	public static String parameterString(long timestamp, long newsTimestamp, Activity activity, boolean getZipped, boolean addUID, String pushNotificationData, GridRefreshReason gridRefreshType) {

		// updateStats must run before the query is built, because metrics.densityDpi, width,
		// height, gplay, market and aid are read from static state.
		updateStats(activity);

		// gridTs comes from preferences and defaults to 0.
		long gridTs = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getLong("gridTs", 0);

		Logger.debug("==UID==", "Encrypting aid %s", aid);

		// The query starts with "/?" so it can be appended straight to a path. A push refresh adds
		// rp=true and gRT. pid is added only for non-empty push data. The Android id is sent a
		// second time as an unconverted "anid", followed by the serial. customGridParams is
		// appended raw.
		String param = "/?appname=" + packageName
					+	"&model=" + URLEncoder.encode(Build.MODEL)
					+	"&sdk=" + Build.VERSION.SDK
					+	"&iapu=" + iapu
					+	"&os=" + URLEncoder.encode(Build.VERSION.RELEASE)
					+	"&cc=" + Locale.getDefault().getCountry()
					+	"&lc=" + Util.getO7LanguageCodeParam()
					+	"&v=" + URLEncoder.encode(version)
					+ (addUID ? "&uid=" + URLEncoder.encode(getUDID()) : "")
					+ (aid != null ? "&aid=" + URLEncoder.encode(UserIdConverter.udidToUid(aid, activity)) : getAndroidIdParam(activity))
					+	"&last_update=" + (timestamp)
					+	"&newsTs=" + (newsTimestamp)
					+	"&gridTs=" + gridTs
					+	"&ts=" + System.currentTimeMillis()
					+	"&wifi=" + Util.isWifi(activity)
					+	"&cpu=" + Util.getCPUSpeed() + "," + Util.getNumCores() + "," + (Util.isNonARMArchitecture() ? "0" : "1") + "," + "1"
					+	"&lv=" + AppConfig.getSabretoothVersion()
					+ 	"&tzo=" + timeZoneOffset
					+ (gridRefreshType == GridRefreshReason.PUSH_RECEIVED ? "&rp=true" : "")
					+	"&w=" + width
					+ 	"&h=" + height
					+ 	"&ssc=" + activity.getString(R.string.scaleFactor)
					+ 	"&bld=" + adsBuildFlavor
					+ 	"&gplay=" + gplay
					+	"&market=" + market
					+	"&ssf=" + (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "," + metrics.densityDpi
					+	((getZipped) ? "&compression=zip" : "")
					+	"&agp=" + AgeGateInfo.getStoredAgeGatePassed(activity)
					+	(!TextUtils.isEmpty(pushNotificationData) ? "&pid=" + URLEncoder.encode(pushNotificationData) : "")
					+	getAndroidIdParam(activity, "anid", false)
					+	getAndroidSerialParam(activity.getApplicationContext())
					+	"&plv=" + AppConfig.getSabretoothVersion()
					+ (sv != null ? "&sV=" + sv : "")
					+	"&iBAD=" + iBAD
					+ (AgeGateInfo.getStoredAgeGateForceShow(activity) ? "&rAG=true" : "")
					+ 	"&gE=" + activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
					+ (FunNetworks.accountId != null ? "&acId=" + FunNetworks.accountId : "")
					+ (FunNetworks.customGridParams != null ? "&" + FunNetworks.customGridParams : "")
					+ (gridRefreshType != GridRefreshReason.NONE ? "&gRT=" + gridRefreshType.value() : "");

		// Only a push-triggered refresh copies the "pnd" and "notification_action" extras. The
		// null checks cover launch intents that carry no extras.
		if (gridRefreshType == GridRefreshReason.PUSH_RECEIVED) {
		    if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
                if (activity.getIntent().getExtras().containsKey("pnd")) {
                    param += "&pnd=" + URLEncoder.encode(activity.getIntent().getExtras().getString("pnd"));
                }
                if (activity.getIntent().getExtras().containsKey("notification_action")) {
                    param += "&pna=" + URLEncoder.encode(activity.getIntent().getExtras().getString("notification_action"));
                }
            }
        }

		// ruid is appended last, and only when Util.getRuid returns a non-empty value.
		String hashedRuid = Util.getRuid(activity);
		if (hashedRuid != null && !hashedRuid.equals("")) {
			param += "&ruid=" + hashedRuid;
		}

		return param;
	}
	
	/**
	 * Reads the stored "iape" flag, which defaults to false.
	 */
	private static boolean isIape(Context ctx) {
		return ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("iape", false);
	}
	
	/**
	 * For each superstar that has a stored key, adds "&toy<Name>=<long>". With only toyAngela=5
	 * stored, the result is "&toyAngela=5". With no toy keys stored, it returns "".
	 */
	private static String getToys(Context ctx) {
		String toys = "";
		SharedPreferences pref = ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		for (int i = 0, n = SUPERSTARS.length; i < n; i++) {
			if (pref.contains("toy" + SUPERSTARS[i])) {
				toys += "&toy" + SUPERSTARS[i] + "=" + pref.getLong("toy" + SUPERSTARS[i], 0);
			}
		}
		
		return toys;
	}

	public static void setUserAgent(String userAgent) {
		FunNetworks.userAgent = userAgent;
	}
	
	public static void setUID(Context context, String uid) {
		Util.saveUID(context, uid);
	}

	/**
	 * Passes a null context to Util.getUDID.
	 */
	public static String getUDID() {
		return Util.getUDID(null);
	}

	/**
	 * @deprecated Use the android_id getter in Util utility class
	 */
	@Deprecated
	public static String getAndroidId(Context context) {
		return Util.getAndroidId(context);
	}

	public static void setVersion(String version) {
		FunNetworks.version = version;
	}

	public static void setAdsBuildFlavor(String adsBuildFlavor) {
		FunNetworks.adsBuildFlavor = adsBuildFlavor;
	}

	/**
	 * Apps version. Used in grid, player id and rate app requests.
	 * @return current app version
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * Apps user agent. Used in http requests.
	 * @return user agent
	 */
	public static String getUserAgent() {
		return userAgent;
	}
	
	public static void setPackageName(String packageName) {
		FunNetworks.packageName = packageName;
	}
	
	public static String getGridBaseUrlPath() {
		return gridBaseUrlPath;
	}

	public static String getMarketSpecificPlatformUrlPath() {
		return marketSpecificPlatformUrlPath;
	}

	public static String getPlatformUrlPath() {
		return platformUrlPath;
	}

	// Sets the market specific part of the platform url path (a leading '-' is stripped) and rebuilds the platform url path and grid base url
	public static void setMarketSpecificPlatformUrlPath(String marketPlatformUrlPath) {
		if (TextUtils.isEmpty(marketPlatformUrlPath)) {
			marketSpecificPlatformUrlPath = "";
		} else {
			marketSpecificPlatformUrlPath = (marketPlatformUrlPath.startsWith("-") ? marketPlatformUrlPath.substring(1) : marketPlatformUrlPath);
		}
		// A leading "-" is stripped first, so "-store" and "store" both give "Android-store", or
		// "Android-store-devel" in devel configuration. A null or empty value gives just
		// "Android". gridBaseUrlPath is rebuilt from the result.
		platformUrlPath = (PLATFORM + (TextUtils.isEmpty(getMarketSpecificPlatformUrlPath()) ? "" : "-" + getMarketSpecificPlatformUrlPath()) + (DebugUtils.useDevelBeConfiguration() ? DEVEL_PLATFORM_SUFFIX : ""));
		gridBaseUrlPath = GRID_URL_BASE + platformUrlPath;

		if (DebugUtils.useDevelBeConfiguration()) {
			Logger.debug(TAG, "Using development Grid / BE configuration");
		}
	}

	/**
	 * Overrides the derived grid base. A later setMarketSpecificPlatformUrlPath call recomputes
	 * the base and overwrites this value, so call order decides which one wins.
	 */
	public static void setGridBaseUrlPath(String gridBaseUrlPath) {
		FunNetworks.gridBaseUrlPath = gridBaseUrlPath;
	}

	public static void setAssetsURLServicePrefix(String assetsURLServicePrefix) {
		FunNetworks.assetsURLServicePrefix = assetsURLServicePrefix;
	}

	public static void setPingURLPrefix(String pingURLPrefix) {
		FunNetworks.pingURLPrefix = pingURLPrefix;
	}

	public static String getProperAuthorityURI(Context ctx) {
		String o7MsgHost = FunNetworks.APPS_OUTFIT7;

		if (useDevelServer()) {
			o7MsgHost = FunNetworks.DEVEL_HOST;
		} else {
			o7MsgHost = replaceApps2Maybe(o7MsgHost, getBaseUrl(ctx), ctx);
		}
		return o7MsgHost;
	}

	public static void setIapu(boolean iapu) {
		FunNetworks.iapu = iapu;
	}

	public static boolean getIapu() {
		return iapu;
	}
	
	public static void setOffers(boolean offers) {
		FunNetworks.offers = offers;
	}

	public static void setAccountId(String accountId) {
		FunNetworks.accountId = accountId;
	}
	
	public static String getAccountId() {
		return FunNetworks.accountId;
	}


	/**
	 * Yields "o7msg=1" when the device has a phone radio and "o7msg=0" otherwise. Callers supply
	 * the leading "&".
	 */
	public static String getO7MsgParam(Context ctx) {
		return "o7msg=" + ((Util.hasPhoneRadio(ctx)) ? "1" : "0");
	}
	
	/**
	 * Builds a fresh AgeGateInfo on each call and returns its canPassAge result.
	 */
	public static boolean isAgeGateEnabled(Context ctx) {
		AgeGateInfo ageGateInfo = new AgeGateInfo(ctx);
		return ageGateInfo.canPassAge();
	}

	public static boolean loadUid(Activity activity) {
		return Util.loadUid(activity);
	}

	public static boolean isSubscriptionBundleEnabled() {
		return subscriptionBundleEnabled.get();
	}

	/**
	 * compareAndSet(!v, v) changes the flag only when it currently holds the opposite value. When
	 * it already equals v, it stays as it is.
	 */
	public static void setSubscriptionBundleEnabled(Boolean subscriptionBundleEnabled) {
		FunNetworks.subscriptionBundleEnabled.compareAndSet(!subscriptionBundleEnabled, subscriptionBundleEnabled);
	}

	/**
	 * Set interface to start wardrobe and show item when open item through link is pressed
	 *
	 * @param interfaceImplementation Implementation of {@link OpenItemThroughLinkInterface} that calls wardrobe
	 */
	public static void setOpenItemThroughLinkInterface(OpenItemThroughLinkInterface interfaceImplementation) {

		openItemThroughLinkInterface = interfaceImplementation;
	}

	/**
	 * Set interface to open redirect url through talking apps.
	 *
	 * @param interfaceImplementation Implementation of {@link OpenTalkingAppLinkInterface} that calls talking app to open link.
	 */
	public static void setOpenTalkingAppLinkInterface(OpenTalkingAppLinkInterface interfaceImplementation) {

		openTalkingAppLinkInterface = interfaceImplementation;
	}

	/**
	 * Called when open item through link is pressed. Calls {@link #openItemThroughLinkInterface} to open wardrobe
	 * and show item pressed
	 *
	 * @param itemToShow Gallery uri item (e.g. gal://furniture/DemoChaise)
	 */
	public static void openItemThroughLink(String itemToShow) {

		// With no registered implementation, the request is logged as an error and dropped, so
		// calls made before the host app registers one do nothing.
		if (openItemThroughLinkInterface == null) {
			Logger.error(TAG, "No interface set to open link in wardrobe!");
			return;
		}
		openItemThroughLinkInterface.openItemThroughLink(itemToShow);
	}

	/**
	 * Called when open talking app link is pressed. Calls {@link #openTalkingAppLinkInterface} to open talking app
	 * and show url.
	 *
	 * @param url Redirect url
	 */
	public static void openTalkingAppLink(String url) {

		// Like openItemThroughLink, the call is logged and dropped while no implementation is
		// registered.
		if (openTalkingAppLinkInterface == null) {
			Logger.error(TAG, "No interface set to open talking app link!");
			return;
		}
		openTalkingAppLinkInterface.openTalkingAppLink(url);
	}

	public static String getPackageName() {
		return packageName;
	}

	/**
	 * Persists the flag and updates the in-memory copy. Disabling does not force production mode,
	 * because useDevelServer also returns true while the marker file exists.
	 */
	public static void setDevelServerEnabled(final Context ctx, boolean useDevServer) {
		ctx.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PREF_USE_DEV_BACKEND, useDevServer).apply();
		
		FunNetworks.useDevServer = useDevServer;
		
		if (useDevelServer()) {
			Logger.debug(TAG, "Connecting to development BE");
			// The toast is posted through Util.postOnMainThread rather than shown on the calling
			// thread.
			Util.postOnMainThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, "Using devel BE", Toast.LENGTH_LONG).show();
				}
			});
			
		}
	}

	/**
	 * Devel server is used when the devel marker file exists or it was enabled explicitly
	 */
	public static boolean useDevelServer() {

		// Either the marker file or the in-memory flag enables devel mode. The file is checked on
		// every call.
		return getDevBackendMarker().exists() || useDevServer;
	}

	/**
	 * Developer marker is an external storage file named Android/&lt;package name&gt;.devel
	 */
	public static File getDevBackendMarker() {

		// The path is built from the current package name, so before setPackageName runs it reads
		// "Android/null.devel".
		return new File(Environment.getExternalStorageDirectory(), "Android/" + getPackageName() + ".devel");
	}

	public static String getCC(Context context) {
		try {
			// A null parse result makes the field access throw. That exception, like any parse
			// failure, is caught, and the method returns null.
			JSONResponse res = (JSONResponse) Util.JSONToObj(context, "jsonResponse", JSONResponse.class);
			return res.clientCountryCode;
		} catch (Exception e) {
			return null;
		}
	}

	public static void setFrontCamera(boolean enable) {
	}

	public static void setSendCpuInfo(boolean enable) {
	}
	
	public static void flurryEnabled(boolean enabled) {
		// This overload sets the flag, which defaults to true. The no-argument overload below
		// reads it and logs it.
		flurryEnabled = enabled;
	}
	
	public static boolean flurryEnabled() {
		Logger.debug("==870==", "flurryEnabled = %s", flurryEnabled);
		return flurryEnabled;
	}
	
	/**
	 * Both values are cut to 8 characters. A stored "abcdef1234.zip" loses ".zip" and becomes
	 * "abcdef12". With no stored value, vg shows "none".
	 */
	public static String getContainerDebugInfo(Activity activity) {
		String nc = Util.getLocalSha1(activity);
		if (nc.length() > 8) nc = nc.substring(0, 8);
		String vg = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("videoGalleryLastExtractedZip", "none").replace(".zip", "");
		if (vg.length() > 8) vg = vg.substring(0, 8);
		return "nc = " + nc + ", vg = " + vg;
	}

	public static int getAgeGateYearOfBirth(Activity activity) {

		// Reads from the separate "com.ixtenix.agegate" preferences file, not "prefs".
		return activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE).getInt("ageGateYearOfBirth", AGE_GATE_YEAR_OF_BIRTH_UNKNOWN);
	}

	public static void setSv(String sv) {
		FunNetworks.sv = sv;
	}

	public static void setiBAD(boolean iBAD) {
		FunNetworks.iBAD = iBAD;
	}

	/**
	 * This and the following GridManager getters only delegate and add no logic here.
	 */
	public static String getAdConfig(Context context) {
		return GridManager.getAdJsonString(context);
	}

	public static String getExtConfig(Context context) {
		return GridManager.getExtJsonString(context);
	}

	public static String getCdnItemsConfig(Context context) {
		return GridManager.getCdnItemsConfigurationJsonString(context);
	}

	public static String getUpdateBanner() {
		return GridManager.getUpdateBanner();
	}

	/**
	 * Returns null when no redirect URL has been stored.
	 */
	public static String getVideoGalleryRedirectUrl(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("videoGalleryRedirectUrl", null);
	}

	public static String getInterstitialTimeouts() {
		return GridManager.getInterstitialTimeouts();
	}

	public static String getRewardedClipsCaps() {
		return GridManager.getRewardedClipsCaps();
	}

	public static String getIapuPacks(Context context) {
		return GridManager.getIapuPacks(context);
	}

	/**
	 * Delegates to Util.isUidAvailable.
	 */
	public static boolean isUidAvailable() {
		return Util.isUidAvailable();
	}
}
