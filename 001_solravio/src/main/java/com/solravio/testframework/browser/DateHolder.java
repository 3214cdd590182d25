package com.solravio.testframework.browser;

import java.sql.Date;

/** holds the date used as the current date in test cases */
public class DateHolder
{
    static Date currentDate = new Date(System.currentTimeMillis());
    /**
     * A null date set through setCurrentDate falls back to the real clock on each call.
     */
    public static Date getCurrentDate() { if(currentDate==null) return new Date(System.currentTimeMillis()); return currentDate; }
    public static void setCurrentDate(Date date) { currentDate = date; }
}
