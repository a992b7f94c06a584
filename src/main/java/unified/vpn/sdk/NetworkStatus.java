/*
 * Holds an immutable snapshot of the network: its broad kind, Wi-Fi name, access point id and
 * security, all non-null. Nested enums define the broad kind, a finer radio-level type and a
 * three-way security verdict. Instances are only built through the constructor and read through
 * getters, so a status handed to a listener cannot change afterwards.
 */
package unified.vpn.sdk;

import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

public class NetworkStatus {

    public enum GenericNetworkType {
        // Codes are ConnectivityManager's network types; NONE is -1, which no type uses.
        NONE(-1),
        WIFI(ConnectivityManager.TYPE_WIFI),
        LAN(ConnectivityManager.TYPE_ETHERNET),
        MOBILE(ConnectivityManager.TYPE_MOBILE);

        private final int code;

        GenericNetworkType(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    /**
     * Finer type; the tests expect WiFi for Wi-Fi, the radio type such as LTE for mobile, UNKNOWN
     * for Ethernet, and NO_CONNECTION when the active network is not connected.
     */
    public enum NetworkType {
        UNKNOWN, NO_CONNECTION, WiFi, xRTT, CDMA, EDGE, EHRPD, EVDO_0, EVDO_A, EVDO_B, GPRS, GSM,
        HSDPA, HSPA, HSPAP, HSUPA, IDEN, LTE, TD_SCDMA, UMTS, IWLAN
    }

    public enum Security {
        UNKNOWN, OPEN, SECURE
    }

    @NonNull
    private final GenericNetworkType genericNetworkType;
    /**
     * The tests expect it without the surrounding quotes Android reports, and empty rather than
     * null when there is no network.
     */
    @NonNull
    private final String ssid;
    @NonNull
    private final String bssid;
    @NonNull
    private final Security security;

    public NetworkStatus(@NonNull GenericNetworkType genericNetworkType, @NonNull String ssid, @NonNull String bssid, @NonNull Security security) {
        this.genericNetworkType = genericNetworkType;
        this.ssid = ssid;
        this.bssid = bssid;
        this.security = security;
    }

    @NonNull
    public GenericNetworkType getGenericNetworkType() {
        return genericNetworkType;
    }

    @NonNull
    public String getSsid() {
        return ssid;
    }

    @NonNull
    public String getBssid() {
        return bssid;
    }

    @NonNull
    public Security getSecurity() {
        return security;
    }
}
