/*
 * Receives the push SDK's service callbacks. Only two of them act: a pass-through message has its
 * payload logged as text, and a reported client id is stored in the DjGeTui singleton so
 * getClientId can return it; the other callbacks are left empty.
 */
package com.fenvitra.bcm.GeTui;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class DjGeTuiIntentService extends GTIntentService {

    public DjGeTuiIntentService() {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // 透传消息的处理
        byte[] payload = msg.getPayload();
        // Decoded with the platform default charset, which is UTF-8 on Android.
        String data = new String(payload);
        Log.d("intentSer", "receiver payload = " + data);

        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("intentSer", "onReceiveClientId -> " + "clientid = " + clientid);

        // Replaces any earlier id, so getClientId always returns the latest one reported.
        DjGeTui.getInstance().setClientId(clientid);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }


    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

    }


    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {

    }


    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

    }
}
