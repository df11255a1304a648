/*
 * Checks CoachReminderReceiver with the shadow AlarmManager and NotificationManager. An intent
 * with an unrelated action posts nothing and arms nothing, while the alarm armed by
 * PlannerScheduler.scheduleNext, once fired, posts one reminder with StudyPlanEngine's message for
 * today that opens MainActivity, and arms exactly one next alarm at
 * PlannerScheduler.nextTriggerAt.
 */
package com.jaltavik.english11000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CoachReminderReceiverTest {
    @Test
    public void firedAlarmPostsReminderAndArmsTheNext() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        // All seven days are enabled so the schedule has a day to arm whatever day the test runs
        // on.
        for (int day = 0; day < 7; day++) PlannerScheduler.setEnabled(app, day, true);

        new CoachReminderReceiver().onReceive(app, new Intent("com.example.OTHER"));
        assertTrue(shadowOf(notes).getAllNotifications().isEmpty());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        PlannerScheduler.scheduleNext(app);
        ScheduledAlarm armed = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(armed);
        // Firing removes the alarm from the shadow's list, so any alarm seen after this point was
        // armed by the receiver.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Idling the main looper runs whatever the receiver posted there before the notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(notes).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(new StudyPlanEngine(app).todayMessage(), posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        List<ScheduledAlarm> next = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, next.size());
        assertEquals(PlannerScheduler.nextTriggerAt(app), next.get(0).triggerAtTime);
    }
}
