/*
 * General-purpose static helpers for an Android app: file copying and numbered file names, asset
 * lookup, image loading, dialogs and toasts, randomness, hashing, and permission, storage and
 * network checks. Asset reads fall through several sources: the precompiled asset map, loose files
 * in the application directory (including ".sd" variants), then the APK's AssetManager. Image
 * loaders run blocking network or disk work as runnables posted to the front of the
 * QueueDispatcher queue, then hand the bitmap back with View.post so views are touched on the UI
 * thread. Dialog helpers use Activity.runOnUiThread the same way, and the random helpers share one
 * Random instance.
 */
package com.ixtenix.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds static methods only; the two mutable statics are the log tag and the shared random
 * generator.
 */
public class Util {
    
    /**
     * Log tag; the URL bitmap loader uses it when it reports a failure.
     */
    public static final String TAG = Util.class.getName();

    /**
     * Shared by getRandomIndex and getWeightedRandomIndex, so their draws come from one sequence;
     * getRandomPermutation uses its own instance instead.
     */
    public static final Random RANDOM_GEN = new Random();

    /**
     * Returns the integers 0..numItems-1 in shuffled order, e.g. 4 items might give {2,0,3,1};
     * numItems must be positive because the first nextInt call throws for zero or negative bounds.
     */
    public static int [] getRandomPermutation(int numItems) {
        Random generator = new Random();
        int rand = generator.nextInt(numItems); // some dummy burn-ins
        int [] retArray = new int[numItems];
        for(int i = 0; i < numItems; ++i) {
            retArray[i] = i;
        }
        
        // Fisher-Yates shuffle: walking down from the last slot, each slot swaps with a random
        // slot in 0..i, so each of the numItems! orderings is equally likely given a uniform
        // nextInt.
        for(int i = numItems - 1; i > 0; --i) {
            int randPos = generator.nextInt(i + 1);
            int swap = retArray[randPos];
            retArray[randPos] = retArray[i];
            retArray[i] = swap;
        }
        
        return retArray;
    }

