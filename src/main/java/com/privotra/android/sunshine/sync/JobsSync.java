package com.privotra.android.sunshine.sync;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

/**
 * Runs the immediate syncs that SyncUtils asks for, one action each: the current weather, the
 * forecast, and the place's photo references.
 */
public class JobsSync extends JobIntentService {

    /* The periodic job of SyncUtils has id 0 */
    private static final int JOB_ID = 1;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, JobsSync.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        if ("action_sync_now".equals(action)) {
            SyncTask.syncWeather_for_now(this);
        } else if ("action_sync_forecast".equals(action)) {
            SyncTask.syncWeather(this);
        } else if ("action_photos_gmaps".equals(action)) {
            SyncTask.syncPhotosGmapsReferences(this, intent.getStringExtra(SyncUtils.PLACE_ID_KEY));
        }
    }
}
