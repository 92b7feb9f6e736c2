package kz.melnozo.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Срабатывает когда пришло время будильника. Держим wake-lock, поднимаем
 * полноэкранное уведомление (пробивает блокировку) + сразу стартуем
 * AlarmActivity, и планируем следующий будильник (чтобы цепочка на все
 * выбранные дни недели жила сама, без участия сервера).
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * This id is shared with AlarmActivity, which cancels this notification, and it is also the
     * request code of the activity PendingIntent.
     */
    static final int ALARM_NOTIF_ID = 7002;

    @Override public void onReceive(Context ctx, Intent intent) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm != null
                ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "melnozo:alarm") : null;
        // The 60s timeout frees the lock even if onReceive throws before the release at the end.
        if (wl != null) wl.acquire(60_000);

        NotificationsHelper.ensure(ctx);
        Intent full = new Intent(ctx, AlarmActivity.class);
        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP reuses an
        // open alarm screen instead of stacking copies.
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent fpi = PendingIntent.getActivity(ctx, ALARM_NOTIF_ID, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Channel "alarm" is passed by id, and ensure() is called just above, before this
        // notification is posted.
        Notification n = new NotificationCompat.Builder(ctx, "alarm")
                .setContentTitle("🚗 Пора на смену")
                .setContentText("Будильник MELNOZO — вставай на смену")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true).setAutoCancel(true)
                .setFullScreenIntent(fpi, true)
                .setContentIntent(fpi)
                .build();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ALARM_NOTIF_ID, n);

        // Прямой старт — поднимает экран будильника (для устройств, разрешающих).
        try { ctx.startActivity(full); } catch (Exception ignored) {}

        // Планируем следующий будильник по выбранным дням.
        AlarmScheduler.scheduleNext(ctx);

        // Release happens only after scheduleNext, so the chain is re-armed while the device is
        // held awake.
        if (wl != null) { try { wl.release(); } catch (Exception ignored) {} }
    }
}
