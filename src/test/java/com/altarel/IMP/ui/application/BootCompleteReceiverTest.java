package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altarel.IMP.curation.BackgroundCurationAlarmReceiver;
import com.altarel.IMP.pushNotifications.VerizonPromotionExpirationNotification;
import com.altarel.autouploader.AutoUploadSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3 as it runs on Android 8 and later: a reboot reaches the receiver, which starts no background service and sets the lost alarms again. */
@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {

    @Test
    public void rebootStartsNoBackgroundServiceAndRearmsTheNightlyCuration() {
        Application app = RuntimeEnvironment.getApplication();
        AutoUploadSettings.setEnabled(true);
        VerizonPromotionExpirationNotification.scheduleExpirationAlarms(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(app).hasReceiverForIntent(boot));

        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();

        // from Android 8 a receiver may not start a background service, so neither service starts here
        assertNull(shadowOf(app).getNextStartedService());
        // the alarms a reboot lost: the nightly curation is armed again; the promotion stays
        // scheduled, but its reminder dates are all past, so none of them is set again
        assertTrue(VerizonPromotionExpirationNotification.isScheduled());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(BackgroundCurationAlarmReceiver.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
