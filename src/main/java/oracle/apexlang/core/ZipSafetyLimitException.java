package oracle.apexlang.core;

import java.io.IOException;

/**
 * Thrown when an archive entry exceeds configured ZIP safety limits.
 */
public class ZipSafetyLimitException extends IOException {
    /**
     * Types of ZIP safety limits that can be exceeded.
     */
    public enum LimitType {
        ENTRY_COUNT,
        ENTRY_UNCOMPRESSED_BYTES,
        ENTRY_COMPRESSED_BYTES,
        ENTRY_COMPRESSION_RATIO,
        TOTAL_UNCOMPRESSED_BYTES,
        TOTAL_COMPRESSED_BYTES,
        TOTAL_COMPRESSION_RATIO
    }

    private final LimitType limitType;
    /**
     * Number is used because count and byte limits are long while ratio limits are double. For
     * example, ENTRY_COUNT might carry 1025 against 1024, and a ratio limit might carry 250.5
     * against 200.0.
     */
    private final Number actualValue;
    private final Number limitValue;
    private final String entryName;

    /**
     * Creates a new ZipSafetyLimitException.
     *
     * @param limitType the type of limit that was exceeded
     * @param message human-readable error message
     * @param actualValue the actual value that exceeded the limit
     * @param limitValue the configured limit value
     * @param entryName the name of the entry that exceeded the limit
     */
    public ZipSafetyLimitException(LimitType limitType, String message, Number actualValue, Number limitValue, String entryName) {
        super(message);
        this.limitType = limitType;
        this.actualValue = actualValue;
        this.limitValue = limitValue;
        this.entryName = entryName;
    }

    /**
     * Callers can branch on this type rather than parse the message.
     */
    public LimitType getLimitType() {
        return limitType;
    }

    public Number getActualValue() {
        return actualValue;
    }

    public Number getLimitValue() {
        return limitValue;
    }

    public String getEntryName() {
        return entryName;
    }
}
