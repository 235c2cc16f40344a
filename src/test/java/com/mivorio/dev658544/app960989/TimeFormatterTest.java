/*
 * Checks that TimeFormatter.format turns milliseconds into m:ss or h:mm:ss, giving 0:00 for -1.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsUnknownSecondsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // 7999 ms shows as 7 seconds, so leftover milliseconds are dropped.
        assertEquals("0:07", TimeFormatter.format(7999));
        assertEquals("12:05", TimeFormatter.format(725000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
