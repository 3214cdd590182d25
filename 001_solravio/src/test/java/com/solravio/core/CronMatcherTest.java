/*
 * Checks CronMatcher's five-field schedules against one Monday at 06:30. The minute, hour and
 * weekday fields decide matchesSchedule, and nextMatch finds the next hour allowed by a step.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CronMatcherTest {
    @Test
    public void minuteHourAndWeekdayFieldsDecide() {
        // Monday 2024-01-01 06:30
        Calendar monday = new GregorianCalendar(2024, Calendar.JANUARY, 1, 6, 30);
        // Weekday 2 is expected to match a Monday, which is the value of Calendar.MONDAY.
        assertTrue(CronMatcher.matchesSchedule(monday.getTime(), "30 6 * * 2"));
        assertFalse(CronMatcher.matchesSchedule(monday.getTime(), "0 6 * * 2"));
        assertFalse(CronMatcher.matchesSchedule(monday.getTime(), "30 7 * * *"));
        Calendar next = Calendar.getInstance();
        next.setTime(CronMatcher.nextMatch(monday.getTime(), "30 */12 * * *"));
        assertEquals(12, next.get(Calendar.HOUR_OF_DAY));
        // a step in a range counts from the range's start
        assertTrue(CronMatcher.matchesSchedule(monday.getTime(), "30 1-23/5 * * *"));
        assertFalse(CronMatcher.matchesSchedule(monday.getTime(), "30 1-23/2 * * *"));
    }
}
