package com.jaltavik.english11000;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires on the study-plan alarm that PlannerScheduler arms: posts today's reminder, which opens
 * the app when tapped, and arms the next alarm, since only one is ever pending.
 */
public final class CoachReminderReceiver extends BroadcastReceiver {
    static final String ACTION = "com.jaltavik.english11000.COACH_REMINDER";
    private static final String CHANNEL_ID = "study_plan_reminder";
    private static final int NOTIFICATION_ID = 71001;
    private static final int CONTENT_REQUEST_CODE = 71002;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        try {
            notifyReminder(app);
        } catch (RuntimeException ignored) {
            // A reminder that cannot be shown must not stop the next one from being armed.
        }
        PlannerScheduler.scheduleNext(app);
    }

    private static void notifyReminder(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "یادآوری برنامه تمرین", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("یادآوری روزهایی که در برنامه هفتگی برای تمرین انتخاب کرده\u200cای.");
            manager.createNotificationChannel(channel);
        }
        String text = new StudyPlanEngine(context).todayMessage();
        // Like the launcher: brings the existing task forward, or starts the app.
        Intent open = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(context, CONTENT_REQUEST_CODE, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle("وقت تمرین انگلیسی است")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
