package unified.vpn.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

/**
 * Turns connectivity broadcasts into callbacks; each call to observe registers a separate
 * receiver.
 */
public class ConnectionObserverFactory {

    /**
     * Registers on the context a receiver of CONNECTIVITY_ACTION broadcasts that hands each one to
     * onChange; the caller unregisters the returned receiver to stop.
     */
    @NonNull
    public BroadcastReceiver observe(@NonNull Context context, @NonNull Consumer<Intent> onChange) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Hands over the raw intent; listeners may ignore it and read current state
                // instead.
                onChange.accept(intent);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }
}
