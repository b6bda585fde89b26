/*
 * Keeps one shared record of the app's package name and version, filled by fetch, and serializes
 * fixed device facts from Build and the default locale. fetch must run before the app fields are
 * read, because until then they are null or 0.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.Param;

import java.util.Locale;

public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    public String appVersion;
    public int appVersionCode;
    public String packageName;

    public static DeviceInfo getInstance() {
        return instance;
    }

    public static void fetch(Context context) {
        instance.packageName = context.getPackageName();
        try {
            // Flags 0 asks only for the basic package info, which includes the version name and
            // code.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(instance.packageName, 0);
            instance.appVersion = packageInfo.versionName;
            // If the lookup fails, both version fields keep their earlier values.
            instance.appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Failed to read the app's version.", e);
        }
    }

    /**
     * Read on each call, so a locale change shows in the next serialized device.
     */
    public Param serialize() {
        return new Param()
                .put("model", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER)
                .put("osVersion", Build.VERSION.RELEASE)
                .put("locale", Locale.getDefault().toString());
    }
}
