package hu.welroro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Receives the update alarm's broadcast and hands the work it carries to its JobIntentService.
 */
public class BackgroundUpdaterServiceReceiver extends BroadcastReceiver {

    /**
     * The broadcast the alarm sends: the work intent for the service and the job id to run it
     * under.
     */
    public static Intent getIntent(Context context, Intent work, int jobId) {
        return new Intent(context, BackgroundUpdaterServiceReceiver.class)
                .putExtra("work", work)
                .putExtra("jobId", jobId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent work = intent.getParcelableExtra("work");
        JobIntentService.enqueueWork(context, work.getComponent(), intent.getIntExtra("jobId", 0), work);
    }
}
