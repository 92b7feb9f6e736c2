package kz.melnozo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** Каналы уведомлений. Можно звать при каждом срабатывании: канал создаётся повторно без вреда. */
public class NotificationsHelper {
    /** Канал "alarm" с высокой важностью — иначе полноэкранный будильник не поднимется. */
    public static void ensure(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel("alarm", "Будильник смены",
                NotificationManager.IMPORTANCE_HIGH));
    }
}
