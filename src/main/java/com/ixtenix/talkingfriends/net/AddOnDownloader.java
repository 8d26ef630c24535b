/*
 * Downloads, unpacks and tracks animation add-ons on external storage, one at a time on a
 * background thread, and shows status-bar notifications while doing so. enqueue checks install
 * state through marker files ending in .sd, rejects duplicates, removes outdated markers and
 * appends to a shared queue. downloadNext then starts a single low-priority dispatcher that drains
 * the queue by calling download for each item. download resumes partial zips with an HTTP Range
 * header, checks free space, streams to a temp file, extracts the entries and finally creates the
 * marker that later install checks look for. Pause and resume events from the event bus decide
 * whether a completion notification is shown or the notification is removed.
 */
package com.ixtenix.talkingfriends.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.AndroidException;
import android.widget.RemoteViews;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingfriends.event.EventListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Registered as a bus listener in the constructor; queue, alreadyDownloading and the dispatcher
 * thread are the shared state that enqueue, downloadNext and cancelAll coordinate under the queue
 * lock.
 */
public class AddOnDownloader implements EventListener {

    private static final String TAG = AddOnDownloader.class.getName();

    protected static final long NOTIFICATION_UPDATE_TIMEOUT = 2000L;

    protected MainProxy main;

    private Notification notification;
    private NotificationManager notificationManager;
    /**
     * Scale for the notification progress bar; notificationBarSetup sets it, the dispatcher passes
     * 100, and updateNotificationBar uses it to turn a raw progress value into a percentage.
     */
    private int notificationProgressBarMax;
    protected long lastNotificationUpdateTime;

    private StoreInventory storeInventory;
    /**
     * Suffix for marker files and for extracted .jpg, .png and .wav files; the install checks
     * below match names ending in it.
     */
    public static final String DOT_SD = ".sd";

    private Thread dispatcherThread;

    private LinkedList<AddOnDownloaderQueueItem> queue;
    /**
     * True while a dispatcher thread is running; it is only read and written while holding the
     * queue lock, so at most one dispatcher drains the queue at a time.
     */
    private boolean alreadyDownloading = false;
    /**
     * Set from bus events in onEvent; clickToRunNotificationBar reads it to decide whether the
     * completion notification is shown or cleared.
     */
    private boolean isPaused = false;
    /**
     * ID of the add-on inside download; enqueue compares against it to reject a second request for
     * the same add-on. It is reset to null when a download finishes, stops through isFinished, or
     * goes through cancelAll.
     */
    private String currentlyDownloadingID = null;
    /**
     * Multiplier applied to the download size to estimate the space the unpacked add-on needs;
     * with the default 10, a 4 MB zip requires about 40 MB free, minus what is already on disk.
     */
    private int sizeEstimateFactor = 10;

    // Notifications
    private String appName;
    private String addons_installed;
    private String getting_addons;
    private int iconRID;
    private int whiteIconRID;
    private int notificationID;
    private boolean notificationsEnabled = true;

    /**
     * Holds folder names, not paths, that delete skips; any subfolder whose name matches is left
     * untouched.
     */
    private Set<String> undeletableAnimationFolders = new HashSet<>();

    /**
     * @param main       MainProxy object
     * @param appName    Used when displaying notifications
     */
    public AddOnDownloader(MainProxy main, StoreInventory storeInventory, String appName, int iconRID, int whiteIconRID, int notificationID) {
        this.queue = new LinkedList<>();
        this.main = main;
        this.storeInventory = storeInventory;
        this.appName = appName;
        this.iconRID = iconRID;
        this.whiteIconRID = whiteIconRID;
        this.notificationID = notificationID;

        // Default message texts, which setMsgStrings can replace later.
        getting_addons = main.getString(R.string.getting_addons);
        addons_installed = main.getString(R.string.addons_installed);


        // Registers for the three bus events that onEvent maps to paused or resumed; other event
        // codes fall through the switch unchanged.
        main.getEventBus().addListener(-1, this);
        main.getEventBus().addListener(-2, this);
        main.getEventBus().addListener(-7, this);
    }

