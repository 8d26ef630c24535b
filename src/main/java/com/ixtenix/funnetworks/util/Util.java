/*
 * Static helpers shared by the funnetworks layer; most take a Context and keep no state of their
 * own. The device id, user id and signing-certificate hash live in volatile static fields, filled
 * on first use from the grid preferences or the package manager. RESTClient.getCommonQueryParams
 * reads the user id, so loadUid, saveUID or handleUIDIntent has to run first for it to be set.
 * Stored data files and downloaded images are written to a temporary file and renamed into place.
 * SHA-1 turns URLs into cache file names and ids into one-way values.
 */
package com.ixtenix.funnetworks.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ixtenix.funnetworks.consent.ConsentTool;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Shared helpers of the funnetworks layer: ids (UDID, UID), stored data files, JSON mapping, hashing,
 * device facts, network state, image cache and UI-thread checks.
 */
public class Util {
    private static final String TAG = Util.class.getName();

    /** Preferences the grid writes to. */
    public static final String GRID_PREFERENCES = "prefs";

    /**
     * Keys in the grid preferences. KEY_UID and EXTRA_UID share the text uid, but one names a
     * preference and the other an intent extra.
     */
    private static final String KEY_UDID = "udid";
    private static final String KEY_UID = "uid";
    private static final String KEY_APP_TOKEN = "appToken";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_CUSTOM_POST_JSON = "customPostJSON";
    private static final String EXTRA_UID = "uid";

    private static final String DATA_DIR = "data";
    private static final String IMAGE_CACHE_DIR = "imageCache";

    /** The main (UI) thread, recorded by MainProxy.onCreate. */
    public static Thread mainThread;

    /**
     * Bound to the main looper when the class loads, so postOnMainThread works from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Lets JSONToObj and JSONStringToObj accept JSON with fields the target class lacks
        // instead of throwing. It is set once here, before any use of the shared mapper.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Application context kept from the first non-null context passed to an id method, so getUDID
     * can later be called with null.
     */
    private static Context appContext;
    private static volatile String udid;
    private static volatile String uid;
    private static volatile String localSha1;

