// Stand-in for the MSA OAID SDK (no registry serves it). InitCert is the SDK's licence
// (certificate) check: this stand-in always refuses it, and InitSdk answers that the certificate
// is not initialised.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    /** The SDK's code for "certificate not initialised or not valid". */
    public static final int INIT_ERROR_CERT_ERROR = 1008616;

    private static long globalTimeout;

    public static boolean InitCert(Context context, String certificate) {
        return false;
    }

    public static void setGlobalTimeout(long timeoutMs) {
        globalTimeout = timeoutMs;
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        return INIT_ERROR_CERT_ERROR;
    }
}
