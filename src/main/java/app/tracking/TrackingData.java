package app.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * The app and device data of the one-time app report.
 */
public class TrackingData {

    /**
     * Gson serialises these fields by reflection, so the field names become the JSON keys.
     */
    private String packageName;
    private String versionName;
    private long versionCode;
    private String osVersion;
    private int sdkLevel;
    private String manufacturer;
    private String model;
    private String locale;

    /**
     * Reads the data from the installed package and the device.
     */
    public static TrackingData collect(Context context) {
        final TrackingData data = new TrackingData();
        data.packageName = context.getPackageName();
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            data.versionName = info.versionName;
            data.versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Left empty; the rest of the report is still worth sending.
        }
        data.osVersion = Build.VERSION.RELEASE;
        // The API level as a number, e.g. 30, alongside the release name in osVersion.
        data.sdkLevel = Build.VERSION.SDK_INT;
        data.manufacturer = Build.MANUFACTURER;
        data.model = Build.MODEL;
        // Locale.toString form, e.g. "en_US".
        data.locale = Locale.getDefault().toString();
        return data;
    }
}
