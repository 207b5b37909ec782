package com.fenvitra.sdk.djbasesdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Singleton that tracks whether the default network is on Wi-Fi. initSdk seeds the flag once, and
 * the callback below keeps it current after that.
 */
public class DjNet implements IDjSdkBase  {
    private static DjNet msInstance = null;
    private Activity mMainActivity = null;
    private Boolean mIsWifi = false;

    private DjNet() {}

    public static DjNet getInstance() {
        if(msInstance == null) {
            msInstance = new DjNet();
        }
        return msInstance;
    }

    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback callback) {
        mMainActivity = mainActivity;
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback follows the default network only, so a switch of the default network
        // (e.g. Wi-Fi lost, mobile data takes over) reports the new network's capabilities.
        connectivityManager.registerDefaultNetworkCallback(
                networkCallback
        );
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // When there is no active network, the capabilities come back null and the flag is set to
        // false.
        mIsWifi = null != networkCapabilities && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        Log.d("Network", "当前是否为WiFi: " + mIsWifi);
        callback.onSuccess();

    }

    public boolean isWifi() {
        return mIsWifi;
    }

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            Log.d("Network", "网络已连接");
        }

        @Override
        public void onLost(@NonNull Network network) {
            // No default network is left.
            mIsWifi = false;
            Log.d("Network", "网络已断开");
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // The default network's transport decides the flag.
            mIsWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            Log.d("Network", "网络类型已变更，当前是否为WiFi: " + mIsWifi);
        }
    };
}