    /**
     * The Throwable argument is not read; only msg is shown, as a short toast queued onto the
     * activity's UI thread so a worker thread can call this.
     */
    public static void showToastFromOutsideUiThread(
            final Activity activity, Throwable e, final String msg) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Builds and shows the dialog at once with only a title and message and no buttons, so it runs
     * on whatever thread calls it.
     */
    public static void showAlert(
            Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Overwrites dst with the full contents of src through NIO channels; both channels are closed
     * in finally even if the transfer fails.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // The count passed is the source size taken at this moment, so bytes appended to src
            // during the copy are not included.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Streams the input into dst in 4096-byte chunks; the output file is always closed, but the
     * input stream is left open for the caller.
     */
    public static void copyFile(InputStream in, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[4096];
            int len;
            // The loop stops on -1 at end of stream and also on a read that returns 0.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }
    
    /**
     * Writes the whole array to dst in one call, replacing any existing contents.
     */
    public static void copyFile(byte[] in, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }
        OutputStream out = new FileOutputStream(dst);
        try {
            out.write(in);
        } finally {
            out.close();
        }
    }
    
    /**
     * Returns 1 when the file or its folder does not exist; otherwise returns the first n from 2
     * up for which "name(n).ext" is free, e.g. with photo.png and photo(2).png present it returns
     * 3.
     */
    public static int findNextNumberForFile(File file) {
        
        if (!file.exists()) {
            return 1;
        }
        
        File folder = file.getParentFile();
        if (!folder.exists()) {
            return 1;
        }
        
        // Splits at the last dot, so "a.b.png" gives base "a.b" and extension ".png" with the dot
        // kept.
        String fileNameWExt = file.getName();
        int pos = fileNameWExt.lastIndexOf('.');
        String ext = fileNameWExt.substring(pos);
        String fileName = fileNameWExt.substring(0, pos);

        // Numbering starts at 2 because the unnumbered name counts as the first copy.
        int seq = 2;

        while (new File(folder, fileName + "(" + seq + ")" + ext).exists()) {
            seq++;
        }
        
        return seq;
    }
        
    /**
     * Returns the file unchanged when it does not exist yet, otherwise a sibling named with the
     * next free number, e.g. photo.png becomes photo(3).png; it creates the parent folder but not
     * the file itself.
     */
    public static File ensureFileWithNextNumber(File file) {
        
        File folder = file.getParentFile();
        
        String fileNameWExt = file.getName(); 
        
        int seq = findNextNumberForFile(file);
        
        // A result of 1 means the requested name is free, so no suffix is added.
        if (seq != 1) {
            
            int pos = fileNameWExt.lastIndexOf('.');
            String ext = fileNameWExt.substring(pos);
            String fileName = fileNameWExt.substring(0, pos);

            fileName += "(" + seq + ")";
            
            file = new File(folder, fileName + ext);
        }
        
        // mkdir creates only the last folder level, so this works only when the grandparent
        // already exists.
        if (!folder.exists()) {
            folder.mkdir();
        }

        return file;
    }
    
    /**
     * Same lookup as the filtered overload with no filter, so every name found is returned.
     */
    public static String[] getAssetsList(
            File applicationDir, AssetManager assetsManager, String path) {
        return getAssetsList(applicationDir, assetsManager, path, null);
    }

    /**
     * Gets list of precompiled assets at specified path. Does not try to access
     * filesystem.
     * 
     * @param path
     *            Path to asset
     * @param filter
     *            Optional filter for returned files
     * @return Assets list or null, if no such assets are present or if assets
     *         are not precompiled
     */
    private static String[] listPrecompiledAssets(
            String path, FilenameFilter filter) {
        // The main activity's map is keyed by asset folder path; a null map means the app has no
        // precompiled list, and the caller then falls back to the filesystem and AssetManager.
        Map<String, List<String>> list = TalkingFriendsApplication.getMainActivity().getAssetList();

        if (list == null) // assets not precompiled
            return null;

        List<String> assetList = list.get(path);

        if (assetList == null) // no such asset
            return null;

        if (filter == null) {
            return assetList.toArray(new String[0]);
        }

        List<String> filtered = new ArrayList<String>(assetList.size());

        for (String asset : assetList) {
            // The directory handed to the filter is a placeholder "." File, so filters here can
            // judge only the name.
            if (filter.accept(new File("."), asset))
                filtered.add(asset);
        }

        return filtered.toArray(new String[0]);
    }

    /**
     * Returns the names under path from the first source that has any: the precompiled map, then
     * the application directory, then the APK assets; it throws a RuntimeException when all are
     * empty.
     */
    public static String[] getAssetsList(
            File applicationDir, AssetManager assetsManager, String path,
            FilenameFilter filter) {

        // Only one trailing slash is removed, so "sounds/" is looked up under the same key as
        // "sounds".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // A non-null result here, even an empty array, ends the lookup, because null alone means
        // "not listed".
        String[] ret = listPrecompiledAssets(path, filter);
        if (ret != null)
            return ret;

        try {
            File patchFiles = new File(applicationDir, path);
            // File.list returns null for a missing folder; that case and any exception fall
            // through to AssetManager.
            String[] patches = patchFiles.list(filter);
            if (patches != null && patches.length > 0) {
                for (int i = 0; i < patches.length; i++) {
                    // Names from the directory lose their ".sd" marker so they match the asset
                    // names the stream openers expect, e.g. "intro.mp3.sd" becomes "intro.mp3";
                    // the result is sorted.
                    patches[i] = patches[i].replace(".sd","");
                }
                Arrays.sort(patches);
                return patches;
            }
        } catch (Exception ex) {
            // ignored
        }

        try {
            String[] list = assetsManager.list(path);
            // An empty AssetManager listing is turned into an IOException, which the catch below
            // rethrows unchecked, so callers never get an empty array from this branch.
            if (list.length == 0) {
                throw new IOException("No assets for path: " + path);
            }

            if (filter != null) {
                List<String> filtered = new LinkedList<String>();

                for (int i = 0; i < list.length; i++) {
                    // FilenameFilter should not access anything but filename
                    if (filter.accept(null, list[i])) {
                        filtered.add(list[i]);
                    }
                }

                list = filtered.toArray(new String[0]);
            }

            return list;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens an asset by name, choosing the search order from the application's internalAssets
     * flag; the first source that opens wins and a failure in the last one propagates as
     * IOException.
     */
    public static InputStream getAssetInputStream(
            File applicationDir, AssetManager assetsManager, String path)
            throws IOException {
        
        InputStream stream;
        
        // With internal assets preferred, the APK copy shadows any file of the same name in the
        // application directory.
        if (TalkingFriendsApplication.internalAssets) {
            stream = getAssetInputStreamInternalFirst(
                    applicationDir, assetsManager, path);
        } else {
            // Otherwise a "path.sd" file in the application directory is tried first, then the
            // bare file, and only then the packaged asset.
            path = path.replace("//", "/");
            try {
                stream = new FileInputStream(new File(applicationDir, path + ".sd"));
            } catch (Exception ex) {
                try {
                    stream = new FileInputStream(new File(applicationDir, path));
                } catch (Exception ex1) {
                    stream = assetsManager.open(path);
                }
            }
        }

        return stream;
    }
    
    /**
     * Tries the packaged asset, then "path.sd" in the application directory, then the bare file;
     * only the last attempt's exception reaches the caller.
     */
    public static InputStream getAssetInputStreamInternalFirst(
            File applicationDir, AssetManager assetsManager, String path)
            throws IOException {
        
        InputStream stream;
        
        path =  path.replace("//", "/");

        try {
            stream = assetsManager.open(path);
        } catch (Exception ex) {
            try {
                stream = new FileInputStream(new File(applicationDir, path + ".sd"));
            } catch (Exception ex1) {
                stream = new FileInputStream(new File(applicationDir, path));
            }
        }

        return stream;
    }

    /**
     * Points the player at a packaged sound through a file descriptor, so no copy of the asset is
     * made.
     */
    public static void setMediaPlayerDataSource(
            MediaPlayer player, AssetManager assetsManager, String sound)
            throws IllegalArgumentException, IllegalStateException, IOException {
        
        AssetFileDescriptor afd = assetsManager.openFd(sound);
        // The start offset and length pick out the sound's region inside the file the descriptor
        // refers to, so both must be passed along with the descriptor.
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
    }
    
    /**
     * Counts a network that is still connecting as online; no active network gives null info and
     * false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = 
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    /**
    * Returns closest size to defaultSize, but leaves enough margin for the left and right side
    */
    public static int closestSize(int margin, int defaultSize, int[] resIds) {
        // An empty candidate array returns defaultSize itself. Each candidate scores the smaller
        // of its distance to defaultSize and the distance of two-thirds of it to margin, and the
        // lowest score wins, with ties going to the earlier entry.
        if (resIds.length == 0)
            return defaultSize;
        
        int size = resIds[0];
        int distance = Integer.MAX_VALUE;
        
        for (int i = 0; i < resIds.length; i++) {
            int baseDist = Math.abs(resIds[i] - defaultSize);
            // Example: margin 100, defaultSize 64, candidates {48, 96, 150} score 16, 32 and 0
            // (150*2/3 = 100), so 150 is chosen; the division is integer division.
            int marginDist = Math.abs(resIds[i] * 2 / 3 - margin);
        
            int dist = Math.min(marginDist, baseDist);
            if (dist < distance) {
                distance = dist;
                size = resIds[i];
            }
        }
    
        return size;
    }
    
    /**
     * Turns each byte into two lowercase hex digits, high nibble first.
     */
    private static String convToHex(byte[] bytes) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops the sign bits that byte-to-int promotion brings in,
            // e.g. byte 0xA3 (-93) gives high nibble 10, written as 'a', then low nibble 3, so
            // "a3".
            int halfByte = (bytes[i] >>> 4) & 0x0F;
            int twoHalves = 0;
            // The do-while body runs exactly twice per byte: once for the high nibble, then once
            // for the low nibble loaded at the end of the first pass.
            do {
                if ((0 <= halfByte) && (halfByte <= 9)) {
                    sb.append((char) ('0' + halfByte));
                } else {
                    sb.append((char) ('a' + (halfByte - 10)));
                }
                halfByte = bytes[i] & 0x0F;
            } while (twoHalves++ < 1);
        }
        return sb.toString();
    }

    /**
     * Returns the SHA-1 digest of the text's ISO-8859-1 bytes as 40 lowercase hex characters, or
     * an empty string if any step throws.
     */
    public static String SHA1(String text) {
        String retVal = "";
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash = new byte[40];
            // ISO-8859-1 encodes one byte per character, so text.length() matches the encoded byte
            // count; characters outside that charset are encoded as '?'.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            sha1hash = md.digest();
            retVal = convToHex(sha1hash);
        } catch (Exception e) {
            // NOP
        }
        return retVal;
    }
    
