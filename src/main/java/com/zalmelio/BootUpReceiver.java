/*
 * On receiving any broadcast, onReceive only prints a three-line banner to standard error and
 * reads neither the intent nor the context.
 */
package com.zalmelio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        System.err.println("**********************************************");
        System.err.println("* BootUpReceiver !\t\t\t\t\t\t\t *");
        System.err.println("**********************************************");
    }
}
