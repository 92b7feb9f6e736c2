/*
 * Robolectric tests drive the alarm chain end to end. Each test saves a schedule into the "store"
 * preferences, arms it through AlarmScheduler, fires it through the shadow AlarmManager so the
 * receiver runs, and opens AlarmActivity with the intent the receiver started. The helpers share
 * the per-test application and its shadow AlarmManager. Screen tests call openScreen first,
 * because press and the later assertions expect a ringing AlarmActivity. The order of buttons in
 * the screen's layout is part of what is tested: index 3 reports the shift and index 4 snoozes.
 */
package kz.melnozo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Saves the schedule as the rest of the app does: the keys of Store's SharedPreferences. */
    void save(boolean enabled, int hour, int min, String days) {
        app.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putBoolean("alarmEnabled", enabled)
                .putInt("alarmHour", hour).putInt("alarmMin", min).putString("alarmDays", days).apply();
    }

    /** Saves an every-day schedule and arms it. */
    void arm() {
        save(true, 6, 15, "1,2,3,4,5,6,7");
        AlarmScheduler.scheduleNext(app);
    }

    /**
     * Gives today plus the given days at hour:min, with seconds and milliseconds zeroed to match
     * the whole-minute trigger times the scheduler is expected to set.
     */
    static Calendar daysAhead(int days, int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Maps Calendar's Sunday-first 1..7 to ISO Monday=1..Sunday=7: Monday is 2, so (2+5)%7+1 = 1;
     * Sunday is 1, so (1+5)%7+1 = 7.
     */
    static int isoDay(Calendar c) { return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; }

    @Test public void armsTheNextChosenWeekdayAtTheSavedTime() {
        Calendar want = daysAhead(2, 6, 15);
        // The leading space and the "x" token check that the day list tolerates blanks and skips
        // non-numbers; only the weekday two days ahead is chosen, so no earlier day may match.
        save(true, 6, 15, " " + isoDay(want) + ",x");
        AlarmScheduler.scheduleNext(app);
        // Reading getNextAlarmClock checks that the alarm was set as an alarm clock, not merely as
        // some scheduled alarm.
        assertEquals(want.getTimeInMillis(), app.getSystemService(AlarmManager.class).getNextAlarmClock().getTriggerTime());
    }

    @Test public void aTimePassedTodayGoesToTomorrowAndEmptyDaysMeanAnyDay() {
        Calendar now = Calendar.getInstance();
        // Seconds are zeroed, so today's hour:min is at or before now and must roll over to
        // tomorrow; an empty day list has to allow that day.
        save(true, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), "");
        AlarmScheduler.scheduleNext(app);
        assertEquals(daysAhead(1, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).getTimeInMillis(),
                alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test public void disabledArmsNothing() {
        save(false, 6, 15, "1,2,3,4,5,6,7");
        AlarmScheduler.scheduleNext(app);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test public void cancelRemovesTheArmedAlarm() {
        arm();
        AlarmScheduler.cancel(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /** Fires the armed alarm as AlarmManager does; returns the activity intent that the receiver started. */
    Intent fire(ScheduledAlarm alarm) {
        // Idling the main looper delivers the broadcast to the receiver; without this step no
        // activity would have been started yet.
        alarms.fireAlarm(alarm);
        shadowOf(app.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void theAlarmGoesOffAndReArms() {
        arm();
        Intent started = fire(alarms.peekNextScheduledAlarm());
        // The receiver must do three things at once: start the activity directly, post a
        // high-importance notification with a full-screen intent, and arm the next alarm in the
        // chain.
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("alarm").getImportance());
        Notification n = shadowOf(nm).getNotification(AlarmReceiver.ALARM_NOTIF_ID);
        assertEquals("alarm", n.getChannelId());
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());
        assertNotNull(n.fullScreenIntent);
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    AlarmActivity openScreen() {
        arm();
        return Robolectric.buildActivity(AlarmActivity.class, fire(alarms.peekNextScheduledAlarm())).setup().get();
    }

    static void press(AlarmActivity a, int button) {
        // Indexes into the first child of the content view, so reordering the screen's views
        // changes which button each index clicks.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(button).performClick();
    }

    @Test public void theScreenShowsOverTheLockScreenRingsAndIgnoresBack() {
        AlarmActivity a = openScreen();
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());
        // Zero notifications means that opening the screen removed the notification the receiver
        // had posted.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Both the down and the up event of Back are sent, so a handler on either one is
        // exercised; the screen must stay open.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
    }

    @Test public void snoozeRingsAgainInFiveMinutes() {
        AlarmActivity a = openScreen();
        long now = System.currentTimeMillis();
        press(a, 4);
        assertTrue(a.isFinishing());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Only the snooze may remain scheduled, 300 000 ms (five minutes) ahead, with 2 s of
        // tolerance for the time the test itself takes.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm snoozed = alarms.peekNextScheduledAlarm();
        assertEquals(now + 300_000, snoozed.triggerAtTime, 2_000);
        assertEquals(AlarmActivity.class.getName(), fire(snoozed).getComponent().getClassName());
    }

    /** AlarmManager as Android 12+ has it for an app without the exact-alarm permission. */
    @Implements(AlarmManager.class)
    public static class NoExactAlarmPermission extends ShadowAlarmManager {
        /**
         * Both exact-time calls throw SecurityException to mimic a missing exact-alarm permission,
         * so the scheduler has to arm through another AlarmManager call.
         */
        @Implementation protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent op) { throw new SecurityException(); }
        @Implementation protected void setExactAndAllowWhileIdle(int type, long at, PendingIntent op) { throw new SecurityException(); }
    }

    @Config(shadows = NoExactAlarmPermission.class)
    @Test public void withoutTheExactAlarmPermissionTheChainAndSnoozeStillArm() {
        AlarmActivity a = openScreen();
        // Reaching the screen already shows that the first alarm armed and fired despite the
        // exceptions; this assert checks that the re-arm after firing also succeeded.
        assertNotNull(alarms.peekNextScheduledAlarm());
        long now = System.currentTimeMillis();
        press(a, 4);
        assertEquals(now + 300_000, alarms.peekNextScheduledAlarm().triggerAtTime, 2_000);
    }
}
