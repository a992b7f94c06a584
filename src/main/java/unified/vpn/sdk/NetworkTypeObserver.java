/*
 * Lets one listener follow network changes. Start registers a connectivity receiver through the
 * factory, and on each broadcast it asks the source for a fresh status and passes it on. Stop
 * unregisters that receiver. Both methods are synchronized on the observer, so at most one
 * receiver is held at a time.
 */
package unified.vpn.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.function.Consumer;

public class NetworkTypeObserver {

    @NonNull
    private final Context context;
    @NonNull
    private final NetworkTypeSource source;
    @NonNull
    private final ConnectionObserverFactory connectionObserverFactory;
    @Nullable
    private BroadcastReceiver receiver;

    public NetworkTypeObserver(@NonNull Context context, @NonNull NetworkTypeSource source, @NonNull ConnectionObserverFactory connectionObserverFactory) {
        this.context = context;
        this.source = source;
        this.connectionObserverFactory = connectionObserverFactory;
    }

    /** On each connectivity change the listener gets the source's network status as it is then. */
    public synchronized void start(@NonNull Consumer<NetworkStatus> listener) {
        // Dropping any earlier receiver first means a second start replaces the listener instead
        // of leaving the old receiver registered.
        stop();
        receiver = connectionObserverFactory.observe(context, intent -> listener.accept(source.getNetworkStatus()));
    }

    public synchronized void stop() {
        // The null check lets stop run repeatedly or before start; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
