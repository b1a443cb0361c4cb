/*
 * Reports whether the device has a usable internet connection and forwards connectivity changes to
 * a Listener. isOnline asks ConnectivityManager on each call, while register installs a
 * NetworkCallback, from Android N on only, that turns system events into listener calls.
 * unregister removes it so that register can be called again.
 */
package org.galsatia.yuzu_emu.bootstrap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";

    public interface Listener {
        void onNetworkAvailable();

        void onNetworkLost();
    }

    private final ConnectivityManager connectivityManager;
    private final Listener listener;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Prevents registering a second callback and unregistering one that was never added.
     */
    private boolean registered;

    public NetworkMonitor(@NonNull Context context, @NonNull Listener listener) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    /**
     * From Android M on it judges the active network by its capabilities, and earlier releases use
     * the older NetworkInfo connected state. No ConnectivityManager means offline.
     */
    public boolean isOnline() {
        if (connectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            return hasUsableInternet(caps);
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A validated internet network counts as usable. An unvalidated one also counts when it runs
     * over cellular, Wi-Fi or Ethernet, so a network still being validated already reads as
     * online.
     */
    private static boolean hasUsableInternet(@Nullable NetworkCapabilities caps) {
        if (caps == null) {
            return false;
        }
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false;
        }
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return true;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    public void register() {
        if (registered || connectivityManager == null) {
            return;
        }
        // Below Android N no callback is installed and the listener is never called; callers then
        // depend on polling isOnline.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        // Callbacks arrive for each network that matches the request, so onLost can be reported
        // for one network while another is still up.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.i(TAG, "onAvailable");
                listener.onNetworkAvailable();
            }

            @Override
            public void onLost(@NonNull Network network) {
                Log.i(TAG, "onLost");
                listener.onNetworkLost();
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network,
                                              @NonNull NetworkCapabilities caps) {
                // Only a change to usable capabilities is reported, and losing capabilities does
                // not call onNetworkLost.
                if (hasUsableInternet(caps)) {
                    Log.i(TAG, "onCapabilitiesChanged: internet usable");
                    listener.onNetworkAvailable();
                }
            }
        };

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.registerNetworkCallback(request, networkCallback);
        registered = true;
    }

    public void unregister() {
        if (!registered || connectivityManager == null || networkCallback == null) {
            return;
        }
        // register installs the callback only from Android N on, so this check always passes when
        // it is reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        registered = false;
        networkCallback = null;
    }
}