    /**
     * Only the first non-null context is kept. It is stored as its application context when there
     * is one, so an activity is not held in this static field.
     */
    private static void rememberContext(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    // ---- threads

    public static boolean isUiThread() {
        // Once MainProxy has recorded the main thread, identity with it decides. Before that, the
        // current thread's looper is compared with the main looper.
        if (mainThread != null) {
            return Thread.currentThread() == mainThread;
        }
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void ensureUiThread() {
        if (!isUiThread()) {
            throw new IllegalStateException("Not on the UI thread: " + Thread.currentThread().getName());
        }
    }

    /**
     * Even when called on the UI thread, the runnable runs later, after the current message
     * finishes.
     */
    public static void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** @return "Class.method" of the method that called the method calling this */
    public static String getCallingMethodSignature() {
        // Index 0 is this method, 1 its caller, 2 the caller's caller. The result has the form
        // Class.method(File.java:42).
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            return "";
        }
        StackTraceElement caller = stack[2];
        return caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getFileName() + ":"
                + caller.getLineNumber() + ")";
    }

    // ---- preferences and stored data

    public static SharedPreferences getAppSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getGridSharedPreferences(Context context) {
        // A private preferences file named prefs, separate from the default app preferences that
        // onGamePlayStart uses.
        return context.getSharedPreferences(GRID_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static File getDataFile(Context context, String name) {
        // Data files live in files/data, created on first use.
        File dir = new File(context.getFilesDir(), DATA_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    /** Stores a text under a name in the app's data files (replacing an earlier one). */
    public static void storeData(Context context, String name, String data) throws IOException {
        File file = getDataFile(context, name);
        // Writing a .tmp file and then renaming it means retrieveData never reads a half-written
        // file. A failed rename throws and leaves the earlier file as it was.
        File tmp = new File(file.getPath() + ".tmp");
        Files.asCharSink(tmp, StandardCharsets.UTF_8).write(data);
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot store data " + name);
        }
    }

    /** @return the text stored under the name, null when none is stored */
    public static String retrieveData(Context context, String name) throws IOException {
        File file = getDataFile(context, name);
        return file.exists() ? Files.asCharSource(file, StandardCharsets.UTF_8).read() : null;
    }

    public static boolean haveData(Context context, String name) {
        return getDataFile(context, name).exists();
    }

    /** @return when the data was last stored (ms), 0 when none is stored */
    public static long lastModifiedData(Context context, String name) {
        // File.lastModified gives 0 for a missing file, which is where the 0 case comes from.
        return getDataFile(context, name).lastModified();
    }

    public static void saveCustomPostJSON(Context context, String customPostJSON) {
        // Kept in the grid preferences, not in the data files.
        getGridSharedPreferences(context).edit().putString(KEY_CUSTOM_POST_JSON, customPostJSON).apply();
    }

    // ---- JSON

    /** Reads the data stored under the name into an object of the class (unknown fields are skipped). */
    public static <T> T JSONToObj(Context context, String name, Class<T> type) throws IOException {
        String json = retrieveData(context, name);
        if (json == null) {
            return null;
        }
        // Null when nothing is stored under the name. A stored text that does not parse throws an
        // IOException from the mapper.
        return objectMapper.readValue(json, type);
    }

    public static <T> T JSONStringToObj(String json, Class<T> type) throws IOException {
        return objectMapper.readValue(json, type);
    }

    public static <T> T JSONStringToObj(String json, TypeReference<T> type) throws IOException {
        return objectMapper.readValue(json, type);
    }

    public static String ObjToJSONString(Object object) throws IOException {
        return objectMapper.writeValueAsString(object);
    }

    // ---- hashing

    public static String SHA1(String text) {
        return SHA1(text.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the lower-case hex SHA-1 of the bytes */
    public static String SHA1(byte[] data) {
        // Guava's HashCode text is 40 lower-case hex digits. UserIdConverter and the signature in
        // RESTClient.getCommonQueryParams both use this form.
        return Hashing.sha1().hashBytes(data).toString();
    }

    // ---- ids

    /**
     * @return this install's device id (made once and stored), or its SHA-1 when hash is set; with a null
     *         context the id known from an earlier call
     */
    public static String getUDID(Context context, boolean hash) {
        // Null only when no context was ever given, because then no device id can be read or made.
        String id = getUDID(context);
        if (id == null) {
            return null;
        }
        return hash ? SHA1(id) : id;
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different random id.
     * After the first success, the volatile field gives the answer.
     */
    public static synchronized String getUDID(Context context) {
        rememberContext(context);
        if (udid == null && appContext != null) {
            SharedPreferences prefs = getGridSharedPreferences(appContext);
            String stored = prefs.getString(KEY_UDID, null);
            if (stored == null) {
                // A random UUID kept in the grid preferences, so it changes when the app data is
                // cleared.
                stored = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_UDID, stored).apply();
            }
            udid = stored;
        }
        return udid;
    }

    /**
     * Null until loadUid, saveUID or handleUIDIntent has run in this process.
     */
    public static String getUID() {
        return uid;
    }

    public static boolean isUidAvailable() {
        return uid != null;
    }

    public static void saveUID(Context context, String newUid) {
        rememberContext(context);
        // The field is set before the asynchronous preference write, so getUID sees the new id at
        // once.
        uid = newUid;
        getGridSharedPreferences(context).edit().putString(KEY_UID, newUid).apply();
    }

    /**
     * Loads the stored user id; a first start makes one from the device id.
     *
     * @return whether a user id is available
     */
    public static boolean loadUid(Activity activity) {
        rememberContext(activity);
        // A stored id wins. Otherwise one is derived from the device id through UserIdConverter
        // and saved, so later starts load the same value.
        String stored = getGridSharedPreferences(activity).getString(KEY_UID, null);
        if (stored == null) {
            stored = UserIdConverter.udidToUid(getUDID(activity, false), activity);
            saveUID(activity, stored);
        }
        uid = stored;
        return uid != null;
    }

    /** Result of a user id request (102): takes the id handed back, else keeps or makes the local one. */
    public static void handleUIDIntent(Activity activity, Intent data) {
        String handedUid = data != null ? data.getStringExtra(EXTRA_UID) : null;
        // An empty extra counts as missing and falls back to the stored or derived id.
        if (handedUid != null && handedUid.length() > 0) {
            Logger.debug("==UID==", "UID from intent: %s", handedUid);
            saveUID(activity, handedUid);
        } else {
            loadUid(activity);
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** @return the id reports are filed under: the hashed device id */
    public static String getReportingID(Context context) {
        // Hashed, so the raw device id is not what reports carry. Null when no context is known.
        return getUDID(context, true);
    }

    /** @return a random token made once per install, sent with the events */
    public static synchronized String getAppToken(Context context) {
        // Synchronized so concurrent first calls produce a single token, which the grid
        // preferences keep across starts.
        SharedPreferences prefs = getGridSharedPreferences(context);
        String token = prefs.getString(KEY_APP_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_APP_TOKEN, token).apply();
        }
        return token;
    }

    /** @return the install referrer stored for this install, "" when none */
    public static String getReferrer(Activity activity) {
        // "" when nothing was stored; getRuid then splits it into one empty part and returns null.
        return getGridSharedPreferences(activity).getString(KEY_REFERRER, "");
    }

    /** @return the SHA-1 of the referring user's id named in the install referrer ("ruid"), null when none */
    public static String getRuid(Activity activity) {
        String referrer = getReferrer(activity);
        for (String part : referrer.split("&")) {
            // Takes the first ruid= part: for "utm_source=x&ruid=abc" it returns SHA1("abc"). A
            // bare "ruid=" with no value is skipped.
            if (part.startsWith("ruid=") && part.length() > 5) {
                return SHA1(part.substring(5));
            }
        }
        return null;
    }

    /** @return the installed apps of the same publisher (package prefix) as a JSON array of package names */
    public static JSONArray getIasJSONArray(Activity activity) {
        JSONArray array = new JSONArray();
        String own = activity.getPackageName();
        // The prefix runs through the second dot. For "a.b.c" it is "a.b.", so "a.b.d" is listed
        // and the app itself is not. With fewer than two dots, the whole package name is the
        // prefix.
        int dot = own.indexOf('.', own.indexOf('.') + 1);
        String prefix = dot > 0 ? own.substring(0, dot + 1) : own;
        for (PackageInfo info : activity.getPackageManager().getInstalledPackages(0)) {
            if (info.packageName.startsWith(prefix) && !info.packageName.equals(own)) {
                array.put(info.packageName);
            }
        }
        return array;
    }

    /** @return the hex SHA-1 of this app's signing certificate (kept until the cache is cleared) */
    public static String getLocalSha1(Activity activity) {
        // An empty string is cached too when the package or its signatures cannot be read, so a
        // failure is not retried until clearIsO7SignedAppCache resets the field.
        String sha1 = localSha1;
        if (sha1 == null) {
            sha1 = "";
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                if (info.signatures != null && info.signatures.length > 0) {
                    // Only the first signing certificate is hashed.
                    Signature signature = info.signatures[0];
                    sha1 = SHA1(signature.toByteArray());
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.warning(TAG, "Own package not found", e);
            }
            localSha1 = sha1;
        }
        return sha1;
    }

    /**
     * Resets the cached certificate hash, so the next getLocalSha1 reads the package info again.
     */
    public static void clearIsO7SignedAppCache() {
        localSha1 = null;
    }

    /** Counts the starts of play (app preferences "gamePlayStartCount", "lastGamePlayStart"). */
    public static void onGamePlayStart(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        // Read, increment and write on the app preferences; the new count and the time in ms are
        // saved together with apply.
        int count = prefs.getInt("gamePlayStartCount", 0) + 1;
        prefs.edit().putInt("gamePlayStartCount", count).putLong("lastGamePlayStart", System.currentTimeMillis())
                .apply();
        Logger.debug(TAG, "Game play start #%s", count);
    }

    public static boolean canTrackAnalytics(Context context) {
        // Decided by the consent state that ConsentTool keeps.
        return ConsentTool.getInstance(context).isAnalyticsAllowed();
    }

    // ---- versions, locale, device

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 when the package manager cannot find this app's own package.
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** @return the language code sent to the backend, e.g. "zh_CN" */
    public static String getO7LanguageCodeParam() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Without a country, the language alone is returned, e.g. "en".
        return country.length() > 0 ? locale.getLanguage() + "_" + country : locale.getLanguage();
    }

    public static String getCountryCode(Context context) {
        // Tries in turn the CountryManager code, the backend's code, the SIM country and the
        // default locale's country. Each null or empty result moves on to the next source.
        String code = CountryManager.getCountryCode(context);
        if (code == null || code.length() == 0) {
            code = CountryManager.getBackendCountryCode(context);
        }
        if (code == null || code.length() == 0) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            code = tm != null ? tm.getSimCountryIso() : null;
        }
        if (code == null || code.length() == 0) {
            code = Locale.getDefault().getCountry();
        }
        // Upper-cased with Locale.US, so "si" becomes "SI" whatever the device locale. An empty
        // default country yields "".
        return code.toUpperCase(Locale.US);
    }

    public static int getNumCores() {
        // Processors currently available to the VM.
        return Runtime.getRuntime().availableProcessors();
    }

    /** @return the highest clock of the first core in MHz, 0 when unknown */
    public static int getCPUSpeed() {
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = reader.readLine();
                // The file holds kHz, so 1800000 becomes 1800 MHz. A missing file or non-numeric
                // content gives 0.
                return line == null ? 0 : Integer.parseInt(line.trim()) / 1000;
            } finally {
                reader.close();
            }
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    private static String getPrimaryAbi() {
        // Empty when the ABI list is missing or empty, which isNonARMArchitecture then counts as
        // non-ARM.
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static boolean isNonARMArchitecture() {
        return !getPrimaryAbi().startsWith("arm");
    }

    /** @return whether the CPU has hardware floating point (every ARMv7/ARM64 ABI, else /proc/cpuinfo "vfp") */
    public static boolean hasVFPSupport() {
        String abi = getPrimaryAbi();
        // These two ABIs require hardware floating point, so the cpuinfo scan is skipped.
        if (abi.equals("armeabi-v7a") || abi.equals("arm64-v8a")) {
            return true;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Case-insensitive match anywhere in any line, e.g. a "Features: ... vfp
                    // vfpv3" line.
                    if (line.toLowerCase(Locale.US).contains("vfp")) {
                        return true;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Logger.warning(TAG, "Cannot read cpuinfo", e);
        }
        return false;
    }

    public static boolean hasPhoneRadio(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service also counts as no radio.
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        // checkCallingOrSelfPermission also counts a permission held by this app itself, not only
        // one held by an IPC caller.
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable, so a path is
        // returned either way.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    // ---- network

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no connectivity service or no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No active network, or one that is not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // ---- image cache (files named by the SHA-1 of the URL)

    private static File getCacheFile(Context context, URL url) {
        // Under the cache dir, which the system may clear when storage runs low.
        File dir = new File(context.getCacheDir(), IMAGE_CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the SHA-1 of the URL text, so any URL maps to a fixed 40-character name
        // and the same URL string always hits the same file.
        return new File(dir, SHA1(url.toString()));
    }

    public static boolean checkFileExists(Context context, URL url) {
        // True only for a finished download, since partial files carry another name.
        return getCacheFile(context, url).exists();
    }

    public static boolean deleteFile(Context context, URL url) {
        return getCacheFile(context, url).delete();
    }

    /** Downloads the URL into the cache. @return the file, null when the download failed */
    public static File downloadToFile(Context context, URL url) {
        File file = getCacheFile(context, url);
        // The download goes to a .part file and is renamed only when complete, so checkFileExists
        // and loadImageBitmap never see a partial image.
        File tmp = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // 15 s to connect, 30 s between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any code other than 200 gives null and writes nothing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warning(TAG, "Download of %s failed: %s", url, connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                Files.asByteSink(tmp).writeFrom(in);
            } finally {
                in.close();
            }
            if (!tmp.renameTo(file)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            Logger.warning(TAG, "Download of " + url + " failed", e);
            // Removes the partial file after a failed read or write.
            tmp.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** @return the cached image of the URL, null when not cached */
    public static Bitmap loadImageBitmap(Context context, URL url) {
        File file = getCacheFile(context, url);
        if (!file.exists()) {
            return null;
        }
        // Decodes with default options; also null when the file is not a decodable image.
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** @return the cached image of the URL as a drawable, null when not cached */
    public static Drawable loadImage(Context context, URL url) {
        Bitmap bitmap = loadImageBitmap(context, url);
        // Wrapped with the app's resources so the drawable knows the screen density.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    // ---- graphics and UI

    public static int dpToPx(Context context, int dp) {
        // Rounded to whole pixels: at density 1.5, 15 dp gives 22.5, which becomes 23 px.
        return Math.round(convertDpToPx(context.getResources().getDisplayMetrics(), dp));
    }

    public static float convertDpToPx(DisplayMetrics metrics, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap drawable returns its own bitmap, not a copy. Other drawables are drawn into a
        // new bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Intrinsic sizes are -1 for drawables without one, such as a plain color, so at least 1x1
        // is used.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        // The drawable's original bounds are restored, so anything else drawing it keeps its
        // layout.
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    /** @return the area inside the background's padding, where an icon drawn over the background goes */
    public static Rect getIconRectBasedOnBackgroundPadding(Drawable background) {
        Rect padding = new Rect();
        background.getPadding(padding);
        Rect bounds = background.getBounds();
        // Bounds are used when set, and unsized drawables fall back to their intrinsic size. For
        // 100x80 with padding 10,5,10,5 the result is (10,5)-(90,75), relative to the background's
        // own origin.
        int width = bounds.width() > 0 ? bounds.width() : background.getIntrinsicWidth();
        int height = bounds.height() > 0 ? bounds.height() : background.getIntrinsicHeight();
        return new Rect(padding.left, padding.top, width - padding.right, height - padding.bottom);
    }

    /** @return the font at the assets path, null when it cannot be loaded */
    public static Typeface loadCustomFont(String assetPath, AssetManager assets) {
        try {
            return Typeface.createFromAsset(assets, assetPath);
        } catch (RuntimeException e) {
            // The exception as the last argument is logged as a stack trace and not used by the
            // format, whose %s is filled with the path.
            Logger.warning(TAG, "Cannot load font %s", assetPath, e);
            return null;
        }
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The window token of any view in the window is enough to close that window's
            // keyboard.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Hides the system bars; they come back for a moment on a swipe from the edge. */
    public static void enableImmersiveMode(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        // IMMERSIVE_STICKY makes the bars reappear only briefly on a swipe. The LAYOUT flags keep
        // the content laid out as if the bars were hidden, so it does not jump when they show.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void setWindowToFullScreen(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // The fullscreen flag hides the status bar over the dialog, and MATCH_PARENT makes the
            // window fill the screen.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /** Lets a dialog window take the whole screen width and resize with the keyboard. */
    public static void resizeWindowOnStart(Window window) {
        if (window == null) {
            return;
        }
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens instead of panning it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /** @return the zip entry name with any path part that climbs out of the target folder removed */
    public static String sanitizeZipEntryName(String name) {
        // Backslashes count as separators too. Empty, "." and ".." parts are dropped rather than
        // resolved, so "../a\..\b/./c" becomes "a/b/c", and a name made only of such parts becomes
        // "".
        String normalized = name.replace('\\', '/');
        StringBuilder sb = new StringBuilder();
        for (String part : normalized.split("/")) {
            if (part.length() == 0 || part.equals(".") || part.equals("..")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
