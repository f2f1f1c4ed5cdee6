package org.lanrifen.falldetectionandroidcompanion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

/**
 * The call and the text of an alert.
 */
class Telephone
{
    /**
     * Started from the service, so the call's activity needs a task of its own.
     */
    static void callTelNumber(Context context, String telNum)
    {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telNum));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(call);
    }

    /**
     * Until a contact is set there is no one to text, and nothing is sent.
     */
    static void sendSMSMessage(String telNum, String message)
    {
        if(telNum == null || telNum.isEmpty())
            return;

        SmsManager.getDefault().sendTextMessage(telNum, null, message, null, null);
    }
}
