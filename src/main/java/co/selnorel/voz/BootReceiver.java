/*
 * Hands every received broadcast to ReminderScheduler.restoreAll without looking at the intent or
 * its action.
 */
package co.selnorel.voz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderScheduler.restoreAll(context);
    }
}
