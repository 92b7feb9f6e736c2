/*
 * Rewrites the text into the form the "Z" pattern accepts, with no fraction and an offset as
 * +hhmm, then parses it.
 */
package kz.melnozo.app;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Парсит ISO-datetime в epoch ms. Дробные секунды (.999) выкидываем.
 *  0 при пустом/сбое. */
public class Iso {
    public static long parse(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        try {
            // Removes every dot followed by digits.
            String s = iso.replaceAll("\\.\\d+", "");
            if (s.endsWith("Z")) s = s.substring(0, s.length() - 1) + "+0000";
            else s = s.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                    .parse(s).getTime();
        } catch (Exception e) { return 0; }
    }
}
