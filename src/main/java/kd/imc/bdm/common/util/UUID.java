/*
 * Generates identifiers: random UUIDs without hyphens, and time-based batch numbers.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 唯一编号
 */
public class UUID {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /** 32 位十六进制随机串 */
    public static String randomUUID() {
        // The 36-character UUID text loses its four hyphens, leaving 32 hex characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** 流水号（如订单号），同 randomUUID */
    public static String next() {
        return randomUUID();
    }

    /** 批次号：毫秒时间加 4 位序号，按时间递增 */
    public static String getBatchNumber() {
        // A new SimpleDateFormat is created per call, so that non-thread-safe class is never
        // shared. The result is 17 timestamp digits plus the counter modulo 10000 padded to 4
        // digits, so the 12345th call ends in 2345.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%04d", SEQUENCE.incrementAndGet() % 10000);
    }
}
