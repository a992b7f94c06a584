/*
 * Hands out the Wi-Fi and connectivity system services for the held context, cast to their manager
 * types; both are nullable because getSystemService can return null.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ManagerProvider {

    @NonNull
    private final Context context;

    public ManagerProvider(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    public WifiManager getWifiManager() {
        // Looked up through the application context, while the connectivity service below uses the
        // held context as given.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Nullable
    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
