package com.ixtenix.talkingfriends.view.puzzle.progress;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches puzzle sets (levels) that did not ship with the app: level N is the archive
 * {@code <baseUrl>N.zip}, extracted into {@code puzzles/N/} of the SD card assets folder. A level is
 * ready when it shipped in the assets or its marker {@code puzzles/N.sd} exists; the marker is
 * written only after the whole archive is extracted.
 */
public class ProgressPuzzleDownloader {

    private static final String TAG = ProgressPuzzleDownloader.class.getName();

    private static final String PUZZLES_FOLDER = "puzzles";

    private final String baseUrl;

    public ProgressPuzzleDownloader(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isLevelReady(int level) {
        try {
            // A non-empty assets folder counts as shipped; a failing list counts as not shipped,
            // and the marker decides.
            String[] shipped = TalkingFriendsApplication.getInstance().getAssets().list(PUZZLES_FOLDER + "/" + level);
            if (shipped != null && shipped.length > 0) {
                return true;
            }
        } catch (IOException e) {
            // not shipped
        }
        return getMarker(level).exists();
    }

    /**
     * Downloads and extracts one level; a failure is logged and leaves the level not ready.
     *
     * @return whether the level is ready now
     */
    public boolean download(int level) {
        if (isLevelReady(level)) {
            return true;
        }
        File folder = getPuzzlesFolder();
        folder.mkdirs();
        File archive = new File(folder, level + ".zip");
        // The slash is added only when baseUrl lacks it, so "x" and "x/" with level 3 both give
        // "x/3.zip".
        String url = baseUrl + (baseUrl.endsWith("/") ? "" : "/") + level + ".zip";

        MyHttpResponse response = null;
        try {
            response = RESTClient.getResponse(url);
            if (response.getResponseCode() != 200) {
                Logger.warning(TAG, "Puzzle set %s not downloaded, code %s", level, response.getResponseCode());
                return false;
            }
            InputStream is = response.getResponse();
            try {
                // The archive is saved to a file first, because ZipFile reads from a file, not a
                // stream.
                com.ixtenix.util.Util.copyFile(is, archive);
            } finally {
                is.close();
            }
            extract(archive, new File(folder, Integer.toString(level)));
            // The marker is written last, so an extraction that fails midway leaves the level not
            // ready and the partly filled folder in place.
            getMarker(level).createNewFile();
            Logger.debug(TAG, "Puzzle set %s ready", level);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Cannot download puzzle set " + level, e);
            return false;
        } finally {
            // Runs on success and on every failure, so only the extracted folder and the marker
            // are kept.
            archive.delete();
            if (response != null) {
                response.closeConnection();
            }
        }
    }

    private void extract(File archive, File target) throws IOException {
        ZipFile zipFile = new ZipFile(archive);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(target, Util.sanitizeZipEntryName(entry.getName()));
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive need not list parent folders as entries, so each file's folder is
                // made before it is written.
                file.getParentFile().mkdirs();
                InputStream is = zipFile.getInputStream(entry);
                try {
                    com.ixtenix.util.Util.copyFile(is, file);
                } finally {
                    is.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }

    private File getPuzzlesFolder() {
        return new File(TalkingFriendsApplication.getSdCardAssetsDir(), PUZZLES_FOLDER);
    }

    private File getMarker(int level) {
        return new File(getPuzzlesFolder(), level + ".sd");
    }
}
