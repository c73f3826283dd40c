/*
 * All queries read the active network from the system ConnectivityManager through activeNetwork,
 * which yields null when there is no manager or no active network. Each caller treats null as not
 * connected or as an empty name. getNetworkDescription is the only method that fetches the context
 * itself, from the application singleton, so it can be called without one.
 */
package app.util.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import app.network.callback.ResultListener;

import com.quaravex.android.app.music.application.MmmsApplication;

/**
 * Network state queries for the screens, the REST interceptor and the login URL.
 */
public final class ConnectivityUtil {

    public static final String TAG = ConnectivityUtil.class.getName();

    private ConnectivityUtil() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Returns whether a network is connected; when none is and a listener is given, the listener
     * hears a failure.
     */
    public static boolean checkConnectivity(Context context, ResultListener listener) {
        // A missing connection is reported to the listener with code 0, an empty bundle and this
        // class's TAG as the source tag.
        boolean connected = isConnected(context);
        if (!connected && listener != null) {
            listener.onFailure(0, new Bundle(), TAG);
        }
        return connected;
    }

    public static String getNetworkDescription() {
        NetworkInfo info = activeNetwork(MmmsApplication.getInstance());
        if (info == null || !info.isConnected()) {
            return "offline";
        }
        // Example: a connected mobile network with subtype LTE gives "MOBILE/LTE"; an empty or
        // missing subtype name leaves only the type name, such as "WIFI".
        return info.getTypeName() + (info.getSubtypeName() == null || info.getSubtypeName().isEmpty() ? "" : "/" + info.getSubtypeName());
    }

    public static String getMobileNetworkTypeName(Context context) {
        NetworkInfo info = activeNetwork(context);
        // No connection or type check is made, so this reports the subtype name of whatever
        // network is active, even when it is not connected.
        return info == null ? "" : info.getSubtypeName();
    }

    public static String getMobileNetworkGeneration(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "";
        }
        // Only the listed subtypes are mapped explicitly. Any other one, such as UMTS or HSPA,
        // falls to the default and counts as "3G", while NETWORK_TYPE_UNKNOWN and a missing active
        // network give "".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "";
            default:
                return "3G";
        }
    }
}
