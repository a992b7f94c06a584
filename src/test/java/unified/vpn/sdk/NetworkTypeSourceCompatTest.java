/*
 * Exercises the compat network source under Robolectric by shaping what the shadowed connectivity
 * and Wi-Fi managers report, then checking each query's answer. Helpers either set only the active
 * NetworkInfo or build a whole Wi-Fi connection with configuration, SSID, BSSID and RSSI. The
 * observer test sends real connectivity broadcasts and drains the main looper so the registered
 * receiver runs before the assertions.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import unified.vpn.sdk.NetworkStatus.GenericNetworkType;
import unified.vpn.sdk.NetworkStatus.NetworkType;
import unified.vpn.sdk.NetworkStatus.Security;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeSourceCompatTest {

    private Application context;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private NetworkTypeSourceCompat source;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The source gets the same application context, so the shadows configured below on its
        // connectivity and Wi-Fi managers are the ones it reads.
        source = new NetworkTypeSourceCompat(context, new ManagerProvider(context), new ConnectionObserverFactory());
    }

    /** A shadowed NetworkInfo, given the type name that a device's has and the shadow leaves out. */
    private static NetworkInfo networkInfo(int type, int subtype, NetworkInfo.State state) {
        // A null state yields no NetworkInfo, so setActive(0, 0, null) stands for having no active
        // network at all.
        if (state == null) {
            return null;
        }
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, subtype, true, state);
        // The VPN test checks the active network's type name, so without this the name would be
        // unset and VPN could not be told from Wi-Fi that way.
        ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
        return info;
    }

    private void setActive(int type, int subtype, NetworkInfo.State state) {
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo(type, subtype, state));
    }

    private void connectWifi(int keyManagement) {
        setActive(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        WifiConfiguration configuration = new WifiConfiguration();
        // Quoted as Android reports configured SSIDs; the status test expects the source to give
        // back plain Home.
        configuration.SSID = "\"Home\"";
        configuration.allowedKeyManagement.set(keyManagement);
        // The returned id ties the connection info below to this configuration, whose key
        // management the security tests vary.
        int networkId = wifiManager.addNetwork(configuration);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(wifiInfo);
        shadowInfo.setSSID("\"Home\"");
        shadowInfo.setBSSID("02:00:00:00:00:01");
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        shadowInfo.setNetworkId(networkId);
        // With this RSSI of -50 the signal test expects level 4.
        shadowInfo.setRssi(-50);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    @Test
    public void networkStatusOfWifiHasSsidBssidAndSecurityFromKeyManagement() {
        connectWifi(WifiConfiguration.KeyMgmt.NONE);
        // Granted here because the next test shows security reads as UNKNOWN without this
        // permission.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        NetworkStatus status = source.getNetworkStatus();
        assertEquals(GenericNetworkType.WIFI, status.getGenericNetworkType());
        assertEquals("Home", status.getSsid());
        assertEquals("02:00:00:00:00:01", status.getBssid());
        assertEquals(Security.OPEN, status.getSecurity());
        // With a null intent the generic type is expected to follow the active network.
        assertEquals(GenericNetworkType.WIFI, source.getGenericNetworkType(null));
        assertEquals(Security.OPEN, source.getNetworkSecurity());
    }

    @Test
    public void securityIsSecureWithKeyManagementAndUnknownWithoutLocation() {
        connectWifi(WifiConfiguration.KeyMgmt.WPA_PSK);
        // A WPA_PSK network still reads UNKNOWN until ACCESS_FINE_LOCATION is granted, and SECURE
        // after.
        assertEquals(Security.UNKNOWN, source.getNetworkSecurity());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Security.SECURE, source.getNetworkSecurity());
    }

    @Test
    public void genericTypeOfMobileEthernetAndNoNetwork() {
        setActive(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        assertEquals(GenericNetworkType.MOBILE, source.getNetworkStatus().getGenericNetworkType());

        setActive(ConnectivityManager.TYPE_ETHERNET, 0, NetworkInfo.State.CONNECTED);
        assertEquals(GenericNetworkType.LAN, source.getNetworkStatus().getGenericNetworkType());

        // No active network: the type falls to NONE and the SSID is the empty string, matching the
        // non-null field.
        setActive(0, 0, null);
        NetworkStatus status = source.getNetworkStatus();
        assertEquals(GenericNetworkType.NONE, status.getGenericNetworkType());
        assertEquals("", status.getSsid());
    }

    @Test
    public void detailedTypeIsWifiRadioTypeOrNoConnection() {
        setActive(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        assertEquals(NetworkType.WiFi, source.getDetailedNetworkType());

        setActive(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        assertEquals(NetworkType.LTE, source.getDetailedNetworkType());

        setActive(ConnectivityManager.TYPE_ETHERNET, 0, NetworkInfo.State.CONNECTED);
        // Ethernet has no radio type, so the detailed type is UNKNOWN rather than NO_CONNECTION.
        assertEquals(NetworkType.UNKNOWN, source.getDetailedNetworkType());

        setActive(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTING);
        // Only a connected Wi-Fi network yields WiFi; one still connecting counts as no
        // connection.
        assertEquals(NetworkType.NO_CONNECTION, source.getDetailedNetworkType());
    }

    @Test
    public void wifiSignalLevelComesFromRssiOnlyOnWifi() {
        connectWifi(WifiConfiguration.KeyMgmt.NONE);
        assertEquals(4, source.getWifiSignalLevel());

        setActive(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        // The Wi-Fi connection info is still set, yet a mobile active network must give level 0.
        assertEquals(0, source.getWifiSignalLevel());
    }

    @Test
    public void rawTypeIsActiveTypeNoneOrTheIntentsNetworkInfo() {
        setActive(ConnectivityManager.TYPE_ETHERNET, 0, NetworkInfo.State.CONNECTED);
        assertEquals(ConnectivityManager.TYPE_ETHERNET, source.getNetworkTypeRaw(null));

        setActive(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED);
        // A disconnected active network yields NONE's code, -1, instead of its own type.
        assertEquals(GenericNetworkType.NONE.code(), source.getNetworkTypeRaw(null));

        // With no active network, the type can only come from the intent's EXTRA_NETWORK_INFO; the
        // following null call shows nothing is kept from that intent.
        setActive(0, 0, null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                networkInfo(ConnectivityManager.TYPE_MOBILE, 0, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_MOBILE, source.getNetworkTypeRaw(intent));
        assertEquals(GenericNetworkType.NONE.code(), source.getNetworkTypeRaw(null));
    }

    @Test
    public void vpnIsReadFromExtrasOrActiveNetworkTypeName() {
        // No active network is set yet, so only the intent's EXTRA_NETWORK_TYPE can decide.
        assertTrue(source.isVpn(new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_VPN)));
        assertFalse(source.isVpn(new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)));

        setActive(ConnectivityManager.TYPE_VPN, 0, NetworkInfo.State.CONNECTED);
        // An intent lacking that extra, or a null one, falls back to the active network.
        assertTrue(source.isVpn(new Intent()));
        setActive(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        assertFalse(source.isVpn(null));
    }

    @Test
    public void networkWithIpV4AddressIsNotIpV6Only() {
        // No network is set up; the test name takes the default Robolectric network to carry an
        // IPv4 address.
        assertFalse(source.isNetworkIpV6Only());
    }

    private void broadcastConnectivityChange() {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so idling it makes the receiver run before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void observerHandsStatusOnEachConnectivityChangeUntilStopped() {
        List<NetworkStatus> heard = new ArrayList<>();
        NetworkTypeObserver observer = source.observe();
        observer.start(heard::add);

        setActive(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        broadcastConnectivityChange();
        setActive(0, 0, null);
        broadcastConnectivityChange();
        // The broadcast after stop must go unheard, which is why exactly two statuses are
        // expected.
        observer.stop();
        broadcastConnectivityChange();

        assertEquals(2, heard.size());
        assertEquals(GenericNetworkType.WIFI, heard.get(0).getGenericNetworkType());
        assertEquals(GenericNetworkType.NONE, heard.get(1).getGenericNetworkType());
        // Stop must have unregistered the only receiver the observer created.
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
    }
}
