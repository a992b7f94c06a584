/*
 * Reports the device's current network state through the legacy ConnectivityManager NetworkInfo
 * and WifiManager APIs, fetching both managers from the injected ManagerProvider on every call
 * instead of caching them. getNetworkStatus builds a NetworkStatus from Wi-Fi details (SSID,
 * BSSID, security) and a coarse connection type, and getGenericNetworkType and getNetworkSecurity
 * just read fields from it. getDetailedNetworkType maps the active connection to a fine cellular
 * or Wi-Fi type, which getWifiSignalLevel uses as its gate. Methods taking an Intent prefer the
 * live active network and fall back to the broadcast's extras. A missing manager produces default
 * values (UNKNOWN, NONE, 0, empty strings) rather than an exception.
 */
package unified.vpn.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import unified.vpn.sdk.NetworkStatus.GenericNetworkType;
import unified.vpn.sdk.NetworkStatus.NetworkType;
import unified.vpn.sdk.NetworkStatus.Security;

class NetworkTypeSourceCompat implements NetworkTypeSource {

    @NonNull
    protected final ManagerProvider managerProvider;
    @NonNull
    protected final Context context;
    @NonNull
    private final ConnectionObserverFactory connectionObserverFactory;

    public NetworkTypeSourceCompat(@NonNull Context context, @NonNull ManagerProvider managerProvider, @NonNull ConnectionObserverFactory connectionObserverFactory) {
        this.managerProvider = managerProvider;
        this.context = context;
        this.connectionObserverFactory = connectionObserverFactory;
    }

    @NonNull
    @Override
    public NetworkTypeObserver observe() {
        // A new observer is built on each call and receives this instance as its source, so
        // observers share no state with one another beyond this object.
        return new NetworkTypeObserver(context, this, connectionObserverFactory);
    }

    @Override
    public boolean isNetworkIpV6Only() {
        boolean hasIpV4 = false;
        boolean hasIpV6 = false;

        // Any failure while enumerating, including a null interface list, is swallowed and the
        // flags gathered so far decide the result; a failure before any address is seen returns
        // false.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface inetAdapter = interfaces.nextElement();
                Enumeration<InetAddress> addresses = inetAdapter.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    if (!hasIpV4 && address instanceof Inet4Address) {
                        hasIpV4 = true;
                        continue;
                    }
                    if (!hasIpV6 && address instanceof Inet6Address) {
                        hasIpV6 = true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // True only when at least one global IPv6 address exists and no usable IPv4 address was
        // found.
        return hasIpV6 && !hasIpV4;
    }

    @NonNull
    @Override
    public GenericNetworkType getGenericNetworkType(@Nullable Intent intent) {
        // The intent is ignored; the type always comes from a fresh getNetworkStatus query.
        return getNetworkStatus().getGenericNetworkType();
    }

    @Override
    public int getWifiSignalLevel() {
        // Returns 0 unless the active network is Wi-Fi and a WifiManager is available.
        if (getDetailedNetworkType() == NetworkType.WiFi) {
            WifiManager wifiManager = managerProvider.getWifiManager();
            if (wifiManager == null) {
                return 0;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // calculateSignalLevel buckets the RSSI into 5 levels, so the result lies in 0 to 4.
            return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        }
        return 0;
    }

    @NonNull
    @Override
    public Security getNetworkSecurity() {
        return getNetworkStatus().getSecurity();
    }

    @NonNull
    @Override
    public NetworkType getDetailedNetworkType() {
        ConnectivityManager connectivityManager = managerProvider.getConnectivityManager();
        if (connectivityManager == null) {
            return NetworkType.UNKNOWN;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Only a fully CONNECTED network counts here; a CONNECTING one yields NO_CONNECTION,
        // unlike getNetworkStatus, which also accepts connecting networks.
        if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
            return NetworkType.NO_CONNECTION;
        }
        // Every mobile variant is refined by its subtype; Ethernet, VPN and any other type fall
        // through to UNKNOWN.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return getCellularType(networkInfo.getSubtype());
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WiFi;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    @NonNull
    private NetworkType getCellularType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkType.xRTT;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return NetworkType.CDMA;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkType.EDGE;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkType.EHRPD;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NetworkType.EVDO_0;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NetworkType.EVDO_A;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return NetworkType.EVDO_B;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkType.GPRS;
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.GSM;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NetworkType.HSDPA;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NetworkType.HSPA;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkType.HSPAP;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return NetworkType.HSUPA;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.IDEN;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.LTE;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.TD_SCDMA;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NetworkType.UMTS;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NetworkType.IWLAN;
            default:
                return NetworkType.UNKNOWN;
        }
    }

    @Override
    public int getNetworkTypeRaw(@Nullable Intent intent) {
        NetworkInfo networkInfo = getNetworkInfo(intent);

        if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
            // The NONE code is returned when nothing is connected; otherwise the raw
            // ConnectivityManager TYPE_ constant is passed through unchanged.
            return GenericNetworkType.NONE.code();
        }
        return networkInfo.getType();
    }

