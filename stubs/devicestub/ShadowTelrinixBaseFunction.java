/*
 * Device stand-in for the board functions of norlavio.TelrinixBaseFunction: the RTC, its
 * calibration points and print-info flag, the fiscal memory and the supply voltage. The clock runs
 * from the time it was last set to (the host's time until then); the fiscal memory keeps what was
 * written within its capacity. Capacity, status and voltage are measured by a real board: here
 * they are the settings fiscalCapacity, fiscalStatus and powerVoltage.
 */
package devicestub;

import norlavio.TelrinixBaseFunction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

@Implements(value = TelrinixBaseFunction.class, isInAndroidSdk = false)
public class ShadowTelrinixBaseFunction {
    public static final int DEFAULT_CAPACITY = 65536;
    public static final int DEFAULT_VOLTAGE = 1200;
    public static final int DEFAULT_STATUS = 1;
    /** Compare status bytes (response[3]): times differ, dates differ, within the hour, over a day. */
    static final int STATUS_TIME_ERROR = 25;
    static final int STATUS_DATE_ERROR = 26;
    static final int STATUS_JUST_TIME_ERROR = 27;
    static final int STATUS_TOO_LARGE = 37;

    /** Fiscal memory size in bytes. */
    public static int fiscalCapacity = DEFAULT_CAPACITY;
    /** Fiscal memory status the board reports. */
    public static volatile int fiscalStatus = DEFAULT_STATUS;
    /** Supply voltage the board reports. */
    public static int powerVoltage = DEFAULT_VOLTAGE;
    private static Duration clockOffset = Duration.ZERO;
    private static LocalDateTime firstPoint = null;
    private static boolean printInfo = false;
    private static byte[] fiscalMemory = new byte[DEFAULT_CAPACITY];

    @Resetter
    public static void reset() {
        fiscalCapacity = DEFAULT_CAPACITY;
        fiscalStatus = DEFAULT_STATUS;
        powerVoltage = DEFAULT_VOLTAGE;
        clockOffset = Duration.ZERO;
        firstPoint = null;
        printInfo = false;
        fiscalMemory = new byte[DEFAULT_CAPACITY];
    }

    private static int fromBcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private static byte toBcd(int value) {
        return (byte) (((value / 10) << 4) | (value % 10));
    }

    private static LocalDateTime decode(byte[] time) {
        return LocalDateTime.of(fromBcd(time[0]) * 100 + fromBcd(time[1]), fromBcd(time[2]), fromBcd(time[3]),
                fromBcd(time[4]), fromBcd(time[5]), fromBcd(time[6]));
    }

    private static LocalDateTime clock() {
        return LocalDateTime.now().plus(clockOffset).withNano(0);
    }

    @Implementation
    protected int setDeviceRTCTime(byte[] time, int length) {
        if (time == null || length < 7) {
            return -1;
        }
        clockOffset = Duration.between(LocalDateTime.now(), decode(time));
        return 0;
    }

    @Implementation
    protected int getDeviceRTCTime(byte[] time, int length) {
        if (time == null || length < 7) {
            return -1;
        }
        LocalDateTime now = clock();
        int[] fields = {now.getYear() / 100, now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), now.getSecond()};
        for (int i = 0; i < fields.length; i++) {
            time[i] = toBcd(fields[i]);
        }
        return 0;
    }

    @Implementation
    protected int setDeviceFirstRTCTime(byte[] time, int length, byte[] response) {
        firstPoint = decode(time);
        return 0;
    }

    /** The second calibration point needs the first. */
    @Implementation
    protected int setDeviceSecondRTCTime(byte[] time, int length, byte[] response) {
        if (firstPoint == null || !decode(time).isAfter(firstPoint)) {
            return -1;
        }
        firstPoint = null;
        return 0;
    }

    /**
     * Compares the time sent with the clock: within 2 s is a match (status 0); on the same day
     * within the hour, 27; on the same day, 25; on another day within a day, 26; further apart, 37.
     */
    @Implementation
    protected int compareDeviceRTCTime(byte[] time, int length, byte[] response) {
        LocalDateTime sent = decode(time);
        LocalDateTime now = clock();
        long seconds = Math.abs(Duration.between(now, sent).getSeconds());
        int status = 0;
        if (seconds > 24 * 3600) {
            status = STATUS_TOO_LARGE;
        } else if (!sent.toLocalDate().equals(now.toLocalDate())) {
            status = STATUS_DATE_ERROR;
        } else if (seconds > 3600) {
            status = STATUS_TIME_ERROR;
        } else if (seconds > 2) {
            status = STATUS_JUST_TIME_ERROR;
        }
        response[3] = (byte) status;
        return 0;
    }

    @Implementation
    protected int setDeviceRTCTPrintInfo(boolean enable) {
        printInfo = enable;
        return 0;
    }

    @Implementation
    protected int getFicalMemoryCapa(byte[] capacity) {
        for (int i = 0; i < 4; i++) {
            capacity[i] = (byte) (fiscalCapacity >> (24 - 8 * i));
        }
        return 0;
    }

    @Implementation
    protected int getFicalMemoryStatus() {
        return fiscalStatus;
    }

    private static boolean inMemory(int offset, int length, byte[] data) {
        if (fiscalMemory.length != fiscalCapacity) {
            fiscalMemory = Arrays.copyOf(fiscalMemory, fiscalCapacity);
        }
        return data != null && offset >= 0 && length >= 0 && length <= data.length && offset + length <= fiscalCapacity;
    }

    @Implementation
    protected int writeFicalMemory(int offset, int length, byte[] data) {
        if (!inMemory(offset, length, data)) {
            return -1;
        }
        System.arraycopy(data, 0, fiscalMemory, offset, length);
        return 0;
    }

    @Implementation
    protected int readFicalMemory(int offset, int length, byte[] data) {
        if (!inMemory(offset, length, data)) {
            return -1;
        }
        System.arraycopy(fiscalMemory, offset, data, 0, length);
        return 0;
    }

    @Implementation
    protected int getPowerValue(byte[] buffer) {
        buffer[0] = (byte) (powerVoltage >> 8);
        buffer[1] = (byte) powerVoltage;
        buffer[2] = 0;
        return 0;
    }
}
