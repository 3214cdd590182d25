package com.solravio.core.calendar;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date-picker support of the forms: which value classes get a calendar, their input pattern
 * (the one SqlUtil.convertValue reads) and that pattern in the calendar script's notation.
 */
public class CalendarSupport {

    public static boolean isDateType(Class type) {
        return type != null && java.util.Date.class.isAssignableFrom(type);
    }

    public static boolean showsTime(Class type) {
        return isDateType(type) && type != java.sql.Date.class;
    }

    public static String getDatePattern(Class type, Locale locale) {
        if (type == java.sql.Time.class) {
            return "HH:mm:ss";
        }
        return showsTime(type) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
    }

    /**
     * A SimpleDateFormat pattern in the calendar script's % notation (yyyy-MM-dd gives %Y-%m-%d).
     */
    public static String toCalendarFormat(String javaPattern) {
        String[][] map = { {"yyyy", "%Y"}, {"yy", "%y"}, {"MM", "%m"}, {"dd", "%d"}, {"HH", "%H"},
                {"hh", "%I"}, {"mm", "%M"}, {"ss", "%S"}, {"a", "%p"} };
        StringBuffer sb = new StringBuffer();
        outer:
        for (int i = 0; i < javaPattern.length();) {
            for (int k = 0; k < map.length; k++) {
                if (javaPattern.startsWith(map[k][0], i)) {
                    sb.append(map[k][1]);
                    i += map[k][0].length();
                    continue outer;
                }
            }
            sb.append(javaPattern.charAt(i++));
        }
        return sb.toString();
    }

    /**
     * The first day of the week in the locale, 0 for Sunday as the calendar script counts.
     */
    public static int getFirstDay(Locale locale) {
        return Calendar.getInstance(locale == null ? Locale.getDefault() : locale).getFirstDayOfWeek() - 1;
    }
}
