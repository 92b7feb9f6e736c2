package kz.melnozo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Планирует ближайший «будильник смены» через AlarmManager (setAlarmClock —
 * просыпает телефон и виден в системных часах; запасной путь — RTC_WAKEUP).
 * Расписание хранится в Store (alarmEnabled/alarmHour/alarmMin/alarmDays).
 * После срабатывания AlarmReceiver дёргает scheduleNext() — так цепочка
 * живёт по всем выбранным дням.
 */
public class AlarmScheduler {
    /**
     * One fixed request code means one shared PendingIntent, so each schedule replaces the
     * previous alarm and cancel() removes it.
     */
    static final int REQ = 7001;

    /** Поставить следующий ближайший будильник по расписанию. */
    public static void scheduleNext(Context ctx) {
        if (!Store.getBool(ctx, "alarmEnabled", false)) return;
        int hour = Store.getInt(ctx, "alarmHour", 8);
        int min = Store.getInt(ctx, "alarmMin", 30);
        // Days use ISO numbering, 1 for Monday through 7 for Sunday. Entries that do not parse are
        // skipped, and an empty set means any day.
        String days = Store.get(ctx, "alarmDays", "1,2,3,4,5,6");
        Set<Integer> set = new HashSet<>();
        for (String s : days.split(",")) {
            try { set.add(Integer.parseInt(s.trim())); } catch (Exception ignored) {}
        }

        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, min);
        // Если время уже прошло сегодня — ищем следующий подходящий день.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        // Seven steps cover every weekday. If no set entry is 1 to 7, the loop ends about a week
        // ahead without a match, and the alarm is set there anyway.
        for (int i = 0; i < 8; i++) {
            int dow = isoDow(c.get(Calendar.DAY_OF_WEEK)); // 1=Пн..7=Вс
            if (set.isEmpty() || set.contains(dow)) break;
            c.add(Calendar.DAY_OF_YEAR, 1);
        }

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = piFor(ctx);
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(c.getTimeInMillis(), pi), pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        }
    }

    static PendingIntent piFor(Context ctx) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        return PendingIntent.getBroadcast(ctx, REQ, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Отменить ближайший будильник. */
    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(piFor(ctx));
    }

    /**
     * Calendar counts Sunday=1 through Saturday=7; for example, Sunday becomes 7 and Monday (2)
     * becomes 1.
     */
    static int isoDow(int calendarDow) { int d = calendarDow - 1; return d == 0 ? 7 : d; }
}
