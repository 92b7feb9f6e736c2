package kz.melnozo.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Настройки приложения (SharedPreferences "store"): расписание будильника,
 * адрес бэкенда и токен. Без ключа — значение по умолчанию.
 */
public class Store {
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    public static String get(Context ctx, String key, String def) { return prefs(ctx).getString(key, def); }
    public static boolean getBool(Context ctx, String key, boolean def) { return prefs(ctx).getBoolean(key, def); }
    public static int getInt(Context ctx, String key, int def) { return prefs(ctx).getInt(key, def); }
}