    /**
     * Both getUDID overloads and getVersionName delegate directly to the networking library's Util
     * of the same name.
     */
    public static String getUDID(Context context) {
        return com.ixtenix.funnetworks.util.Util.getUDID(context);
    }

    public static String getUDID(Context context, boolean hash) {
        return com.ixtenix.funnetworks.util.Util.getUDID(context, hash);
    }
    
    public static String getVersionName(Context context) {
        return com.ixtenix.funnetworks.util.Util.getVersionName(context);
    }

    /**
     * Returns a value in 0..range-1; range must be positive or nextInt throws.
     */
    public static int getRandomIndex(int range) {
        return RANDOM_GEN.nextInt(range);
    }
    
    /**
     * Picks index i with probability weight[i]/total. Example: weights {1,3,2} give total 6; rand
     * 0 selects 0, rand 1 to 3 selects 1, rand 4 to 5 selects 2.
     */
    public static int getWeightedRandomIndex(int[] weight) {
        int total = 0;
        for (int w : weight)
            total += w;
        // The total must be positive, so an empty array or all-zero weights make nextInt throw.
        int rand = RANDOM_GEN.nextInt(total);
        int index = 0;
        int sum = 0;
        // The -1 result is reached only if no running sum ever exceeds rand.
        while (index < weight.length) {
            sum += weight[index];
            if (sum > rand) {
                return index;
            }
            index ++;
        }
        return -1;
    }
    
