package com.solravio.core;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class CronMatcher {

    public static boolean matchesSchedule(Date time, String schedule) {
        if (time == null) {
            return false;
        }
        if (schedule == null) {
            return false;
        }
        // Calendar.getInstance uses the default time zone, so the fields read below depend on the
        // JVM's zone setting.
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months run 0 to 11 and days of week 1 to 7 with Sunday as 1, so the schedule's
        // month and weekday fields are compared against those ranges; for example "0" in the month
        // field matches January.
        int month = cal.get(Calendar.MONTH);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        StringTokenizer stok = new StringTokenizer(schedule);
        // A schedule with fewer or more than five fields returns false instead of throwing.
        if (stok.countTokens() != 5) {
            return false;
        }
        String minuteSpec = stok.nextToken();
        String hourSpec = stok.nextToken();
        String daySpec = stok.nextToken();
        String monthSpec = stok.nextToken();
        String dayOfWeekSpec = stok.nextToken();
        if (!matchesCronField(minuteSpec, minute)) {
            return false;
        }
        if (!matchesCronField(hourSpec, hour)) {
            return false;
        }
        if (!matchesCronField(daySpec, day)) {
            return false;
        }
        if (!matchesCronField(monthSpec, month)) {
            return false;
        }
        if (!matchesCronField(dayOfWeekSpec, dayOfWeek)) {
            return false;
        }
        return true;
    }

    /**
     * A null spec throws NullPointerException, and any number that fails to parse throws
     * NumberFormatException.
     */
    public static boolean matchesCronField(String spec, int value) {
        if (spec.equals("*")) {
            return true;
        }
        if (spec.startsWith("*/")) {
            int freq = Integer.parseInt(spec.substring(2));
            if ((value % freq) == 0) {
                return true;
            }
            return false;
        }
        StringTokenizer stok = new StringTokenizer(spec, ",");
        while (stok.hasMoreTokens()) {
            String item = stok.nextToken();
            // Each item is split on both "-" and "/", so "10-30/10" yields three tokens and "7"
            // yields one.
            StringTokenizer stok2 = new StringTokenizer(item, "-/");
            int n = stok2.countTokens();
            if (n == 1) {
                // single item
                int i = Integer.parseInt(item);
                if (i == value) {
                    return true;
                }
            } else {
                int i1 = Integer.parseInt(stok2.nextToken());
                int i2 = Integer.parseInt(stok2.nextToken());
                if (n == 2) {
                    // range
                    if (i1 <= value && value <= i2) {
                        return true;
                    }
                } else {
                    // range with frequency
                    int f = Integer.parseInt(stok2.nextToken());
                    // Steps count from the range start: "10-30/10" matches 10, 20 and 30, while 25
                    // gives (25 - 10) % 10 = 5 and fails.
                    if (i1 <= value && value <= i2) {
                        if (((value - i1) % f) == 0) {
                            return true;
                        }
                    }
                }
            }
        } // while
        return false;
    }

    public static Date nextMatch(Date time, String schedule) {
        return findMatch(time, schedule, true);
    }

    public static Date previousMatch(Date time, String schedule) {
        return findMatch(time, schedule, false);
    }

    /**
     * Steps whole hours away from time, excluding time itself. It tries at most 24 * 365 = 8760
     * steps, one year of hours, and returns null if none matches. Minutes and seconds of the start
     * are kept, so only a schedule whose minute field allows the start's minute can match.
     */
    private static Date findMatch(Date time, String schedule, boolean up) {
        int multiplier = +1;
        if (!up) {
            multiplier = -1;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        boolean ok = false;
        int maxTries = 24 * 365;
        int i = 0;
        // Each pass moves the calendar by one hour, and the loop stops at the first hit, leaving
        // cal on the matching time; a schedule that never matches, such as a null one, runs all
        // steps and yields null.
        while (!ok && i < maxTries) {
            cal.add(Calendar.HOUR_OF_DAY, multiplier);
            Date testTime = cal.getTime();
            ok = matchesSchedule(testTime, schedule);
            i++;
        }
        if (!ok) {
            return null;
        }
        return cal.getTime();
    }

}
