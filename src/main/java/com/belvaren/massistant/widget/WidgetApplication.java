/*
 * Sets up crash reporting through ACRA at application start, only for builds that are not
 * debuggable. It also attaches an MD5 hex digest of the app's first signing certificate as a
 * custom "signature" value. isDebuggable and getSignatureHash both query the PackageManager for
 * this app's own package, and toMd5Hex turns the certificate bytes into lowercase hex.
 */
package com.belvaren.massistant.widget;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.a.a;

@a(a = "", b = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class WidgetApplication extends Application {

    @Override
    public void onCreate() {
        // Debuggable builds skip the whole reporting setup.
        if (!isDebuggable()) { // not debug application
            ACRA.init(this);

            ErrorReporter.b().c();

            String sign = getSignatureHash();
            // A null hash, from a failed lookup, is reported as "undefined".
            ErrorReporter.b().a("signature", sign == null ? "undefined" : sign);
        }
        super.onCreate();
    }

    private boolean isDebuggable() {
        try {
            String packageName = getPackageName();
            PackageManager manager = getPackageManager();
            ApplicationInfo applicationInfo = manager.getPackageInfo(packageName, 0).applicationInfo;

            return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        } catch (PackageManager.NameNotFoundException e) {
            // Failing to find its own package becomes an unchecked exception, which ends startup.
            throw new RuntimeException("Unbelievable!!!", e);
        }
    }

    private String getSignatureHash() {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();

        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        if (packageInfo != null) {
            // Only the first signature in the array is hashed.
            byte[] signature = packageInfo.signatures[0].toByteArray();
            return toMd5Hex(signature);

        } else {
            return null;
        }
    }

    private static String toMd5Hex(byte[] buffer) {
        String result = null;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(buffer);

            // result stays null if MD5 is unavailable; otherwise the 16 digest bytes give 32 hex
            // digits.
            result = "";
            // Each byte adds exactly two hex digits: 0x05 gives "5", padded to "05", and -1 widens
            // to ffffffff and keeps "ff".
            for (byte item : md5) {
                if (item >= 0) {
                    String toAppend = Integer.toHexString(item);
                    if (item < 0x10) {
                        toAppend = "0" + toAppend;
                    }
                    result += toAppend;
                } else{
                    // negative bytes are sign-extended, keep the last two hex digits
                    result += Integer.toHexString(item).substring(6);
                }
            }

        } catch (NoSuchAlgorithmException ignore) {
            // impossible
        }
        return result;
    }
}
