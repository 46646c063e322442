/*
 * Posts reminder notifications about an expiring promotion from alarms set by
 * scheduleExpirationAlarms. Each alarm carries a TYPE from 1 to 4 and uses that type as its
 * PendingIntent request code. onReceive drops the broadcast unless the did_handle_first_edit_rtpp
 * setting is true, PremiumOffers.canShow holds, AppConfig.locations(type) is false and, for types
 * 1 to 3, a per-type cutoff has not passed. It then fills the type's string with the subscription
 * offer token, calls AppConfig.options(type) and posts the notification.
 */
package com.altarel.IMP.pushNotifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.premium.PremiumOffers;
import com.altarel.RealPlayerCloud.R;

import java.util.Calendar;

/**
 * Notification to remind users of the upcoming expiration of the
 * promotion.
 */
public class VerizonPromotionExpirationNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without TYPE are ignored; a TYPE outside 1 to 4 is dropped later by the final
        // else.
        if (intent == null || !intent.hasExtra("TYPE")) {
            return;
        }

        int type = intent.getIntExtra("TYPE", 0);
        // A missing setting counts as false, so nothing is shown until it has been set true.
        if (!AppSettings.getBoolean("did_handle_first_edit_rtpp", false)) {
            return;
        }

        if (!PremiumOffers.canShow()) {
            return;
        }

        if (AppConfig.locations(type)) {
            return;
        }

        // The offer token fills the format argument of whichever message string is chosen below.
        String priceString = new VerizonPartnerBilling().getSubscriptionOffer().getToken();

        final Calendar now = Calendar.getInstance();
        // Every branch either assigns the final message or returns, so it is always assigned
        // before use.
        final String NOTIFICATION_MESSAGE;
        if (type == 1) {
            Calendar deadline = Calendar.getInstance();
            deadline.set(2015, Calendar.DECEMBER, 29, 0, 0, 0);
            // Each cutoff for types 1 to 3 lies after that type's alarm time, so this check drops
            // only an alarm delivered after its cutoff; type 4 has no cutoff.
            if (now.after(deadline)) {
                return;
            }
            NOTIFICATION_MESSAGE =
                    context.getResources().getString(R.string.verizon_promotion_expiration_notification_1, priceString);
        } else if (type == 2) {
            Calendar deadline = Calendar.getInstance();
            deadline.set(2015, Calendar.DECEMBER, 31, 0, 0, 0);
            if (now.after(deadline)) {
                return;
            }
            NOTIFICATION_MESSAGE =
                    context.getResources().getString(R.string.verizon_promotion_expiration_notification_2, priceString);
        } else if (type == 3) {
            Calendar deadline = Calendar.getInstance();
            deadline.set(2016, Calendar.JANUARY, 2, 0, 0, 0);
            if (now.after(deadline)) {
                return;
            }
            NOTIFICATION_MESSAGE =
                    context.getResources().getString(R.string.verizon_promotion_expiration_notification_3, priceString);
        } else if (type == 4) {
            NOTIFICATION_MESSAGE =
                    context.getResources().getString(R.string.verizon_promotion_expiration_notification_4, priceString);
        } else {
            return;
        }

        // Reached only when a notification is about to be shown.
        AppConfig.options(type);
        showExpirationNotification(context, NOTIFICATION_MESSAGE);
    }

    public static boolean isScheduled() {
        // The flag is set as soon as scheduling runs, even when every alarm time has already
        // passed and no alarm is set.
        return AppSettings.getBoolean("VerizonPromotionExpirationNotification.scheduled", false);
    }

    public static void scheduleExpirationAlarms(Context context) {
        AppSettings.putBoolean("VerizonPromotionExpirationNotification.scheduled", true);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar now = Calendar.getInstance();

        // No alarm is set if the current date is after the given date
        Calendar date1 = Calendar.getInstance();
        date1.set(2016, Calendar.JANUARY, 2, 12, 30, 0);
        // Called between the type 2 and type 3 alarm times, only types 3 and 4 get alarms.
        if (now.before(date1)) {
            Intent intent1 = new Intent(context, VerizonPromotionExpirationNotification.class);
            intent1.putExtra("TYPE", 4);
            // Request code equals TYPE, so the four PendingIntents stay distinct; scheduling again
            // updates the extras, and AlarmManager.set replaces the earlier alarm for that
            // PendingIntent.
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 4, intent1,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC uses wall-clock time and does not wake the device; a due alarm is delivered when
            // the device next wakes.
            alarmManager.set(AlarmManager.RTC, date1.getTimeInMillis(), pendingIntent1);
        }

        Calendar date2 = Calendar.getInstance();
        date2.set(2015, Calendar.DECEMBER, 31, 12, 30, 0);
        if (now.before(date2)) {
            Intent intent2 = new Intent(context, VerizonPromotionExpirationNotification.class);
            intent2.putExtra("TYPE", 3);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 3, intent2,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC, date2.getTimeInMillis(), pendingIntent2);
        }

        Calendar date3 = Calendar.getInstance();
        date3.set(2015, Calendar.DECEMBER, 29, 12, 30, 0);
        if (now.before(date3)) {
            Intent intent3 = new Intent(context, VerizonPromotionExpirationNotification.class);
            intent3.putExtra("TYPE", 2);
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 2, intent3,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC, date3.getTimeInMillis(), pendingIntent3);
        }

        Calendar date4 = Calendar.getInstance();
        date4.set(2015, Calendar.DECEMBER, 26, 12, 30, 0);
        if (now.before(date4)) {
            Intent intent4 = new Intent(context, VerizonPromotionExpirationNotification.class);
            intent4.putExtra("TYPE", 1);
            PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 1, intent4,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC, date4.getTimeInMillis(), pendingIntent4);
        }
    }

    private void showExpirationNotification(Context context, String notificationMessage) {
        Resources resources = App.getInstance().getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(notificationMessage)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage));

        Intent intent = new Intent();
        String packageName = App.getInstance().getPackageName();
        // Explicit intent to the class named <package>.Home, flagged with the
        // verizonPromotionExpiration extra.
        intent.setClassName(packageName, packageName + ".Home");
        intent.putExtra("verizonPromotionExpiration", true);
        // Request code 0 is shared by every type, so FLAG_UPDATE_CURRENT reuses one PendingIntent
        // for all reminders.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 300400 means each reminder replaces the previous one still on screen.
        notificationManager.notify(300400, builder.build());
    }

}
