/*
 * Receives alarm and system broadcasts and routes each one to a handler by its action. Guidance
 * and transfer actions pass their key from an extra. Boot, package-replaced, time and timezone
 * changes cancel both reminder kinds and reschedule from the stored journeys.
 */
package tw.elvilix.airport.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class JourneyAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Any exception is swallowed so that a failing handler never crashes the receiver.
        try {
            if (TransportGuidanceNotices.ACTION.equals(intent.getAction())) {
                TransportGuidanceNotices.weak(context, intent.getStringExtra("guidanceKey"));
            } else if (TransportTransferReminder.ACTION.equals(intent.getAction())) {
                TransportTransferReminder.fire(context, intent.getStringExtra("transferKey"));
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                    Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) ||
                    Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                    Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                // Alarms are rebuilt after boot, app updates and clock changes.
                TransportTransferReminder.cancel(context);
                TransportGuidanceNotices.cancel(context);
                FlightJourneyStore.schedule(context, FlightJourneyStore.load(context));
            } else {
                // Fallback for every other action, including a null one, read as a journey
                // reminder with scope and key extras.
                FlightJourneyStore.remind(context, intent.getStringExtra("scope"), intent.getStringExtra("key"));
            }
        } catch (Exception ignored) {}
    }
}
