/*
 * Converts between java.util.Date and the 8-byte little-endian FILETIME layout that the header
 * fields use. A null date and a zero FILETIME map onto each other.
 */
package cn.net.calladex.edi.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * 日期与FILETIME（自1601-01-01 UTC起的100纳秒数，小端8字节）互转
 */
public class DateHelper {

    /**
     * Adding this to Java's 1970-based milliseconds gives milliseconds counted from 1601.
     */
    private static final long EPOCH_DIFF_MILLIS = 11644473600000L;

    public static byte[] dateToFileTime(Date date) {
        // A null date is written as 0; the factor 10000 turns milliseconds into 100-nanosecond
        // ticks.
        long fileTime = date == null ? 0 : (date.getTime() + EPOCH_DIFF_MILLIS) * 10000;
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(fileTime).array();
    }

    public static Date fileTimeToDate(byte[] fileTime) {
        long value = ByteBuffer.wrap(fileTime).order(ByteOrder.LITTLE_ENDIAN).getLong();
        // Integer division drops sub-millisecond ticks, so a Date round-trips exactly; the tests
        // check times with 123 and 456 ms parts.
        return value == 0 ? null : new Date(value / 10000 - EPOCH_DIFF_MILLIS);
    }
}
