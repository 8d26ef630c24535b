package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Pair;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.push.DisabledNotifications;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and caches grid-driven settings in the "prefs" SharedPreferences. Most accessors are
 * static and fall back to defaults when a key was never stored.
 */
public class GridManager {
	
    public static final String TAG;
    
    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority = new ArrayList<String>();
        public List<String> fullPageAdProviders = new ArrayList<String>();
    }

	public interface OnGridReadyCallback {
		void onGridReady();
	}
	
	public interface OnVideoGalleryReadyCallback{
	    void onVideoGalleryReady();
    }

	public interface OnGridDownloadedCallback {
		void loadingStarted();
		void onGridDownloaded(boolean withErrors);
	}

	public interface OnGridErrorCallback {
		void onGridError(String message);
	}
	public static interface AdProvidersCallback {
        public void setupAdProviders(String adProviders, boolean isValid);
    }
    
	public static interface VideoAdProvidersCallback {
	    public void setupVideoAdProviders(String videoAdProviders, boolean isValid);
	}

	static private volatile boolean isDownloading;
	static private BigQueryTracker bqTracker;
	static private Long gts;
	public final GridSetup gridSetup;
	protected final Activity activity;

	private OnGridReadyCallback onGridReadyCallback;
	private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;
	private OnGridDownloadedCallback onGridDownloadedCallback;
	private OnGridErrorCallback onGridErrorCallback;

    private static String rewardedClipsCaps;
    private static String interstitialTimeout;

    private static JSONObject customPostJSON;
    private static boolean gridSuccess;

    public static class JSONResponse implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            public float adProvidersRefreshInMinutes = 60.0f;
            public String adListDownloadUrl;
        }
        public Ad ad = new Ad();
    }

    /**
     * The UID is replaced only when the grid response carries "generatedUid". The download
     * timestamps are saved first, and the generated-id event is then flushed immediately. Returns
     * true only in that case.
     */
    private static boolean handleUDIDchange(Activity activity, JSONObject data, final long url_gts, final long url_ts, Pair<String,String> callsRt) {
		try {
			if (data.has("generatedUid")) {
				logPromoNewsBqEvent(activity, "uid-change", null, null);

				activity
						.getSharedPreferences("prefs", Context.MODE_PRIVATE)
						.edit().putLong("lastGridDownload", url_gts)
						.putLong("newsTs", url_ts).apply();

				String generatedUid = data.getString("generatedUid");
				Logger.debug(TAG,"Setting UID from grid: %s", generatedUid);
				FunNetworks.setUID(activity, generatedUid);

				BigQueryEvent.Builder bqEventBuilder = new BigQueryEvent.Builder("generated-id", "device-id");
				bqEventBuilder.setElapsedTime(getGts(activity));
				bqEventBuilder.setP1(callsRt.first);
				bqEventBuilder.setP2(callsRt.second);
				bqTracker.addEvent(bqEventBuilder.build(activity), true);
				bqTracker.sendEventsToBackend(true, true);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private static boolean putString(Editor e, String apps, JSONObject data, String key, Context context) {
		return putString(e, apps, data, key, key, false, context);
	}

	private static boolean putString(Editor e, String apps, JSONObject data, String key, boolean gsonCheck, Context context) {
		return putString(e, apps, data, key, key, gsonCheck, context);
	}

	/**
	 * Copies a string from the grid JSON into prefs under keepKey. With gsonCheck set, the value
	 * first passes through replaceApps2Maybe. Returns false when the key is absent or unreadable.
	 */
	private static boolean putString(Editor e, String apps, JSONObject data, String key, String keepKey, boolean gsonCheck, Context context) {
		if (data.has(key)) {
			try {
				String value = data.getString(key);
				Logger.debug(TAG,"putString(): %s = %s", key, value);
				if (gsonCheck) {
					e.putString(keepKey, FunNetworks.replaceApps2Maybe(value, apps, context));
				} else {
					e.putString(keepKey, value);
				}
				return true;
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
		return false;
	}

	private static void putStringContainsRemove(SharedPreferences prefs, Editor e, String apps, JSONObject data, String key, Context context) {
		putStringContainsRemove(prefs, e, apps, data, key, key, false, context);
	}

	private static void putStringContainsRemove(SharedPreferences prefs, Editor e, String apps, JSONObject data, String key, boolean gsonCheck, Context context) {
		putStringContainsRemove(prefs, e, apps, data, key, key, gsonCheck, context);
	}

	/**
	 * When the grid no longer supplies the key, the stale stored value is removed rather than
	 * kept.
	 */
	private static void putStringContainsRemove(SharedPreferences prefs, Editor e, String apps, JSONObject data, String key, String keepKey, boolean gsonCheck, Context context) {
		if (!putString(e, apps, data, key, keepKey, gsonCheck, context)) {
			if (prefs.contains(keepKey)) {
				e.remove(keepKey);
			}
		}
	}

	public static boolean showFreeGridAtStartup(Context activity, boolean setShown) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		if (!setShown) {
			// Returns true once at least 18 hours have passed since the last recorded show; 18 *
			// 3600 * 1000 = 64,800,000 ms. A missing timestamp reads as 0, so the first check
			// always returns true.
			return (System.currentTimeMillis() - prefs.getLong("gridShownTimestamp", 0) >= 18 * 3600 * 1000);
		}

		// With setShown the call only records the current time as the last show and always returns
		// false, so it never reports the grid as due.
		Editor e = prefs.edit();

		e.putLong("gridShownTimestamp", System.currentTimeMillis());

		e.apply();

		return false;
	}

	public boolean isGridIntegrityOK() {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		String key;

		boolean packOK = true;
		key = prefs.getString("iapuPacks", null);

		// iapuPacks, iapuPacksH
		if (key != null) {
			// The stored pack list counts as intact only when its SHA1, taken with the device UDID
			// appended, equals the stored "iapuPacksH" value. A missing pack list leaves packOK
			// true.
			packOK = Util.SHA1(key + Util.getUDID(activity, false)).equals(prefs.getString("iapuPacksH", null));
		}

		String addOn = null;
		String addOnH = null;
		try {
			addOn = Util.retrieveData(activity, "grid.addOnList");
			addOnH = Util.retrieveData(activity, "grid.addOnListH");
		} catch (IOException e1) {
			Logger.error(TAG, "", e1);
		}
		// addOnList, addOnListH
		if (addOn != null) {
			// This keeps any earlier failure, so both the pack list and the add-on list must pass.
			// A read failure leaves addOn null and skips this check.
			packOK = packOK && Util.SHA1(addOn + Util.getUDID(activity, false)).equals(addOnH);
		}

		return packOK;
	}

	public OnGridReadyCallback getOnGridReadyCallback() {
		return onGridReadyCallback;
	}

	public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
		this.onGridReadyCallback = onGridReadyCallback;
	}

	public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback onVideoGalleryReadyCallback){
		this.onVideoGalleryReadyCallback = onVideoGalleryReadyCallback;
	}

	public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
		this.onGridDownloadedCallback = onGridDownloadedCallback;
	}

	public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback) {
		this.onGridErrorCallback = onGridErrorCallback;
	}

	public GridSetup getGridSetup() {
		return gridSetup;
	}

	static public boolean isDownloading() {
		return isDownloading;
	}

	public String getUpdateUrl(boolean markShown) {
		return getUpdateUrl(activity, markShown);
	}

	public static String getUpdateUrl(Context context, boolean markShown) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// A pending privacy update takes priority over a normal app update. Marking it shown sets
		// the per-version "privacyShown" flag, so isPrivacyUpdate turns false for that version.
		if (isPrivacyUpdate(context)) {
			if (markShown) {
				sp.edit().putBoolean("privacyShown" + sp.getString("privacyUpdateVersion", ""), true).apply();
			}
			return sp.getString("privacyUpdateUrl", null);
		} else {
			// The normal update URL is keyed by the running version code, so a URL stored for one
			// build is never offered to another. Marking it shown deletes it, which makes this a
			// one-time read.
			String urlKey = "updateUrl" + Util.getVersionCode(context);
			String updateUrl = sp.getString(urlKey, null);
			if (markShown) {
				Editor editSP = sp.edit();
				if (sp.contains(urlKey)) {
					editSP.remove(urlKey);
				}
				editSP.apply();
			}
			return updateUrl;
		}
	}

	public static boolean isNineLivesCampaign(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("rB9L", "false").equals("true");
	}

	public static boolean isNewPixelFormatEnabled(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("nPF", "true").equals("true");
	}

	public static boolean shouldShowAdLabel(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("nAALE", true);
	}

	public static String getDisabledNotificationsLevel(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("dNs", DisabledNotifications.NONE.name());
	}


	public static String getUdidHash(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("uH", null);
	}

	public static String getABTestingConfiguration(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("bP", "NORMAL");
	}

	public static String getUpdateTitle(Context context) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!isPrivacyUpdate(context)) {
			return sp.getString("updateTitle", null);
		} else {
			return sp.getString("privacyUpdateTitle", null);
		}
	}

	public static String getUpdateAction(Context context) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!isPrivacyUpdate(context)) {
			return sp.getString("updateAction", null);
		} else {
			return null;
		}
	}

	public static String getUpdateIcon(Context context) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!isPrivacyUpdate(context)) {
			return sp.getString("updateIcon", null);
		} else {
			return "icon";
		}
	}

	public static boolean isPrivacyUpdate(Context context) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// All three privacy keys must be present, and this version must not be flagged shown yet.
		// A new "privacyUpdateVersion" value makes the update pending again.
		return sp.contains("privacyUpdateVersion")
				&& sp.contains("privacyUpdateTitle")
				&& sp.contains("privacyUpdateUrl")
				&& !sp.getBoolean("privacyShown" + sp.getString("privacyUpdateVersion", ""), false);
	}

	public static String getGridHtmlUrl(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gridHtmlUrl", null);
	}

	public static String getShopHtmlUrl(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("buttonShopUrl", null);
	}

    public static String oldId;
	public static String getPromoSharingText(Activity activity, String id, String subId, Object ... params) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        try {
            // A missing "sharingPromoText" makes the JSONArray constructor throw, which ends up as
            // the " " result below.
            JSONArray jArr = new JSONArray(prefs.getString("sharingPromoText", null));
            JSONObject category = RESTClient.findJSONObjectWithId(jArr, "name", id);
            
            if (category == null) {
                // If the category is not found, the lookup retries once under "default". If
                // "default" is missing as well, a single space is returned rather than null.
                if (!id.equals("default")) {   //id not found, fallback to default id
                    return getPromoSharingText(activity, "default", subId, params);
                } else
                    return " ";
            } else {
            	JSONArray list = RESTClient.JSONArrayOrJSONObjectToJSONArray(category, "list");
            	JSONObject searched = RESTClient.findJSONObjectWithId(list, "id", subId);
            	
            	if (searched == null) {
            		// If the sub-id is not found, it is saved in the static oldId and the same
            		// category is retried with sub-id "default". If that also fails, the saved
            		// sub-id is tried under the "default" category. Because oldId is static,
            		// concurrent calls can overwrite each other's value.
            		if (!subId.equals("default")) {
            			oldId = subId;
						return getPromoSharingText(activity, id, "default", params);
					}
            		else {
            			if (!oldId.equals("default") && !id.equals("default"))
            				return getPromoSharingText(activity, "default", oldId, params);
            			else
            				return " ";
            		}
            	} else {
                    String str;
                    
                    try {
                    	str = searched.getString("text");
                    	// Text is formatted only when the number of "%s" placeholders equals the
                    	// number of params. For example, "a %s b %s" splits into 3 parts, giving 2
                    	// placeholders, so exactly 2 params are needed. A count mismatch returns "
                    	// ". Text with no params is returned as is.
                    	if(str.contains("%s") && params != null && params.length != 0)
                    		if (params != null && params.length > 0
                    				&& str.split("%s", -1).length -1 == params.length)
                   				str = String.format(str, params);
                    		else
                    			return " ";
                    	return str;
                    } catch (Exception e) {
                        return " ";
                    }
                }
            }
        } catch (Exception e) {
            return " ";
        }
	}
	private static ExecutorService periodicAdListFetchPool;

	public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity activity, String pid) {
		periodicAdListDownloadMaybe(callback, activity, false, pid);
	}
	public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity activity, final boolean force, final String pid) {
		try {
			final JSONResponse jsonResponse = Util.JSONToObj(activity, "jsonResponse", JSONResponse.class);
			Logger.debug("==1010==", "adProvidersRefreshInMinutes = %s", jsonResponse.ad.adProvidersRefreshInMinutes);
		
			// A forced call sets the interval to 0 so it always passes the freshness check. Build
			// types of 0 or less refresh every 0.2 minutes (12 s). A negative interval from the
			// server turns periodic fetching off.
			if(force){
				jsonResponse.ad.adProvidersRefreshInMinutes = 0;
			} else if(AppConfig.getO7BuildType() <= 0){
				jsonResponse.ad.adProvidersRefreshInMinutes = 0.2f;
			}

			if (jsonResponse.ad.adProvidersRefreshInMinutes < 0) {
				return;
			}
			final long now = System.currentTimeMillis();
			long lastchanged = Util.lastModifiedData(activity, "jsonResponse");
			// This checks the age of the stored grid response, so a grid downloaded recently
			// suppresses the periodic fetch too.
			if(now - lastchanged < jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000) {
				Logger.debug("==1010==", "grid still fresh");
				return;
			}

			
			periodicAdListFetchPool.execute(new Runnable() {
				@Override
				public void run() {
					Logger.debug("==1010==", "fetching ad list");
					// This is checked again on the pool thread against the periodic response
					// itself, so calls already queued skip the network once one of them has stored
					// a fresh result.
					long lastchanged = Util.lastModifiedData(activity, "periodicAdResponse");
					if(now - lastchanged < jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000) {
						Logger.debug("==1010==", "periodic still fresh");
						return;
					}
					SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
					String prephix = FunNetworks.getGridUrl(prefs.getLong("lastGridDownload", 0), prefs.getLong("newsTs", 0),
						FunNetworks.getBaseUrl(activity), activity, false, pid);
					Logger.debug("==1010==", "+ url = %s",prephix);
					// The periodic endpoint reuses the grid URL with its path segment swapped.
					prephix = prephix.replace("/rest/talkingFriends/", "/rest/ads/providers/");
					Logger.debug("==1010==", "- url = %s",prephix);
					try{
						JSONObject content = RESTClient.getJSONObject(prephix, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), false);
						// The callback runs only when content was received and stored. Failures
						// are logged and leave the previous periodic data in place.
						if(content != null){
							Logger.debug("==1010==", "content = %s", content);
							Util.storeData(activity, "periodicAdResponse", content.toString());
							callback.run();
						}
					}catch(Exception e){
						Logger.debug("==1010==", "", e);
					}
					
				}
			});
		} catch (Exception e1) {
		}
	}

	public static BigQueryTracker getBigQueryTracker() {
		return bqTracker;
	}

	public static void setBigQueryTracker(BigQueryTracker bqTracker) {
		GridManager.bqTracker = bqTracker;
	}

	/**
	 * -1 in prefs means unset, and setGts maps negatives to null. The result can therefore be null
	 * until a gts value is stored.
	 */
	public static Long getGts(Context context) {
		if (gts != null) {
			return gts;
		} else {
			setGts(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("gts", -1));
		}

		return gts;
	}

	private static void setGts(Long val) {
		gts = (val < 0) ? null : val;
	}

	private static void logPromoNewsBqEvent(Context context, String subevent, String p2, String p5) {
		logPromoNewsBqEvent(context, subevent, p2, p5, false, false, false);
	}

	private static void logPromoNewsBqEvent(Context context, String subevent, String p2, String p5, boolean wasGridError, boolean flushGridErrors, boolean forceFlush) {
		// Every promo-news event needs the tracker, so setBigQueryTracker must be called before
		// any GridManager use that logs.
		if(bqTracker == null)
			throw new NullPointerException("bqTracker not set! Set bqTracker via GridManager.setBigQueryTracker() before doing anything with GridManager!");
		BigQueryEvent.Builder bqEventBuilder = new BigQueryEvent.Builder("promo-news", subevent);
		bqEventBuilder.setElapsedTime(getGts(context));
		bqEventBuilder.setP2(p2);
		bqEventBuilder.setP5(p5);
		bqTracker.addEvent(bqEventBuilder.build(context), wasGridError);
		bqTracker.sendEventsToBackend(flushGridErrors, forceFlush);
	}

	/**
	 * URLs are probed only when online and when "cT.us" is a non-empty array. The probes run on
	 * their own thread, so this returns at once.
	 */
	private static void doConnectivityTesting(final Context context, final JSONObject connectivityData) {
		if (!Util.isOnline(context))
			return;

		try {
			if (!connectivityData.has("cT"))
				return;

			JSONObject cT = connectivityData.getJSONObject("cT");

			if (!cT.has("us"))
				return;

			final JSONArray urls = cT.getJSONArray("us");

			if (urls.length() == 0)
				return;

			new Thread() {
				@Override
				public void run() {
					JSONArray downloadStatus = new JSONArray();
					for (int i = 0; i < urls.length(); i++) {
						String strUrl = null;
						try {
							strUrl = urls.getString(i);
						} catch (Exception e) {
						}

						long tImageDownloadRt = System.currentTimeMillis();

						String status = null;
						try {
							StringBuilder responseCode = new StringBuilder();
							String test = RESTClient.getString(strUrl, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), responseCode, false, null, true);
							// Status is "OK" when a body came back, otherwise the response code
							// text, or the exception message. rT is the elapsed time in ms per
							// URL.
							status = test != null ? "OK" : responseCode.toString();
						} catch (Exception e) {
							status = e.getMessage();
						}

						tImageDownloadRt = System.currentTimeMillis() - tImageDownloadRt;

						JSONObject jUrlData = new JSONObject();
						try {
							jUrlData.put("u", strUrl);
							jUrlData.put("r", status);
							jUrlData.put("rT", tImageDownloadRt);
						} catch (Exception e) {
							e.printStackTrace();
						}

						downloadStatus.put(jUrlData);
					}

					// All probe results are sent together as one connectivity event after the loop
					// ends.
					BigQueryEvent.Builder bqEventBuilder = new BigQueryEvent.Builder(
							"connectivity", "connectivity");
					bqEventBuilder.setCustomData(downloadStatus.toString());
					bqTracker.addEvent(bqEventBuilder.build(context));
					bqTracker.sendEventsToBackend(true);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void setCustomPostJSON(Context context, JSONObject customPostJSON) {
    	if (customPostJSON != null) {
    		GridManager.customPostJSON = customPostJSON;
		} else {
			GridManager.customPostJSON = new JSONObject();
		}

		// The custom JSON is kept in memory, but it is persisted only after a successful grid.
		// Otherwise the stored copy is cleared to an empty string.
		if (gridSuccess) {
			Util.saveCustomPostJSON(context, GridManager.customPostJSON.toString());
		} else {
			Util.saveCustomPostJSON(context, "");
		}
    }

	/**
	 * Builds a short stack trace made of the com.ixtenix frames. The frame just before the first
	 * such frame is added only if that frame has index greater than 0. One frame after the last
	 * match is also added. If there is no match, only frame 1 is added.
	 */
	private static String getGridParseError(Exception e) {
		String stackTrace = "";
		StackTraceElement[] stackTraceArr = e.getStackTrace();

		try {
			int lastElement = 0;
			for (int i = 0; i < stackTraceArr.length; i++) {
				if (stackTraceArr[i].toString().startsWith("com.ixtenix")) {
					if (lastElement == 0 && lastElement < i) {
						stackTrace += "\n " + stackTraceArr[i - 1].toString();
					}
					stackTrace += "\n " + stackTraceArr[i].toString();
					lastElement = i;
				}
			}
			if (lastElement + 1 < stackTraceArr.length) {
				stackTrace += "\n " + stackTraceArr[lastElement + 1].toString();
			}
		} catch (Exception e1) {
			stackTrace = " Error stripping stack trace: " + e1.toString();
		}

		return stackTrace;
	}

	private static void logGridError(Context context, String subEvent, Exception e, String p5) {
		String errorInfo = e.toString() + getGridParseError(e);
		logPromoNewsBqEvent(context, subEvent, errorInfo, p5, true, true, true);
	}

    public static String getInterstitialTimeouts() {
        return interstitialTimeout;
    }
    
    public static String getRewardedClipsCaps() {
        return rewardedClipsCaps;
    }

}
