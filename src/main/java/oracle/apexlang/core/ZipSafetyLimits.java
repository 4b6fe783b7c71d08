/*
 * Holds the thresholds an archive reader can check ZIP entries against: an entry count, per-entry
 * and whole-archive byte and compression-ratio caps, a size threshold named for temp files, and an
 * on/off mode. Every constructor funnels into the private one, which checks that each number is
 * positive (and that ratios are finite) before storing it. The setters repeat the same check, so
 * no instance holds a zero, negative, NaN or infinite limit. The numeric limits can change after
 * construction while the mode is fixed, and nothing here enforces the limits itself; isEnabled
 * only reports the mode.
 */
package oracle.apexlang.core;

import java.util.Objects;

public class ZipSafetyLimits {
    // Defaults for inflated-size checks; each can be overridden via setters.
    public static final long DEFAULT_TEMP_FILE_THRESHOLD_BYTES = 30L * 1024L * 1024L;

    public static final long DEFAULT_MAX_ENTRY_COUNT = 1024L;

    /**
     * Both per-entry byte defaults are 10 * 1024 * 1024 = 10,485,760 bytes, a third of the 30 MiB
     * aggregate defaults below.
     */
    public static final long DEFAULT_MAX_ENTRY_UNCOMPRESSED_BYTES = 10L * 1024L * 1024L;
    public static final long DEFAULT_MAX_ENTRY_COMPRESSED_BYTES = 10L * 1024L * 1024L;
    public static final double DEFAULT_MAX_ENTRY_COMPRESSION_RATIO = 200.0;

    /**
     * Aggregate defaults are 31,457,280 bytes each for the uncompressed and compressed totals,
     * with a ratio cap of 300.0, looser than the per-entry 200.0.
     */
    public static final long DEFAULT_MAX_TOTAL_UNCOMPRESSED_BYTES = 30L * 1024L * 1024L;
    public static final long DEFAULT_MAX_TOTAL_COMPRESSED_BYTES = 30L * 1024L * 1024L;
    public static final double DEFAULT_MAX_TOTAL_COMPRESSION_RATIO = 300.0;

    /**
     * 8 * 1024 = 8192 bytes; a constant, not validated or settable, unlike the limits.
     */
    public static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Defines the validation mode for ZIP safety limits.
     */
    public enum Mode {
        /** Limits are actively enforced. */
        ENABLED,
        /** All checks are skipped. */
        DISABLED
    }

    /**
     * These fields are non-final so the setters can change them; each stays positive because both
     * the constructors and the setters validate it.
     */
    private long tempFileThresholdBytes;

    private long maxEntryCount;

    private long maxEntryUncompressedBytes;
    private long maxEntryCompressedBytes;
    private double maxEntryCompressionRatio;

    private long maxTotalUncompressedBytes;
    private long maxTotalCompressedBytes;
    private double maxTotalCompressionRatio;

    /**
     * Final, unlike the numeric limits: switching between ENABLED and DISABLED needs a new
     * instance.
     */
    private final Mode mode;

    /**
     * Creates safety limits with the library defaults.
     *
     * <p>By default, limits are <strong>enabled</strong> using the
     * {@link #DEFAULT_TEMP_FILE_THRESHOLD_BYTES}
     * and the per-entry and aggregate limits from this class.
     */
    public ZipSafetyLimits() {
        // Equivalent to new ZipSafetyLimits(Mode.ENABLED).
        this(
                DEFAULT_TEMP_FILE_THRESHOLD_BYTES,
                DEFAULT_MAX_ENTRY_COUNT,
                DEFAULT_MAX_ENTRY_UNCOMPRESSED_BYTES,
                DEFAULT_MAX_ENTRY_COMPRESSED_BYTES,
                DEFAULT_MAX_ENTRY_COMPRESSION_RATIO,
                DEFAULT_MAX_TOTAL_UNCOMPRESSED_BYTES,
                DEFAULT_MAX_TOTAL_COMPRESSED_BYTES,
                DEFAULT_MAX_TOTAL_COMPRESSION_RATIO,
                Mode.ENABLED
        );
    }

    /**
     * Creates safety limits with the library defaults and a specific mode.
     *
     * <p>This is a convenience constructor for switching the mode without
     * changing any numeric limits.
     *
     * @param mode the mode to use for these limits
     * @throws NullPointerException if {@code mode} is null
     */
    public ZipSafetyLimits(Mode mode) {
        this(
                DEFAULT_TEMP_FILE_THRESHOLD_BYTES,
                DEFAULT_MAX_ENTRY_COUNT,
                DEFAULT_MAX_ENTRY_UNCOMPRESSED_BYTES,
                DEFAULT_MAX_ENTRY_COMPRESSED_BYTES,
                DEFAULT_MAX_ENTRY_COMPRESSION_RATIO,
                DEFAULT_MAX_TOTAL_UNCOMPRESSED_BYTES,
                DEFAULT_MAX_TOTAL_COMPRESSED_BYTES,
                DEFAULT_MAX_TOTAL_COMPRESSION_RATIO,
                mode
        );
    }

    /**
     * Always ENABLED; a DISABLED instance with custom limits cannot be built through the public
     * constructors, since the mode-taking overload uses the defaults.
     */
    public ZipSafetyLimits(long tempFileThresholdBytes, long maxEntryCount, long maxEntryUncompressedBytes, long maxEntryCompressedBytes, double maxEntryCompressionRatio, long maxTotalUncompressedBytes, long maxTotalCompressedBytes, double maxTotalCompressionRatio) {
        this(tempFileThresholdBytes, maxEntryCount, maxEntryUncompressedBytes, maxEntryCompressedBytes, maxEntryCompressionRatio, maxTotalUncompressedBytes, maxTotalCompressedBytes, maxTotalCompressionRatio, Mode.ENABLED);
    }