    public void setMsgStrings(String getting_addons, String addons_installed) {

        this.getting_addons = getting_addons;
        this.addons_installed = addons_installed;
    }

    public void setSizeEstimateFactor(int sizeEstimateFactor) {

        this.sizeEstimateFactor = sizeEstimateFactor;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {

        this.notificationsEnabled = notificationsEnabled;
    }

    @Override
    public void onEvent(int what, Object info) {

        // events -7 and -2 mark the app as paused, -1 as resumed
        switch (what) {
            case -7:
            case -2:
                isPaused = true;
                break;
            case -1:
                isPaused = false;
                break;
        }
    }

    /**
     * Result of isAddOnInstalled; INSTALLED_BUT_UPDATABLE means only an older version's marker was
     * found, and enqueue deletes that marker before queueing.
     */
    public enum State {
        NOT_INSTALLED, INSTALLED, INSTALLED_BUT_UPDATABLE
    }

    /**
     * @param inAnimationsFolder: if true returns the "animations/" subfolder, else the assets folder itself
     * @return base folder for downloading
     */
    public File getFolder(boolean inAnimationsFolder) {
        File folder;
        if (inAnimationsFolder) {
            folder = new File(TalkingFriendsApplication.getSdCardAssetsDir(), "animations/");
        } else {
            folder = TalkingFriendsApplication.getSdCardAssetsDir();
        }
        return folder;
    }

    /**
     * Checks markers from the newest naming to the oldest: the exact current marker, then the
     * current version at any height, then an older version at the current height, then an older
     * version at any height. The height branches record the found height on the add-on through
     * setOldHeight (0 in the last case), a side effect callers see.
     */
    public State isAddOnInstalled(AddOn addOn) {
        //current version
        if (getMarker(addOn, null).exists()) {
            Logger.debug(TAG, addOn.getId() + " is already installed!");
            return State.INSTALLED;
        }
        //old marker, height update
        int i = getOldHeight(addOn, addOn.getAnimationUrls());
        if (i > 0) {
            addOn.setOldHeight(i);
            Logger.debug(TAG, addOn.getId() + " is already installed with old height of " + i);
            return State.INSTALLED;
        }
        //old marker, version update
        if (getOldVersion(addOn, false) > 0) {
            return State.INSTALLED_BUT_UPDATABLE;
        }
        //old marker, height+version update
        if (getOldVersion(addOn, true) > 0) {
            addOn.setOldHeight(0);
            return State.INSTALLED_BUT_UPDATABLE;
        }
        return State.NOT_INSTALLED;
    }

    /**
     * @param checkHeightToo: also check if addOn is installed with any height
     * @return 0 if not installed, else version
     */
    private int getOldVersion(final AddOn addOn, boolean checkHeightToo) {
        // Defaults to 1, so a non-numeric animation URL, for which parseInt throws, skips the
        // search and yields 0.
        int current = 1;
        try {
            // For example "3.zip" gives 3; the loop then checks markers for 3.zip, 2.zip and 1.zip
            // in that order and returns the first version found.
            current = Integer.parseInt(addOn.getAnimationUrls().replace(".zip", ""));
        } catch (Exception e) {
        }
        // A current version of 1 or less never searches, so such an add-on is never reported as
        // updatable.
        if (current > 1) {
            for (int i = current; i >= 1; --i) {
                if (!checkHeightToo) {
                    if (getMarker(addOn, i + ".zip").exists()) {
                        Logger.debug(TAG, addOn.getId() + " is already installed, but is version " + i + " instead of " + current);
                        return i;
                    }
                } else {
                    int j = getOldHeight(addOn, i + ".zip");
                    if (j > 0) {
                        Logger.debug(TAG, addOn.getId() + " is already installed with old height of " + j + ", but is version " + i + " instead of " + current);
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * @return 0, if not installed, or installed height
     */
    private int getOldHeight(final AddOn addOn, String extraSuffix) {
        // Matches names of the form id.<height>.a.<suffix>.sd, for example "cat.720.a.2.zip.sd"
        // for id "cat" and suffix "2.zip".
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(addOn.getId() + ".") && name.endsWith(".a." + extraSuffix + AddOnDownloader.DOT_SD);
            }
        };

        String vopt = addOn.getVopt();
        // Uses the same folder choice as getMarker, so markers are searched where download writes
        // them.
        File folder = getFolder(vopt == null);
        String[] markers = folder.list(filter);
        int h = 0;
        if (markers == null || markers.length == 0) {
            Logger.debug(TAG, addOn.getId() + " doesn't exist in any height");
        } else {
            for (String marker : markers) {
                try {
                    // Strips the prefix and suffix to leave the height, 720 in the example above.
                    // Names whose middle isn't a number are skipped, and the largest height wins,
                    // so with 720 and 1024 markers present 1024 is returned.
                    int j = Integer.parseInt(marker.replace(addOn.getId() + ".", "").replace(".a." + extraSuffix + AddOnDownloader.DOT_SD, ""));
                    if (j > h) {
                        h = j;
                    }
                } catch (Exception e) {
                }
            }
        }

        return h;
    }

    public File getMarker(AddOn addOn, String extraSuffix) {
        // The marker name is the last path segment of the animation URL plus .sd, placed in the
        // add-on's download folder; callers pass null for the current download and "<version>.zip"
        // for an older version.
        String url = storeInventory.getAnimationUrl(addOn, extraSuffix);
        String name = url.substring(url.lastIndexOf("/") + 1);
        File f = new File(getFolder(addOn.getVopt() == null), name + AddOnDownloader.DOT_SD);
        return f;
    }

    /**
     * A marker shipped in the app's bundled assets counts too; it is looked for under animations/
     * before the file on external storage.
     */
    public boolean haveMarker(AddOn addOn, String extraSuffix) {
        String url = storeInventory.getAnimationUrl(addOn, extraSuffix);
        String name = url.substring(url.lastIndexOf("/") + 1);
        AssetManager am = main.getAssets();
        try {
            InputStream is = am.open("animations/" + name + AddOnDownloader.DOT_SD);
            try {
                is.close();
            } catch (Throwable ignored) {
            }
            return true;
        } catch (IOException e) {
        }

        return getMarker(addOn, extraSuffix).exists();
    }

    /**
     * Returns true only when a marker, current or at another height, was found; the add-on's
     * folders are then removed along with it.
     */
    public boolean delete(AddOn addOn) {

        File marker = getMarker(addOn, null);
        // if there is no marker, check if there's an old height one (if updating)
        if (!marker.exists()) {
            int i = getOldHeight(addOn, addOn.getAnimationUrls());
            if (i > 0) {
                // Rebuilds the marker path with the found height in place of the inventory's
                // current height, e.g. ".1024.a." becomes ".720.a.".
                marker = new File(getMarker(addOn, null).getAbsolutePath().replace("." + storeInventory.getHeight() + ".a.", "." + i + ".a."));
            }
        }
        if (marker.exists()) {
            File folder = getFolder(addOn.getVopt() == null);
            // Each direct subfolder may hold a folder named after the add-on ID; its files are
            // removed before the folder itself, because File.delete only removes empty
            // directories. Subfolders whose names were registered through
            // addUndeletableAnimationFolder are skipped.
            for (File imageFolder : folder.listFiles()) {
                if (imageFolder.isDirectory() && !hasUndeletableAddons(imageFolder)) {
                    File directory = new File(imageFolder, addOn.getId());
                    if (directory.exists()) {
                        File[] files = directory.listFiles();
                        for (File file : files) {
                            file.delete();
                        }
                        directory.delete();
                    }
                }
            }
            marker.delete();
            Logger.debug(TAG, addOn.getId() + " marker deleted!");
            return true;
        }
        Logger.debug(TAG, addOn.getId() + " marker did not exist. Nothing deleted!");
        return false;
    }

    private boolean hasUndeletableAddons(File imageFolder) {
        if (imageFolder == null)
            return false;

        String name = imageFolder.getName();
        return undeletableAnimationFolders.contains(name);
    }

    public void addUndeletableAnimationFolder(File folder) {
        // Throws IllegalArgumentException unless the folder exists and is a directory; only its
        // name is stored.
        Preconditions.checkArgument(folder != null && folder.exists() && folder.isDirectory(), "The specified undeletable folder is not a directory.");
        undeletableAnimationFolders.add(folder.getName());
    }

    /**
     * @param item - AddOnDownloaderQueueItem:
     *   {@link AddOnDownloaderQueueItem#getAddOn()}
     *   {@link AddOnDownloaderQueueItem#isFinished()}
     * @return true - when the specified download addon will or is already beeing downloaded
     *          false - when it isn't in queue (probably allready installed)
     */
    public boolean enqueue(AddOnDownloaderQueueItem item) {
        Logger.debug(getClass().getSimpleName() + ": enqueuing addon '" + item.getAddOn().getDescription() + "'...");

        // already installed?
        if (isAddOnInstalled(item.getAddOn()) == State.INSTALLED) {
            Logger.warning(getClass().getSimpleName() + ": Addon '" + item.getAddOn().getDescription() + "' already installed!");
            return false;
        }

        // already in queue?
        synchronized (queue) {
            for (AddOnDownloaderQueueItem queueItem : queue) {
                if (queueItem.getAddOn().getId().equals(item.getAddOn().getId())) {
                    Logger.warning(getClass().getSimpleName() + ": Addon '" + item.getAddOn().getDescription() + "' is already in AddOnDownloader queue!");
                    return false;
                }
            }
        }

        // currently downloading?
        if (currentlyDownloadingID != null) {
            if (currentlyDownloadingID.equals(item.getAddOn().getId())) {
                Logger.warning(getClass().getSimpleName() + ": Addon '" + item.getAddOn().getDescription() + "' is currently downloading!");
                return false;
            }
        }

        // remove if existing but old version
        if (isAddOnInstalled(item.getAddOn()) == State.INSTALLED_BUT_UPDATABLE) {
            Logger.warning(getClass().getSimpleName() + ": Addon '" + item.getAddOn().getDescription() + "' is already installed but is old. Deleting its marker!");
            // Tries an older version at the current height first; if that marker is missing, the
            // older version was found at another height, so the path's height segment is swapped
            // for the one getOldHeight reports.
            File f = getMarker(item.getAddOn(), getOldVersion(item.getAddOn(), false) + ".zip");
            if (!f.exists()) {
                String s = getOldVersion(item.getAddOn(), true) + ".zip";
                int i = getOldHeight(item.getAddOn(), s);
                f = new File(getMarker(item.getAddOn(), s).getAbsolutePath().replace("." + storeInventory.getHeight() + ".a.", "." + i + ".a."));
            }
            f.delete();
        }
        // enqueue add on
        synchronized (queue) {
            // The item is appended before downloadNext runs, so either a running dispatcher or a
            // newly started one picks it up.
            queue.add(item);
        }
        downloadNext();
        return true;
    }

    private void downloadNext() {
        // A dispatcher is started only when no download is marked as running. Otherwise the
        // loop already running will take the new item.
        synchronized (queue) {
            if (alreadyDownloading) {
                // to print for each item added if the queue was allready running
                Logger.debug(getClass().getSimpleName() + ": addon downloading queue already started, your addon will be downloaded when it gets it's turn");
                return;
            }

            alreadyDownloading = true;
        }

        // The flag is cleared in the same locked block that sees the empty queue, so an item added
        // just before is still taken, and one added after finds the flag false and starts a new
        // dispatcher.
        dispatcherThread = new Thread() {
            @Override
            public void run() {

                while (true) {
                    AddOnDownloaderQueueItem item;
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            alreadyDownloading = false;
                            break;
                        }
                        item = queue.removeFirst();
                    }
                    // Each item starts a fresh ongoing progress notification scaled to 100.
                    if (notificationsEnabled)
                        notificationBarSetup(100, getting_addons);
                    // Any false result at height 1024 leads to one retry with previous set, which
                    // switches the URL to the 1023 variant.
                    if (!download(item, false) && storeInventory.getHeight() == 1024)
                        download(item, true); // fall back to 1023 after 1024 failed
                }

                // Runs once, after the queue has been drained.
                if (notificationsEnabled)
                    clickToRunNotificationBar(true, appName, addons_installed);
            }
        };
        dispatcherThread.setPriority(Thread.MIN_PRIORITY);
        dispatcherThread.start();
    }

    /**
     * Cancels all items in the current download queue, clears it and closes the given response
     */
    private void cancelAll(MyHttpResponse response) {

        // Only items still waiting in the queue are cancelled; the one being downloaded was
        // already removed from it and gets its error from download itself. Clearing the queue
        // makes the dispatcher loop end at its next check.
        synchronized (queue) {
            for (AddOnDownloaderQueueItem item : queue) {
                item.cancel();
            }
            alreadyDownloading = false;
            currentlyDownloadingID = null;
            queue.clear();

            if (response != null) {
                response.closeConnection();
            }
        }
    }

    /**
     * @param item:     info -> getAddOn(), isFinished()
     * @param previous: if true, the 1023 version is downloaded instead of the 1024 one
     * @return <code>true</code> if successful, <code>false</code> on failure
     */
    private boolean download(AddOnDownloaderQueueItem item, boolean previous) {
        Logger.verbose(getClass().getSimpleName() + ": downloading addon '" + item.getAddOn().getDescription() + "'...");

        // Set before any network work, so enqueue rejects a duplicate for this add-on while it
        // runs.
        currentlyDownloadingID = item.getAddOn().getId();

        String url = storeInventory.getAnimationUrl(item.getAddOn(), null);
        if (previous) { //1024 failed, then download later version
            // Only the height segment changes: a name containing ".1024.a." gets ".1023.a."
            // instead.
            url = url.replace(".1024.a.", ".1023.a.");
        }
        String name = url.substring(url.lastIndexOf("/") + 1);
        File tmpFile;
        String vopt = item.getAddOn().getVopt();

        File folder = getFolder(vopt == null);
        // The marker always uses the current-height name, even when the 1023 file is the one
        // downloaded.
        File marker = getMarker(item.getAddOn(), null);

        // onStarted is skipped on the retry, so the item hears about the start only once.
        if (!previous) {
            item.onStarted();
        }

        // The zip keeps its URL name in the target folder and doubles as the resume point: a
        // partial file left by an earlier attempt is continued rather than restarted.
        tmpFile = new File(folder, name);
        folder.mkdirs();

        InputStream is = null;
        MyHttpResponse response = null;
        try {
            Map<String, String> headers = new TreeMap<>();
            if (tmpFile.exists()) {
                // Asks only for the missing tail; with 1000 bytes on disk this sends
                // "bytes=1000-".
                headers.put("Range", "bytes=" + tmpFile.length() + "-");
            }
            response = RESTClient.getResponse(url, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), null, headers);
            Logger.debug(TAG, "Got code " + response.getResponseCode() + " when getting " + url);
            if (response.getResponseCode() == 416 /* Requested range not satisfiable */) {
                // The server has nothing beyond the local length, which is taken to mean the zip
                // is complete, so the code goes straight to extraction.
                Logger.debug(TAG, "Already downloaded " + name + "... extracting...");
            } else {
                if (response.getResponseCode() == 200 || response.getResponseCode() == 206) {
                    // we allowed for download resuming above
                    long offset = tmpFile.exists() ? tmpFile.length() : 0;  // offset when resuming

                    String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                    StatFs stat = new StatFs(sdcard);
                    // Free space on external storage in bytes, computed as available blocks times
                    // block size.
                    double availableSpace = (double) stat.getAvailableBlocks() * stat.getBlockSize();
                    // On a 206 reply the content length covers only the remaining bytes, so the
                    // offset is added back; with 1000 bytes on disk and 3000 to come the size is
                    // 4000.
                    double downLoadAddOnSize = offset + response.getContentLength();
                    double realTotalCompleteSize = sizeEstimateFactor * downLoadAddOnSize;

                    long fileSize = 0;
                    if (tmpFile.exists()) {
                        fileSize = tmpFile.length();
                    }
                    // With factor 10 the requirement is 40000 bytes minus the 1000 already
                    // present, so 39000 bytes must be free; otherwise the item gets an
                    // AndroidException and the whole queue is cancelled.
                    if (availableSpace < (realTotalCompleteSize - fileSize)) {
                        Logger.debug(TAG, "Not enough space for this add-on!");
                        item.onError(new AndroidException());
                        cancelAll(response);
                        return false;
                    }

                    is = response.getResponse();
                    // use FileOutputStream(name, true) to support resuming
                    FileOutputStream fos = new FileOutputStream(tmpFile, true);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, 4096);

                    byte[] buf = new byte[4096];
                    int ch = 0;

                    // Counting starts from the bytes already on disk, so percentages cover the
                    // whole file: resuming at 1000 of 4000, the next 1000 bytes report 50.
                    long total = (tmpFile.exists() ? tmpFile.length() : 0);
                    double percentDouble;
                    int percent;
                    int oldPercent = 0;

                    while (true) {
                        ch = is.read(buf);
                        if (ch == -1) {
                            break;
                        }
                        // A finished item stops the transfer and returns true; no marker is
                        // created.
                        if (item.isFinished()) {
                            currentlyDownloadingID = null;
                            response.closeConnection();
                            return true;
                        }
                        bos.write(buf, 0, ch);
                        total += ch;

                        percentDouble = ((((double) total) / ((double) downLoadAddOnSize)) * 100.0D);
                        percent = (int) Math.round(percentDouble);
                        // Progress is reported only when the rounded percentage rises, so at most
                        // one callback fires per whole percent.
                        if (percent > oldPercent) {
                            item.onProgressChange(percent, false);
                            oldPercent = percent;
                        }
                    }
                    bos.close();
                    fos.close();
                    is.close();
                    Logger.debug(TAG, "Downloaded " + name);
                } else {
                    // At height 1024 on the first attempt an unexpected status returns false
                    // without reporting, leaving the error report to the 1023 retry in the
                    // dispatcher.
                    if (storeInventory.getHeight() == 1024 && !previous) {
                        return false;
                    }
                    item.onError(new FileNotFoundException());
                    cancelAll(response);
                    return false;
                }
            }
        } catch (Exception e) {
            item.onError(e);
            cancelAll(response);
            return false;
        }


        Logger.debug(TAG, "Extracting " + name + "...");
        try {
            InputStream inputStream;
            FileOutputStream outputStream;
            File newFile;
            // The zip is opened from the temp file, whether it was just downloaded or was already
            // complete after a 416.
            ZipFile zipFile = new ZipFile(tmpFile);
            Enumeration<? extends ZipEntry> i = zipFile.entries();

            int size = zipFile.size();
            int step = 0;
            int oldPercent = 0;
            // Extraction progress is reported with the flag set to true and restarts at 0.
            item.onProgressChange(0, true);

            while (i.hasMoreElements()) {
                ZipEntry ze = i.nextElement();

                // Entry names pass through Util.sanitizeZipEntryName before being joined to the
                // target folder.
                String sanitizedEntryName = Util.sanitizeZipEntryName(ze.getName());
                // Directories, and names without a dot, are treated as folders to create rather
                // than files to write.
                if (ze.isDirectory() || !sanitizedEntryName.contains(".")) {
                    if (vopt == null) {
                        // split drops trailing empty strings, so "a/b/" has two segments; an
                        // existing folder at that depth has its direct files deleted before the
                        // new ones are written.
                        if (sanitizedEntryName.split("/").length == 2) { // .../v/
                            File file = new File(folder, sanitizedEntryName);
                            if (!file.exists()) {
                                file.mkdir();
                            } else {
                                Logger.debug(TAG, "Cleaning up old folder " + sanitizedEntryName);
                                for (File f : file.listFiles()) {
                                    f.delete();
                                }
                            }
                        } else { // .../%
                            // Deeper folders are only created, never cleared.
                            File file = new File(folder, sanitizedEntryName);
                            if (!file.exists()) {
                                file.mkdir();
                            }
                        }
                    } else {
                        // For add-ons with a vopt each folder is made with mkdir, which does
                        // nothing when it already exists.
                        new File(folder, sanitizedEntryName).mkdir();
                    }


                    continue;
                }

                inputStream = zipFile.getInputStream(ze);
                // Image and sound files get the .sd suffix on disk, e.g. "v/1.png" is written as
                // "v/1.png.sd"; other files keep their names.
                outputStream = new FileOutputStream(newFile = new File(folder, sanitizedEntryName + ((sanitizedEntryName.endsWith(".jpg") || sanitizedEntryName.endsWith(".png") || sanitizedEntryName.endsWith(".wav")) ? AddOnDownloader.DOT_SD : "")));

                BufferedOutputStream bos = new BufferedOutputStream(outputStream, 4096);
                byte[] buf = new byte[4096];
                int ch = 0;
                while ((ch = inputStream.read(buf)) != -1) {
                    // Cancellation is checked per buffer here, as during the download, and leaves
                    // no marker.
                    if (item.isFinished()) {
                        currentlyDownloadingID = null;
                        response.closeConnection();
                        return true;
                    }
                    bos.write(buf, 0, ch);
                }
                bos.close();
                outputStream.close();
                inputStream.close();

                // Percent counts entries written against all entries in the zip; with 8 entries
                // the third file gives round(37.5) = 38.
                int percent = (int) Math.round((((double) (++step)) / ((double) size)) * 100.0D);
                if (percent > oldPercent) {
                    item.onProgressChange(percent, true);
                    oldPercent = percent;
                }
            }
            zipFile.close();

            // Creating the marker last means isAddOnInstalled sees this version only after every
            // entry was written.
            tmpFile.delete();
            marker.createNewFile();
            Logger.debug(TAG, "Extracted " + name);
        } catch (Exception e) {
            Logger.debug(TAG, "Error while extracting " + name);
            // The temp zip is deleted on extraction failure, so the next attempt downloads it from
            // the start instead of resuming.
            tmpFile.delete();
            item.onError(e);
            cancelAll(response);
            return false;
        }

        item.onFinished();

        currentlyDownloadingID = null;
        response.closeConnection();
        return true;
    }

