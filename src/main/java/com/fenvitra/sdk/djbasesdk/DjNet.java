package com.fenvitra.sdk.djbasesdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Singleton that tracks whether a network with internet capability is on Wi-Fi. initSdk seeds the
 * flag once, and the callback below keeps it current after that.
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
        // The request matches every network with internet capability, not only the default one.
        // Each capability update from any of them overwrites mIsWifi.
        connectivityManager.registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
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

            Log.d("Network", "网络已断开");
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // The network that reported last decides the flag. onLost leaves it unchanged.
            mIsWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            Log.d("Network", "网络类型已变更，当前是否为WiFi: " + mIsWifi);
        }
    };
}