    private ZipSafetyLimits(long tempFileThresholdBytes, long maxEntryCount, long maxEntryUncompressedBytes, long maxEntryCompressedBytes, double maxEntryCompressionRatio, long maxTotalUncompressedBytes, long maxTotalCompressedBytes, double maxTotalCompressionRatio, Mode mode) {
        // Checks run in field order, so with several bad arguments the exception names the first
        // one, for example tempFileThresholdBytes before maxEntryCount; mode is checked last, so a
        // null mode together with a bad number reports the number.
        this.tempFileThresholdBytes = requirePositive(tempFileThresholdBytes, "tempFileThresholdBytes");
        this.maxEntryCount = requirePositive(maxEntryCount, "maxEntryCount");
        this.maxEntryUncompressedBytes = requirePositive(maxEntryUncompressedBytes, "maxEntryUncompressedBytes");
        this.maxEntryCompressedBytes = requirePositive(maxEntryCompressedBytes, "maxEntryCompressedBytes");
        this.maxEntryCompressionRatio = requirePositive(maxEntryCompressionRatio, "maxEntryCompressionRatio");
        this.maxTotalUncompressedBytes = requirePositive(maxTotalUncompressedBytes, "maxTotalUncompressedBytes");
        this.maxTotalCompressedBytes = requirePositive(maxTotalCompressedBytes, "maxTotalCompressedBytes");
        this.maxTotalCompressionRatio = requirePositive(maxTotalCompressionRatio, "maxTotalCompressionRatio");
        this.mode = Objects.requireNonNull(mode, "mode");
    }

    /**
     * Indicates whether these safety limits are actively enforced.
     *
     * @return {@code true} if the mode is {@link Mode#ENABLED},
     *         {@code false} if it is {@link Mode#DISABLED}
     */
    public boolean isEnabled() {
        return mode == Mode.ENABLED;
    }

    public long getTempFileThresholdBytes() {
        return tempFileThresholdBytes;
    }

    public long getMaxEntryCount() {
        return maxEntryCount;
    }

    public long getMaxEntryUncompressedBytes() {
        return maxEntryUncompressedBytes;
    }

    public long getMaxEntryCompressedBytes() {
        return maxEntryCompressedBytes;
    }

    public double getMaxEntryCompressionRatio() {
        return maxEntryCompressionRatio;
    }

    public long getMaxTotalUncompressedBytes() {
        return maxTotalUncompressedBytes;
    }

    public long getMaxTotalCompressedBytes() {
        return maxTotalCompressedBytes;
    }

    public double getMaxTotalCompressionRatio() {
        return maxTotalCompressionRatio;
    }

    /**
     * Each setter validates like the constructor; a rejected value throws IllegalArgumentException
     * and leaves the previous limit in place, because the field is assigned only after
     * requirePositive returns.
     */
    public void setTempFileThresholdBytes(long tempFileThresholdBytes) {
        this.tempFileThresholdBytes = requirePositive(tempFileThresholdBytes, "tempFileThresholdBytes");
    }

    public void setMaxEntryCount(long maxEntryCount) {
        this.maxEntryCount = requirePositive(maxEntryCount, "maxEntryCount");
    }

    public void setMaxEntryUncompressedBytes(long maxEntryUncompressedBytes) {
        this.maxEntryUncompressedBytes = requirePositive(maxEntryUncompressedBytes, "maxEntryUncompressedBytes");
    }

    public void setMaxEntryCompressedBytes(long maxEntryCompressedBytes) {
        this.maxEntryCompressedBytes = requirePositive(maxEntryCompressedBytes, "maxEntryCompressedBytes");
    }

    public void setMaxEntryCompressionRatio(double maxEntryCompressionRatio) {
        this.maxEntryCompressionRatio = requirePositive(maxEntryCompressionRatio, "maxEntryCompressionRatio");
    }

    public void setMaxTotalUncompressedBytes(long maxTotalUncompressedBytes) {
        this.maxTotalUncompressedBytes = requirePositive(maxTotalUncompressedBytes, "maxTotalUncompressedBytes");
    }

    public void setMaxTotalCompressedBytes(long maxTotalCompressedBytes) {
        this.maxTotalCompressedBytes = requirePositive(maxTotalCompressedBytes, "maxTotalCompressedBytes");
    }

    public void setMaxTotalCompressionRatio(double maxTotalCompressionRatio) {
        this.maxTotalCompressionRatio = requirePositive(maxTotalCompressionRatio, "maxTotalCompressionRatio");
    }

    private static long requirePositive(long value, String name) {
        // Zero counts as invalid: setMaxEntryCount(0) throws "maxEntryCount must be > 0, got 0".
        if (value <= 0L) {
            throw new IllegalArgumentException(name + " must be > 0, got " + value);
        }
        return value;
    }

    private static double requirePositive(double value, String name) {
        // isFinite is needed because NaN <= 0.0 is false and positive infinity is greater than
        // zero, so both would pass the sign test alone; 0.0, -1.0, NaN and Infinity are all
        // rejected.
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(name + " must be > 0 and finite, got " + value);
        }
        return value;
    }
}
