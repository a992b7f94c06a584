/*
 * Contract for reading the device's network: broad and detailed type, Wi-Fi signal and security,
 * VPN and IPv6-only checks, a combined status snapshot, and an observer for changes. Intent
 * parameters accept null.
 */
package unified.vpn.sdk;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import unified.vpn.sdk.NetworkStatus.GenericNetworkType;
import unified.vpn.sdk.NetworkStatus.NetworkType;
import unified.vpn.sdk.NetworkStatus.Security;

public interface NetworkTypeSource {

    @NonNull
    NetworkTypeObserver observe();

    boolean isNetworkIpV6Only();

    @NonNull
    GenericNetworkType getGenericNetworkType(@Nullable Intent intent);

    int getWifiSignalLevel();

    @NonNull
    Security getNetworkSecurity();

    @NonNull
    NetworkType getDetailedNetworkType();

    int getNetworkTypeRaw(@Nullable Intent intent);

    boolean isVpn(@Nullable Intent intent);

    @NonNull
    NetworkStatus getNetworkStatus();
}