    /**
     * @apiNote Just does a <code>newNotification(title,false)</code>
     */
    private Notification newNotification(String title) {
        return newNotification(title, false);
    }

    /**
     * Creates a new notification with <code>title</code> as ticker text and <code>when==System.currentTimeMillis()</code>.
     * When <code>isDoingSmth</code> is true, a download progress content view is attached with
     * <code>notification.contentView.setImageViewResource(R.id.status_icon, iconRID);</code>
     *
     * @return the new notification, opening <code>main</code> when clicked
     */
    private Notification newNotification(String title, boolean isDoingSmth) {

        // Clicking the notification opens main's own class; FLAG_IMMUTABLE keeps the pending
        // intent from being altered by its receiver.
        Intent notificationIntent = new Intent(main, main.getClass());
        PendingIntent contentIntent = PendingIntent.getActivity(main, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        if (isDoingSmth) {
            // Progress notifications use the system download icon; the others use the app icon,
            // and the white variant from API 21 on.
            notification = new Notification(android.R.drawable.stat_sys_download, title, System.currentTimeMillis());
        } else {
            notification = new Notification(Build.VERSION.SDK_INT < 21 ? iconRID : whiteIconRID, title, System.currentTimeMillis());
        }
        notification.contentIntent = contentIntent;

        if (isDoingSmth) {
            notification.contentView = new RemoteViews(main.getApplicationContext().getPackageName(), R.layout.download_progress);
            notification.contentView.setImageViewResource(R.id.status_icon, iconRID);
        }

        // The manager is fetched lazily here; notificationBarSetup and clickToRunNotificationBar
        // rely on this call having set it before they notify.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notification;

    }

    /**
     * Sets <code>{@link #notificationProgressBarMax}=notificationProgressBarMax</code>,
     * changes <code>{@link #notification}=newNotification(title,true)</code>,
     * ORs the <code>notification.{@link Notification#flags}</code> with {@link Notification#FLAG_ONGOING_EVENT},
     * <code>notification.contentView.setTextViewText(R.id.status_text, title);</code>,
     * <code>notification.contentView.setProgressBar(R.id.status_progress, {@link #notificationProgressBarMax}, 0, false);</code>
     * and then notifies the {@link NotificationManager}.
     *
     * @param notificationProgressBarMax Changes the progressBar's max to <code>notificationProgressBarMax</code>
     * @param title       Text to title & to content of the Notification
     */
    protected void notificationBarSetup(int notificationProgressBarMax, String title) {
        this.notificationProgressBarMax = notificationProgressBarMax;
        notification = newNotification(title, true);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentView.setTextViewText(R.id.status_text, title);
        notification.contentView.setProgressBar(R.id.status_progress, this.notificationProgressBarMax, 0, false);

        notificationManager.notify(notificationID, notification);
    }

    /**
     * @param display whether to show the notification
     * @param appName title of the notification
     * @param addons_installed content text of the notification
     */
    protected void clickToRunNotificationBar(boolean display, String appName, String addons_installed) {
        if (!isPaused) {
            // Only display notifications when the app is paused
            removeFromNotificationBar();

        } else {
            // newNotification is called for its content intent and to make sure
            // notificationManager is set; when display is false the field is replaced but nothing
            // is posted.
            notification = newNotification(appName);

            if (display) {
                // The builder version cancels itself when tapped and reuses the intent that
                // reopens main.
                notification = new Notification.Builder(main)
                        .setContentIntent(notification.contentIntent)
                        .setContentTitle(appName)
                        .setContentText(addons_installed)
                        .setSmallIcon(whiteIconRID)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(main.getResources(), iconRID))
                        .build();

                notificationManager.notify(notificationID, notification);
            }
        }
    }

