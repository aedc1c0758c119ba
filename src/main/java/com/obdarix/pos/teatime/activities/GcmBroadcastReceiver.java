package com.obdarix.pos.teatime.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push intent and hands it to GcmIntentService as job work (a JobIntentService takes
 * its work that way); the service's completeWakefulIntent then finds no wake lock to release.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    static final int JOB_ID = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        JobIntentService.enqueueWork(context, comp, JOB_ID, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
