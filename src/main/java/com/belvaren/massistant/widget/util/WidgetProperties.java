/*
 * Lazily builds one process-wide set of key/value properties. The assets file widget.properties is
 * loaded first, and on debuggable builds a file of the same name at the root of external storage
 * is merged over it, its keys replacing those from assets. getInstance creates the object once
 * under a lock, and getProperty answers from the merged set or returns the caller's default.
 */
package com.belvaren.massistant.widget.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Provider of the application properties, most of them come from assets/widget.properties file.
 * However, if .apk is a debug build, they are overridden by widget.properties in the root of
 * the external storage.
 */
public class WidgetProperties {

    private static final String propertiesPath = Environment.getExternalStorageDirectory() + "/widget.properties";


    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile WidgetProperties instance;

    private Properties properties;

    private WidgetProperties(Context context) {
        // if apk is debug build, override assets properties with custom properties on a sd card
        Properties customProperties = null;
        if (isDebugBuild(context))
        {
            FileInputStream customPropertiesIn = null;
            File customPropertiesFile = new File(propertiesPath);
            if (customPropertiesFile.exists())
                try {
                    customPropertiesIn = new FileInputStream(customPropertiesFile);
                } catch (FileNotFoundException e) {
                }

            if (customPropertiesIn != null)
                customProperties = loadProperties(customPropertiesIn);
        }

        InputStream props = null;
        try {
            props = context.getAssets().open("widget.properties");
        } catch (IOException e) {
        }

        if (props != null)
            properties = loadProperties(props);

        // The override applies only when the assets file loaded; otherwise properties stays null
        // and every getProperty call returns its default, even on a debug build with an external
        // file.
        if (properties != null && customProperties != null)
            properties.putAll(customProperties);
    }

    /**
     * Always closes the stream; a read failure keeps whatever was loaded before it, possibly an
     * empty set.
     */
    private static Properties loadProperties(InputStream in) {
        Properties properties = new Properties();
        try {
            properties.load(in);
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return properties;
    }

    private static boolean isDebugBuild(Context context) {
        boolean result = false;
        String applicationPackageName = context.getApplicationContext().getPackageName();
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(applicationPackageName, 0);
            // FLAG_DEBUGGABLE is set for debuggable builds; a failed package lookup counts as not
            // debuggable.
            result = (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public static WidgetProperties getInstance(Context context) {
        if (instance == null)
            synchronized (WidgetProperties.class) {
                // The second check stops two threads that both saw null from building two
                // instances; only the first caller's Context is used.
                if (instance == null)
                    instance = new WidgetProperties(context);
            }
        return instance;
    }

    public final String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        if (properties != null && properties.containsKey(key))
            value = properties.getProperty(key);
        return value;
    }
}
