/*
 * Unit tests for Iso.parse, which turns ISO-8601 text with an offset into epoch milliseconds and
 * gives 0 for null, empty or unparsable text.
 */
package kz.melnozo.app;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import org.junit.Test;

public class IsoTest {
    @Test public void parsesUtcOffsetsAndDropsFractions() {
        long want = Instant.parse("2026-03-01T10:00:05Z").toEpochMilli();
        assertEquals(want, Iso.parse("2026-03-01T10:00:05Z"));
        // 15:00:05+05:00 and 07:00:05-03:00 are both 10:00:05 UTC, and ".987" must be dropped
        // rather than rounded.
        assertEquals(want, Iso.parse("2026-03-01T15:00:05.987+05:00"));
        assertEquals(want, Iso.parse("2026-03-01T07:00:05-03:00"));
    }

    @Test public void emptyOrBadTextGivesZero() {
        assertEquals(0, Iso.parse(null));
        assertEquals(0, Iso.parse(""));
        assertEquals(0, Iso.parse("not a date"));
    }
}
