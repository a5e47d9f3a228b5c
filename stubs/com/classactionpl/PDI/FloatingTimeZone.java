/*
 * Stand-in for com.classactionpl.PDI.FloatingTimeZone of the outside iCalendar parser library
 * (not served by any registry). Written for this project: only what its calendar code uses.
 */
package com.classactionpl.PDI;

import java.util.Date;
import java.util.TimeZone;

/**
 * The zone of "floating" local times: offset zero and no daylight time, so fields parsed and
 * formatted in it read back as written.
 */
public class FloatingTimeZone extends TimeZone {
    /** Creates the zone, with ID "FLOATING". */
    public FloatingTimeZone() {
        setID("FLOATING");
    }

    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int millis) {
        return 0;
    }

    public void setRawOffset(int offsetMillis) {
        // a floating time never has an offset
    }

    public int getRawOffset() {
        return 0;
    }

    public boolean useDaylightTime() {
        return false;
    }

    public boolean inDaylightTime(Date date) {
        return false;
    }
}