    @Override
    public boolean isVpn(@Nullable Intent intent) {
        // When the intent carries any extras, the answer depends only on EXTRA_NETWORK_TYPE; a
        // missing key reads as 0, which is not TYPE_VPN, so the result is false without consulting
        // the active network.
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            int netType = extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
            return netType == ConnectivityManager.TYPE_VPN;
        }
        // Without extras, the network info's type name is compared case-insensitively with "VPN".
        NetworkInfo networkInfo = getNetworkInfo(intent);
        return networkInfo != null &&
                networkInfo.getTypeName().equalsIgnoreCase("VPN");
    }

    @Nullable
    private NetworkInfo getNetworkInfo(@Nullable Intent intent) {
        // The live active network wins; the intent's EXTRA_NETWORK_INFO is used only when there is
        // no manager or no active network.
        ConnectivityManager connectivityManager = managerProvider.getConnectivityManager();
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo;
            }
        }
        if (intent != null) {
            return intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        }

        return null;
    }

    @NonNull
    String clearValue(@Nullable String val) {
        if (val != null) {
            return val.replace("\"", "");
        }
        return "";
    }

    @NonNull
    public Security getSecurity(@NonNull WifiInfo connectionInfo) {
        WifiManager wifiManager = managerProvider.getWifiManager();
        if (wifiManager == null) {
            return Security.UNKNOWN;
        }
        Security security = null;
        // On versions before M no lookup happens and the result is always UNKNOWN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            security = getSecurityForM(connectionInfo, wifiManager);
        }
        if (security == null) {
            security = Security.UNKNOWN;
        }
        return security;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Nullable
    private Security getSecurityForM(@NonNull WifiInfo connectionInfo, @NonNull WifiManager wifiManager) {
        // Reading configured networks is gated on fine location permission; without it null is
        // returned and the caller reports UNKNOWN.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
        if (configurationList == null) {
            return null;
        }
        for (WifiConfiguration configuration : configurationList) {
            // The current connection is matched to its saved configuration by network id; the
            // first match decides OPEN or SECURE.
            if (connectionInfo.getNetworkId() == configuration.networkId) {
                // Any configuration without WifiConfiguration.KeyMgmt.NONE set counts as secure.
                if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
                    return Security.OPEN;
                } else {
                    return Security.SECURE;
                }
            }
        }
        // No saved configuration matches the current network id, so security stays undetermined.
        return null;
    }

    @NonNull
    @Override
    public synchronized NetworkStatus getNetworkStatus() {
        String ssid = "";
        String bssid = "";
        GenericNetworkType networkType = GenericNetworkType.NONE;
        Security security = Security.UNKNOWN;

        WifiManager wifiManager = managerProvider.getWifiManager();
        ConnectivityManager connectivityManager = managerProvider.getConnectivityManager();
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

                // Wi-Fi details are filled only when the supplicant state maps to CONNECTED or
                // OBTAINING_IPADDR; otherwise SSID and BSSID stay empty and security stays
                // UNKNOWN.
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    ssid = clearValue(wifiInfo.getSSID());
                    bssid = clearValue(wifiInfo.getBSSID());
                    security = getSecurity(wifiInfo);
                }
            }
        }
        // The type is taken from the active network independently of the Wi-Fi block above, so
        // SSID fields can be filled while the type is MOBILE, or empty while it is WIFI.
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Connecting networks count too; types without a case, such as VPN or Bluetooth,
                // leave the type as NONE.
                if (activeNetwork.isConnectedOrConnecting()) {
                    switch (activeNetwork.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            networkType = GenericNetworkType.WIFI;
                            break;
                        case ConnectivityManager.TYPE_ETHERNET:
                            networkType = GenericNetworkType.LAN;
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                            networkType = GenericNetworkType.MOBILE;
                            break;
                    }
                }
            }
        }
        return new NetworkStatus(networkType, ssid, bssid, security);
    }
}
