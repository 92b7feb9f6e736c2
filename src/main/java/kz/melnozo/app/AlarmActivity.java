/*
 * Runs the ringing screen that AlarmReceiver opens. onCreate starts looping sound and vibration,
 * and stopRing ends them from either button handler and again from onDestroy. onShift sends the
 * shift-start POST on a background thread using the application context, so the request can
 * outlive the finished activity. snooze re-arms the same broadcast that AlarmScheduler uses,
 * through piFor. Once this screen is up, the notification posted under
 * AlarmReceiver.ALARM_NOTIF_ID is removed.
 */
package kz.melnozo.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Полноэкранный будильник «пора на смену». Поднимается поверх блокировки,
 * играет системный звук будильника (looping) + вибрация до реакции смены:
 *  • «Я на смене» → POST /motivation/shift/start, стоп
 *  • «Отложить 5 мин» → перепланировать через 5 минут и закрыть
 *  • кнопка «назад» заблокирована — нельзя просто закрыть без действия
 */
public class AlarmActivity extends Activity {
    /**
     * Set by startRing and null if no ringtone was obtained; stopRing checks it before stopping.
     */
    Ringtone ring;
    Vibrator vib;

    /**
     * Window flags are applied before the content is set, and ringing starts only after the UI
     * exists.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Поверх блокировки + пробуждение экрана.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display from timing out while the alarm rings, for as long as this window is
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Same dark red as the root layout, so no other colour shows before or around the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF7F1D1D));
        try { // будильник открыл экран — снимаем уведомление, чтоб не дублировалось
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(AlarmReceiver.ALARM_NOTIF_ID);
        } catch (Exception ignored) {}
        // The root from buildUi fills the whole window.
        setContentView(buildUi(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startRing();
    }

    View buildUi() {
        // Sizes are written in dp and multiplied by density, for example density 2.0 gives p = 48
        // px padding.
        float d = getResources().getDisplayMetrics().density;
        int p = (int)(24*d);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF7F1D1D);
        root.setPadding(p, p, p, p);

        TextView icon = new TextView(this);
        icon.setText("⏰"); icon.setTextSize(72); icon.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        title.setText("Пора на смену");
        title.setTextColor(Color.WHITE); title.setTextSize(26);
        title.setGravity(Gravity.CENTER); title.setPadding(0, p/2, 0, 0);

        TextView sub = new TextView(this);
        sub.setText("Будильник не замолчит, пока ты не выйдешь на смену.");
        sub.setTextColor(0xFFFFE0E0); sub.setTextSize(15);
        sub.setGravity(Gravity.CENTER); sub.setPadding(0, p/2, 0, p);

        Button onShift = new Button(this);
        onShift.setText("🚗  Я на смене");
        onShift.setAllCaps(false); onShift.setTextSize(18);
        onShift.setTextColor(0xFF7F1D1D); onShift.setBackground(pill(Color.WHITE));
        onShift.setOnClickListener(v -> onShift());

        Button snooze = new Button(this);
        snooze.setText("Отложить 5 мин");
        snooze.setAllCaps(false); snooze.setTextSize(16);
        snooze.setTextColor(Color.WHITE); snooze.setBackground(outline(Color.WHITE));
        snooze.setOnClickListener(v -> snooze());

        // The two buttons need separate params because their heights (56dp vs 52dp) and top
        // margins differ.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(56*d));
        lp.topMargin = p;
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(52*d));
        lp2.topMargin = (int)(12*d);

        root.addView(icon); root.addView(title); root.addView(sub);
        root.addView(onShift, lp); root.addView(snooze, lp2);
        return root;
    }

    /**
     * Filled shape with a 28dp corner radius; on the 56dp-high button that is half the height,
     * giving fully rounded ends.
     */
    GradientDrawable pill(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color); g.setCornerRadius(28*getResources().getDisplayMetrics().density);
        return g;
    }
    /**
     * Transparent fill with a 2dp stroke in the given colour and the same corner radius as pill.
     */
    GradientDrawable outline(int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.TRANSPARENT);
        g.setStroke((int)(2*getResources().getDisplayMetrics().density), stroke);
        g.setCornerRadius(28*getResources().getDisplayMetrics().density);
        return g;
    }

    void startRing() {
        // Only the ringtone is inside the try, so a failure there still leaves vibration started
        // below.
        try {
            ring = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            // setLooping exists only from API 28; below that, only the vibration is made to repeat
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ring.setLooping(true);
            if (ring != null) ring.play();
        } catch (Exception ignored) {}
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Wait 0, buzz 600, pause 400, buzz 600, pause 400; repeat index 1 loops from the first
        // 600ms buzz, so vibration runs until cancel().
        long[] pattern = {0, 600, 400, 600, 400};
        if (vib != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vib.vibrate(VibrationEffect.createWaveform(pattern, 1));
            else vib.vibrate(pattern, 1);
        }
    }

    /**
     * On a button path this runs twice, once in the handler and again from onDestroy after
     * finish(); both calls check for null.
     */
    void stopRing() {
        try { if (ring != null) ring.stop(); } catch (Exception ignored) {}
        if (vib != null) vib.cancel();
    }

    /** «Я на смене» → на сервер, ВСЕГДА закрываемся (стоп сигнала). */
    void onShift() {
        // The signal stops at once, without waiting for the network call.
        stopRing();
        // The activity finishes right away, so the thread holds only the application context; the
        // result of post is ignored and nothing is retried.
        final Context app = getApplicationContext();
        new Thread(() -> Backend.post(app, "/motivation/shift/start", "{}")).start();
        finish();
    }

    void snooze() {
        stopRing();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 5 * 60_000 = 300000 ms after now.
        long t = System.currentTimeMillis() + 5*60_000L;
        // This uses the same PendingIntent as the scheduler, so it replaces the next scheduled
        // alarm. When the snooze fires, the receiver calls scheduleNext again.
        // Without the exact-alarm permission the exact call throws; an inexact alarm needs none.
        if (am != null) try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, AlarmScheduler.piFor(this)); }
        catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, AlarmScheduler.piFor(this)); }
        finish();
    }

    /**
     * Also covers the activity being destroyed without a button press.
     */
    @Override protected void onDestroy() { super.onDestroy(); stopRing(); }

    // Не даём закрыть кнопкой «назад» — надо явно ответить на смену/отложить.
    @Override public void onBackPressed() { /* noop */ }
}
