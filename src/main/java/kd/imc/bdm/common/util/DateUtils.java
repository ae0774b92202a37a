/*
 * Date arithmetic and formatting built on Calendar and SimpleDateFormat in the default time zone.
 * The add helpers share one Calendar routine. handleDate normalizes loosely formatted input into a
 * digit string before stringToDate parses it strictly.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 日期运算与格式化
 */
public class DateUtils {

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps the day, so adding one month to the 31st lands on the last day of a
        // shorter month. Negative amounts move backwards.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addMinute(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    /** 当天零点 */
    public static Date getDayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date trunc(Date date) {
        return getDayStart(date);
    }

    /** 当月一日零点 */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        // The time is zeroed first, so the result is midnight on day 1.
        calendar.setTime(getDayStart(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static String format(Date date, String pattern) {
        // A null date yields an empty string instead of throwing.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** 严格按格式解析，格式不符时抛出异常 */
    public static Date stringToDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. A ParseException is rethrown as IllegalArgumentException with the input text as
        // its message.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** 解析 yyyy-MM-dd[ HH:mm[:ss]] 或 yyyyMMdd[HHmm[ss]]，空串为 null */
    public static Date handleDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Every non-digit is stripped and the pattern is cut to the digit count. Input shaped like
        // yyyy-MM-dd HH:mm leaves 12 digits and is parsed with yyyyMMddHHmm, while an 8-digit
        // value uses yyyyMMdd.
        String digits = text.replaceAll("\\D", "");
        return stringToDate(digits, "yyyyMMddHHmmss".substring(0, Math.min(digits.length(), 14)));
    }

    public static long timeDifferenceSecond(Date start, Date end) {
        // Integer division truncates toward zero, so 1999 ms gives 1. An end before the start
        // gives a negative value.
        return (end.getTime() - start.getTime()) / 1000;
    }
}
