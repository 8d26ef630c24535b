package com.ixtenix.talkingfriends;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Settings of the user-centre glue, read once from asset UserConfig.properties (key preInit: "1"
 * when the application has already started the SDK).
 */
public class GetUserConfig {

    private static final String CONFIG_FILE = "UserConfig.properties";
    private static GetUserConfig instance;
    private Properties properties;

    private GetUserConfig() {
    }

    public static synchronized GetUserConfig getInstance() {
        if (instance == null) {
            instance = new GetUserConfig();
        }
        return instance;
    }

    /**
     * Reads the file on the first call only; a missing file leaves every key unset.
     */
    public synchronized void init(Context context) {
        // Only the first call reads; the context of any later call is ignored.
        if (properties != null) {
            return;
        }
        // Set before the read, so a missing or unreadable file is not retried on later calls.
        properties = new Properties();
        InputStream is = null;
        try {
            is = context.getAssets().open(CONFIG_FILE);
            // Read as UTF-8, unlike Properties.load(InputStream), which assumes ISO-8859-1.
            properties.load(new InputStreamReader(is, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns null before init or when the key is not set.
     */
    public synchronized String get(String key) {
        if (properties == null) {
            return null;
        }
        return properties.getProperty(key);
    }
}