    /**
     * Sets the contentView's progress bar to <code>currentProgress</code> and its text to
     * <code>(100 * currentProgress)/{@link #notificationProgressBarMax} %</code>
     *
     * @param currentProgress Current progress
     */
    protected void updateNotificationBar(int currentProgress) {
        // Needs notificationBarSetup to have run first; until then the method only logs.
        if (notification == null) {
            Logger.warning("updateNotificationBar(int currentProgress) -- notification==null");
            return;
        }

        notification.contentView.setProgressBar(R.id.status_progress, notificationProgressBarMax, currentProgress, false);
        // The percentage is relative to the bar's max: max 100 and progress 37 give "37%", max 200
        // and progress 50 give "25%".
        notification.contentView.setTextViewText(R.id.progress_text, Math.round(((double) currentProgress * 100d) / (double) notificationProgressBarMax) + "%");
        notificationManager.notify(notificationID, notification);
    }

    /**
     * Removes the service notification
     */
    public void removeFromNotificationBar() {
        // Fetched lazily here too, since this can run before any notification was created.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(notificationID);
    }

    public void removePersistentNotification() {
        removeFromNotificationBar();
    }

    protected void setNotificationProgressBarMax(int notificationProgressBarMax) {
        this.notificationProgressBarMax = notificationProgressBarMax;
    }

    /**
     * @return the ID of the AddOn that is currently downloading. After download finishes this is
     * set to null
     */
    public String getCurrentlyDownloadingID() {
        return currentlyDownloadingID;
    }
}