    /**
     * Returns a new drawable scaled to the target size with filtering on; the source bitmap is
     * left as it is.
     */
    public static BitmapDrawable resize(float newWidth, float newHeight, BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        // Width and height scale independently, so the aspect ratio is not kept, e.g. 100x50 to
        // 300x300 scales by 3 and 6.
        float scaleWidth = ((float) newWidth) / bitmap.getWidth();
        float scaleHeight = ((float) newHeight) / bitmap.getHeight();
 
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
 
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 
                0, 0,
                bitmap.getWidth(), bitmap.getHeight(), 
                matrix,  
                true
                );
        return new BitmapDrawable(resizedBitmap);
    }
    
    /**
     * Reports true when an "su" binary exists at either of the two usual system paths.
     */
    public static boolean isPhoneRooted() {
        
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }
    
    public static boolean fileExists(String fullPathToFile) {
        return fileExists(fullPathToFile, false);
    }
    
    /**
     * With workingDir set, the path is joined to the application directory by plain string
     * concatenation, so one of the two strings must supply the separator.
     */
    public static boolean fileExists(String fullPathToFile, boolean workingDir) {
        
        if (workingDir) {
            fullPathToFile = TalkingFriendsApplication.getPathToApplicationDir() + fullPathToFile;
        }
        
        File file = new File(fullPathToFile);
            
        return file.exists();
    }

    /**
     * Uses a new ImageView showing the platform delete icon as the error view.
     */
    public static void loadBitmapImageFromFile(String pathToImage,
            ImageView imageView) {
        
        ImageView errorImageView = new ImageView(imageView.getContext());
        errorImageView.setImageResource(android.R.drawable.ic_delete);

        Util.loadBitmapImageFromFile(pathToImage, imageView, errorImageView);
    }
    
    /**
     * Decodes the file on the calling thread, then posts the view updates onto the image view's UI
     * thread; on failure it logs and, when an error view is given, swaps it in for the image.
     */
    public static void loadBitmapImageFromFile(String pathToImage,
            ImageView imageView, ImageView errorImage) {
        
        try {
            // The target size comes from the layout params, which may hold MATCH_PARENT or
            // WRAP_CONTENT constants rather than pixel sizes.
            final Bitmap bitmap = UnscaledBitmapLoader.decodeFile(pathToImage,
                    null, imageView.getLayoutParams().width, imageView.getLayoutParams().height);

            // Setting the bitmap and visibility is posted because views may be changed only on
            // their UI thread, and this method may run on a worker.
            imageView.post(new Runnable() {
                public void run() {
                    if (errorImage != null) {
                        errorImage.setVisibility(ImageView.GONE);
                    }
                    
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(ImageView.VISIBLE);
                    imageView.invalidate();
                }
            });
        } catch (Exception e) {
            Logger.error(e.getMessage());
            if (errorImage != null) {
                final ImageView errorImageView = errorImage;
                
                // The failure update is posted through the error view, not the image view; it
                // clears and hides the image and shows the error view.
                errorImage.post(new Runnable() {
                    
                    public void run() {
                        imageView.setImageDrawable(null);
                        imageView.setVisibility(ImageView.GONE);
                        errorImageView.setVisibility(ImageView.VISIBLE);
                        errorImageView.invalidate();
                    }
                });
            }
        }
    }

    /**
     * Queues the file load at the front of the QueueDispatcher queue and returns the same runnable
     * to the caller.
     */
    public static Runnable loadBitmapImageFromFileAsynch(
            final String pathToImage, final ImageView imageView) {
        
        Runnable runnable = new Runnable() {
            
            public void run() {
                      
               Util.loadBitmapImageFromFile(pathToImage, imageView);
            }
        };

        QueueDispatcher qd = QueueDispatcher.getInstance();
        qd.postFirst(runnable);
        
        return runnable;
    }

    /**
     * Zero width and height are passed on to the decoder unchanged.
     */
    public static Bitmap loadBitmapImageFromURL(String url) {
        return loadBitmapImageFromURL(url, 0, 0);
    }
    
    /**
     * Downloads and decodes the image in one blocking call; any failure is logged with the URL and
     * gives null.
     */
    public static Bitmap loadBitmapImageFromURL(String url, int w, int h) {
        Bitmap bitmap = null;
        
        try {
            URL myFileUrl = new URL(url);
            URLConnection connection = myFileUrl.openConnection();
            // Only the read timeout is set, at 5000 ms, so a connection that never opens is
            // bounded only by the platform default.
            connection.setReadTimeout(5000);
            connection.connect();
            InputStream is = connection.getInputStream();
            
            bitmap = UnscaledBitmapLoader.decodeStream(is, null, w, h);
            is.close();
        } catch (Exception e) {
            Logger.error(TAG, "Error - URL: " + url, e);
        }    
    
        return bitmap;
    }

    /**
     * Queues a download at the front of the dispatcher queue and posts the result onto the view's
     * UI thread.
     */
    public static Runnable loadBitmapImageFromURLAsynch(final String url,
            ImageView imageView) {

        final ImageView image = imageView;
        
        Runnable runnable = new Runnable() {
            
            public void run() {
    
                // The view's measured size is read when the runnable runs on the worker, so a view
                // not laid out yet reports 0 by 0.
                final Bitmap bitmap = Util.loadBitmapImageFromURL(
                        url, image.getWidth(), image.getHeight());
                
                image.post(new Runnable() {
                    public void run() {
                        image.setImageBitmap(bitmap);
                        image.setVisibility(ImageView.VISIBLE);
                        image.invalidate();
                    }
                });
            }
        };

        QueueDispatcher qd = QueueDispatcher.getInstance();
        qd.postFirst(runnable);

        return runnable;
    }
	
    /**
     * Same as the sized overload with 0 width and 0 height passed to the decoder.
     */
    public static Bitmap  fetchAndSaveBitmapToCacheFromURL(String url, String pathToFile) throws Exception {
        return fetchAndSaveBitmapToCacheFromURL(url, pathToFile, 0, 0);
    }

    /**
     * Downloads url, saves the raw bytes to pathToFile, and decodes them into the returned bitmap.
     * A 404 throws; a null response, a parent folder that cannot be made, or a failed copy or
     * decode return null.
     */
    public static Bitmap  fetchAndSaveBitmapToCacheFromURL(String url, String pathToFile, int w, int h) throws Exception {

        Bitmap bitmap = null;

        MyHttpResponse response = RESTClient.getResponse(url);
        
        if (response != null) {
            
            // Only 404 is treated as an error here; other status codes go on to read the body.
            if (response.getResponseCode() == 404) {
                response.closeConnection();
                throw new Exception(response.getResponseMessage());
            }
            
            InputStream in = response.getResponse();

            File pathToFileFile = new File(pathToFile);

            // mkdirs creates every missing ancestor; if it fails the connection is closed before
            // returning.
            if (!pathToFileFile.getParentFile().exists()) {
                if (!pathToFileFile.getParentFile().mkdirs()) {
                    response.closeConnection();
                    return null;
                }
            }
            
            FileOutputStream fos = null;
            try {
                byte[] buffer = new byte[1024];
				
                fos = new FileOutputStream(pathToFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
				
                // Each chunk is written both to the cache file and to an in-memory buffer, so the
                // image is decoded from memory without reading the file back.
                int n = in.read(buffer);

                while (n > 0) {
                    fos.write(buffer, 0, n);
                    bos.write(buffer, 0, n);
                    n = in.read(buffer);
                }
                
                in.close();
                fos.flush();
                fos.close();
                bos.flush();
                bos.close();

                // The buffered copy holds the whole download, so memory use grows with the image's
                // byte size.
                ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

                bitmap = UnscaledBitmapLoader.decodeStream(bis, null, w, h);
                bis.close();
            } catch (Exception e) {
                Logger.error("Error - URL: '" + url + "'");
                // When the file was opened, a failed copy or decode deletes the partial file so
                // later readers do not find a truncated cache entry.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                    pathToFileFile.delete();
                }
                return null;
            } finally {
                // Runs on every path after the response is read, including the early null return
                // from the catch block.
                response.closeConnection();
            }
        }

        return bitmap;
  }
	
  /**
   * Queues a fetch-and-cache job at the front of the dispatcher queue, sized from the view's
   * layout params, and returns that runnable.
   */
  public static Runnable fetchAndSaveBitmapToCacheFromURLAsynch(final String url, final String pathToFile, final ImageView imageView) {

      Runnable runnable = new Runnable() {
            
          public void run() {
              Bitmap bitmap = null;
      
              try {
                  bitmap = Util.fetchAndSaveBitmapToCacheFromURL(url, pathToFile,
                          imageView.getLayoutParams().width, imageView.getLayoutParams().height);
              } catch (Exception e) {
                  // Only thrown exceptions, such as a 404, lead to the error icon.
                  Util.showErrorImage(imageView);
                  return;
              }
              
              // The null results from the non-throwing paths also reach this call.
              Util.showImage(imageView, bitmap);
          }
        };

        QueueDispatcher qd = QueueDispatcher.getInstance();
        qd.postFirst(runnable);

        return runnable;
    }

    /**
     * Posts onto the view's UI thread to set the bitmap and start the net_icon_fade_in animation
     * on it.
     */
    public static void showImage(final ImageView imageView, final Bitmap imageBitmap) {
        
        imageView.post(new Runnable() {
            
            public void run() {
                imageView.setImageBitmap(imageBitmap);
                imageView.setAnimation(AnimationUtils.loadAnimation(imageView.getContext(), R.anim.net_icon_fade_in));
                imageView.setVisibility(ImageView.VISIBLE);
                imageView.invalidate();
            }
        });
    }

    /**
     * Posts onto the view's UI thread to show the platform delete icon centered without scaling.
     */
    public static void showErrorImage(final ImageView errorImageView) {
        
        errorImageView.post(new Runnable() {
            
            public void run() {
                errorImageView.setScaleType(ImageView.ScaleType.CENTER);
                errorImageView.setImageResource(android.R.drawable.ic_delete);
                errorImageView.setVisibility(ImageView.VISIBLE);
                errorImageView.invalidate();
            }
        });
    }
    
    /**
     * Writes the bitmap's raw pixel memory, not an encoded image format, so the file has no size
     * or config header; returns false if the folder can't be made or the write fails.
     */
    public static boolean saveBitmapToFile(String pathToFile, Bitmap bitmap) {
        
        File pathToFileFile = new File(pathToFile);
 
        if (!pathToFileFile.getParentFile().exists()) {
            if (!pathToFileFile.getParentFile().mkdirs()) {
                return false;
            }
        }
        
        // The buffer size is height times bytes per row, e.g. a 10x10 ARGB_8888 bitmap has 40-byte
        // rows, so 400 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
        bitmap.copyPixelsToBuffer(byteBuffer);
        
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(pathToFileFile);
           
            // The buffer is heap-allocated, so array() exposes exactly the copied pixels.
            fos.write(byteBuffer.array());
            fos.flush();
            fos.close();
            
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        }
        
        return false;
    }
    
    /**
     * True only when external storage is mounted read-write and WRITE_EXTERNAL_STORAGE is granted;
     * a read-only mount or any other state gives false.
     */
    public static boolean checkSdCard(Context context) {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageWriteable = false;
        // Permission is checked only when the media is mounted, since in the other states the
        // answer is false either way.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            int hasWritePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // We can read and write the media
            mExternalStorageWriteable = hasWritePermission == PackageManager.PERMISSION_GRANTED;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // read-only media is not writeable
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }
    
    /**
     * Returns whatever askForStoragePermission reports; when that is false, a long toast with the
     * sd_card_missing string is shown and false is returned.
     */
    public static boolean showSdCardNeededMessage(MainProxy proxy) {
        boolean showedMessage = false;
        if (!proxy.askForStoragePermission()) {
            Toast.makeText(proxy, proxy.getString(R.string.sd_card_missing), Toast.LENGTH_LONG).show();
        } else {
            showedMessage = true;
        }

        return showedMessage;
    }

    /**
     * Reports whether RECORD_AUDIO is granted right now; it does not request the permission.
     */
    public static boolean isMicrophonePermissionGranted(Activity activity) {
        int hasAudioRecordPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        boolean hasPermission = hasAudioRecordPermission == PackageManager.PERMISSION_GRANTED;

        return hasPermission;
    }

    /**
     * Resolves the string resource on the calling thread, then uses the String overload.
     */
    public static void showNeutralAlertWindow(Activity activity, int stringId) {
        String message = activity.getString(stringId);
        showNeutralAlertWindow(activity, message);
    }

    /**
     * Marshals to the activity's UI thread, so this can be called from any thread.
     */
    public static void showNeutralAlertWindow(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNeutralAlertWindowNonUIThread(activity, message);
            }
        });
    }

    /**
     * Builds and shows the dialog on the calling thread, with a single neutral OK button that
     * dismisses it; the dialog is returned so the caller can close it.
     */
    public static AlertDialog showNeutralAlertWindowNonUIThread(Activity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(message);

        builder.setNeutralButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.show();
    }

    /**
     * Formats every byte as two lowercase hex digits, e.g. {0x0f, -1} gives "0fff".
     */
    public static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // The Formatter treats a negative Byte as unsigned for %x, so -1 prints "ff", not a
            // sign-extended value.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * The window width becomes 384 dp converted to pixels, with height wrapping the content, only
     * when the short-side flag is set and the scaleFactor resource is exactly "1.0".
     */
    public static void resizeDialog(Dialog dialog, Context context) {
        if(MainProxy.shouldUseShortSide && context.getString(R.string.scaleFactor).equals("1.0")) {
            dialog.getWindow().setLayout(com.ixtenix.funnetworks.util.Util.dpToPx(context, 384), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A null thread or one whose quit flag is set counts as not running; otherwise the thread's
     * own executing state is returned.
     */
    public static boolean isAnimationRunning(AnimatingThread animpThread) {
        
        if (animpThread == null)
            return false;

        if (animpThread.quit == true)
            return false;

        return animpThread.isAnimationExecuting();
    }
    
	/**
	 * Returns the free bytes on the data partition that an app may use.
	 */
	public static long getFreeInternalStorageSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are longs, so the product does not overflow on large partitions, e.g.
		// 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000.
		return availableBlocks * blockSize;
	}

	/**
	 * Opens a send-multiple chooser target with the subject, body text and every listed file
	 * attached as a file URI.
	 */
	public static void sendEmailWithFileAttachments(String subject, String text,
														final String[] files,
														final Activity activity ) {
		final Intent mailer = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

		mailer.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		mailer.putExtra(Intent.EXTRA_TEXT, text);

		ArrayList<Uri> uris = new ArrayList<Uri>();

		for(String file : files) {
			// Each path becomes a file scheme URI, which the receiving app must be able to read
			// directly.
			uris.add(Uri.fromFile(new File(file)));
		}
		mailer.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		mailer.setType("text/html");
		// Request code 1 comes back to the activity's onActivityResult when the sending app
		// returns.
		activity.startActivityForResult(mailer, 1);
	}

	/**
	 * Loads a typeface from the APK assets; a null or empty path returns null without touching the
	 * AssetManager.
	 */
	public static Typeface getFont(String fontPath, AssetManager assetManager) {
		if (fontPath == null || fontPath.equals(""))
			return null;

		Typeface customFont = Typeface.createFromAsset(assetManager, fontPath);
		return customFont;
	}

	/**
	 * Builds partOne, a placeholder "i" drawn as the drawable, then partTwo, with the image
	 * aligned to the text bottom.
	 */
	public static SpannableStringBuilder getSpannableString(Context context, String partOneOfText, int drawableId, String partTwoOfText){
		SpannableStringBuilder spannableString = new SpannableStringBuilder();
		// The three-argument append with a span exists only from API 21, so older versions attach
		// the span to the placeholder by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			spannableString
					.append(partOneOfText)
					.append("i", new ImageSpan(context, drawableId, 0), 0)
					.append(partTwoOfText);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {
			spannableString.append(partOneOfText).append("i");
			// The placeholder is the last character, e.g. partOne "Tap " gives length 5 after the
			// "i", so the span covers index 4 to 5.
			int relativeFromStart = spannableString.length() - 1;
			spannableString.setSpan(new ImageSpan(context, drawableId, 0), relativeFromStart, relativeFromStart + 1, 0);
			spannableString.append(partTwoOfText);
		}
		return spannableString;
	}
}
