// Stand-in for the GeTui push SDK's PushManager (no registry serves the SDK): no push server is
// reached. initialize makes a client id and hands it to the GTIntentService subclass that the app
// declares in its manifest, as the push service does once connected.
package com.igexin.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final String TAG = "PushManager";
    private static final PushManager INSTANCE = new PushManager();

    private Context appContext;
    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context) {
        appContext = context.getApplicationContext();
    }

    public void initialize(Context context) {
        appContext = context.getApplicationContext();
        // The client id is a random 32-hex-digit string made here and held only in this object, so
        // each new process gets a different one; in GeTui the push service assigns it.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        final String id = clientId;
        new Handler(Looper.getMainLooper()).post(() -> {
            GTIntentService service = declaredIntentService(appContext);
            if (service != null) {
                service.onReceiveClientId(appContext, id);
            }
        });
    }

    public boolean areNotificationsEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.areNotificationsEnabled();
    }

    private static GTIntentService declaredIntentService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services == null) return null;
            for (ServiceInfo info : services) {
                Class<?> cls = Class.forName(info.name);
                if (GTIntentService.class.isAssignableFrom(cls)) {
                    return (GTIntentService) cls.getDeclaredConstructor().newInstance();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "no GTIntentService declared", e);
        }
        return null;
    }
}
