/*
 * Loads a dex plugin in the background and reports the result on the main thread. start2 launches
 * loadPlugin once; it picks the plugin file named in preferences, copies the built-in plugin into
 * the app files directory when that file is missing or older, records channel values read from the
 * APK, and passes the file to PluginDexLoader. Success or failure is posted as message 1 or 2 to
 * LoadHandler, which calls LoadClass.getObject and then the listener set through setListener.
 */
package com.quanorix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quanorix.utils.FileUtils;
import com.quanorix.utils.PluginConstants;
import com.quanorix.utils.PrefsUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginLoader {
    private static volatile PluginLoader instance;
    private boolean started = false;
    private LoaderListener listener; // 加载结果回调
    /**
     * Static and set only by the first getInstance call, because the constructor runs once; every
     * later caller shares this context.
     */
    private static Context context;
    private Handler handler = new LoadHandler(Looper.getMainLooper());

    private PluginLoader(Context mContext) {
        context = mContext;
    }

    /**
     * Double-checked locking on the volatile instance ensures only one loader is created even when
     * several threads call this at once.
     */
    public static PluginLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (PluginLoader.class) {
                if (instance == null) {
                    instance = new PluginLoader(context);
                }
            }
        }
        return instance;
    }


    /**
     * Wraps the caller's listener so an exception thrown from either callback is caught and logged
     * instead of escaping into LoadHandler. It must be called before a load result arrives,
     * because LoadHandler calls listener directly.
     */
    public void setListener(final LoaderListener loaderListener) {
        this.listener = new LoaderListener() {
            @Override
            public void onLoadSuccess() {
                try {
                    loaderListener.onLoadSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("LogUtils", "error occur onLoadSuccess :" + e);
                }
            }

            @Override
            public void onLoadFail() {
                try {
                    loaderListener.onLoadFail();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("LogUtils", "error occur onLoadFail :" + e);
                }
            }
        };
    }

    /**
     * The started flag is set under the lock and never cleared, so only the first call spawns the
     * loading thread and a failed load is not retried by this instance.
     */
    public synchronized void start2() {
        if (started) {
            Log.e("LogUtils", "plugin has already been inited!!!");
            return;
        }
        Log.e("LogUtils", "start loading plugin");
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPlugin();
            }
        }).start();
    }


    private void loadPlugin() {
        //先读出当前使用的是哪个插件
        String pluginPath =  context.getFilesDir().getPath() + File.separator + PluginConstants.PLUGIN_DIR;
        String pluginName = PrefsUtils.getString(context,PluginConstants.PLUGIN_NAME_KEY);

       //判断当前插件是否存在，如果丢失则拷贝至私有目录
        File localFile = new File(pluginPath + File.separator + pluginName);
        // A copy is needed when no plugin name has been stored yet or the named file is gone.
        // Because && short-circuits, an empty name never reaches isNewerVersion and parseVersion.
        boolean needCopy = TextUtils.isEmpty(pluginName) || !localFile.exists();
        boolean needDump = false;
        // When the stored file exists but the built-in plugin has a higher version, the built-in
        // one is copied and the older file is marked for deletion.
        if(!needCopy && isNewerVersion(pluginName,PluginConstants.NEW_PLUGIN_NAME)){
            needCopy = true; //内置插件版本更高，则覆盖私有目录
            needDump = true;
        }
        if(needCopy){
            // The preference is switched to the built-in name before the copy, so the name read
            // back further down points at the copied file.
            PrefsUtils.putString(context,PluginConstants.PLUGIN_NAME_KEY,PluginConstants.NEW_PLUGIN_NAME);//直接写新插件
            FileUtils.copyFile(context,PluginConstants.NEW_PLUGIN_NAME,pluginPath + File.separator + PluginConstants.NEW_PLUGIN_NAME);//拷贝文件
        }
        if(needDump && localFile.exists()){
            localFile.delete();
        }


        //读取渠道信息
        readChannelInfo();
        // Read again because the copy step may have replaced the stored name.
        pluginName = PrefsUtils.getString(context,PluginConstants.PLUGIN_NAME_KEY);//读取最新的pluginName
        try {
            //加载插件
            PluginDexLoader.getInstance(context).loadDex(new File(pluginPath,pluginName));
            // Results are sent as messages to a handler on the main looper, so the listener
            // callbacks run on the main thread rather than on this loading thread.
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LogUtils", "load plugin fail, cause:" + e);
            handler.sendEmptyMessage(2);

            //尝试删除当前插件
            try {
                // Deleting a plugin that failed to load means the next start finds the file
                // missing and copies the built-in plugin again.
                File file = new File(pluginPath, pluginName);
                if(file.exists()){
                    file.delete();
                }
            } catch (Exception e2) {
                Log.i("LogUtils", "try delete current plugin, but error : " + e.getCause());
                e2.printStackTrace();
            }

        }
    }


    /**
     * Compares version numbers part by part; the first differing part decides, and if all shared
     * parts match, the longer version counts as newer. For example, 1.2 against 1.3 gives true,
     * 1.2 against 1.2.1 gives true, and 1.2 against 1.2 gives false. An unparsable old name always
     * counts as older.
     */
    private boolean isNewerVersion(String oldPluginName, String newPluginName) {
        int[] oldVersion = parseVersion(oldPluginName);
        int[] newVersion = parseVersion(newPluginName);

        // 如果oldVersion无法解析出版本，则认为newPluginName版本更高
        if (oldVersion == null) {
            return true;
        }

        // 如果newVersion无法解析出版本，则不更新
        if (newVersion == null) {
            return false;
        }

        // 比较两个版本的每个部分
        int length = Math.min(oldVersion.length, newVersion.length);
        for (int i = 0; i < length; i++) {
            if (oldVersion[i] != newVersion[i]) {
                return newVersion[i] > oldVersion[i];
            }
        }

        return newVersion.length > oldVersion.length;
    }

    private int[] parseVersion(String pluginName) {
        Log.i("LogUtils", "LoadDex: Manager: getVersion:" + pluginName);
        // The version is the text between the prefix length and the first VERSION_END; the name is
        // not checked to actually start with the prefix, only that position is skipped. Parts are
        // split on dots, and any part that is not an integer, such as an empty one from "1..2",
        // makes the whole result null.
        int index = pluginName.indexOf(PluginConstants.VERSION_END);
        int start = PluginConstants.VERSION_PREFIX.length();
        if (index >= 0 && start < index) {
            String version = pluginName.substring(start, index);
            String[] parts = version.split("\\.");
            int[] versionParts = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                try {
                    versionParts[i] = Integer.parseInt(parts[i]);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return versionParts;
        } else {
            return null;
        }
    }


    private class LoadHandler extends Handler {
        LoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 1 creates the plugin object through LoadClass.getObject before reporting
            // success, so a failure there is reported through onLoadFail as well.
            switch (msg.what) {
                case 1:
                    try {
                        LoadClass.getObject(context);
                        listener.onLoadSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("LogUtils", "init tracksdk fail, cause:" + e);
                        listener.onLoadFail();
                    }
                    break;
                case 2:
                    listener.onLoadFail();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }


    /**
     * Scans the entry names of the installed APK for two prefixed names and stores the text after
     * each prefix in preferences, or an empty string when no entry is found or the scan fails.
     */
    private void readChannelInfo(){
        //读取渠道信息
        String channel_id_value = null;
        String distributor_id_value = null;
        try {
            ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.getName().startsWith("META-INF/jinkebatchpack-channel_id=")) {
                    // 35 is the length of the channel prefix, so the value is the rest of the
                    // entry name; if several entries match, the last one read wins.
                    channel_id_value = entry.getName().substring(35);
                }
                if (entry.getName().startsWith("META-INF/jinkebatchpack-distributor_id=")) {
                    // 39 is the length of the distributor prefix, so the substring starts right
                    // after it.
                    distributor_id_value = entry.getName().substring(39);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LogUtils", "readChannelFromMETAINF fail", e);
        }
        if (TextUtils.isEmpty(channel_id_value)) {
            channel_id_value = "";
        }
        if (TextUtils.isEmpty(distributor_id_value)) {
            distributor_id_value = "";
        }
        PrefsUtils.putString(context,"jinkebatchpack-channel_id", channel_id_value);
        PrefsUtils.putString(context,"jinkebatchpack-distributor_id", distributor_id_value);
    }


}
