/*
 * Builds Commons Compress ZipFile readers over a seekable channel taken from a path, or from a
 * stream read fully into memory, or from a stream spooled to memory up to a threshold and to a
 * temporary file beyond it, under a total size cap. Each open closes its channel if the ZipFile
 * cannot be built, and the stream overloads always close the caller's stream.
 */
package oracle.apexlang.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/**
 * Opens ZIP archives via Apache Commons Compress {@link ZipFile}.
 */
public final class CommonsZipFiles {

    private CommonsZipFiles() {}

    public static ZipFile open(Path path) throws IOException {
        Objects.requireNonNull(path, "path");
        SeekableByteChannel channel = Files.newByteChannel(path);
        try {
            // If the builder throws, the channel is closed here before rethrowing, so a failed
            // open leaves no handle open.
            return ZipFile.builder().setSeekableByteChannel(channel).get();
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }

    public static ZipFile open(InputStream input) throws IOException {
        Objects.requireNonNull(input, "input");
        byte[] zipBytes;
        try (InputStream zipInput = input) {
            zipBytes = zipInput.readAllBytes();
        }
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(zipBytes);
        try {
            return ZipFile.builder().setSeekableByteChannel(channel).get();
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }

    public static ZipFile open(InputStream input, long inMemoryThreshold, long maxCompressedSize) throws IOException {
        Objects.requireNonNull(input, "input");
        Path tempFile = null;
        SeekableByteChannel channel = null;
        boolean success = false;
        try (InputStream zipInput = input) {
            ZipData zipData = getZipData(zipInput, inMemoryThreshold, maxCompressedSize);
            tempFile = zipData.tempFile();
            // A spooled temp file is opened with DELETE_ON_CLOSE, so closing this channel also
            // removes the file.
            channel = zipData.inMemoryData() == null
                ? Files.newByteChannel(zipData.tempFile(), StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE)
                : new SeekableInMemoryByteChannel(zipData.inMemoryData());
            ZipFile zipFile = ZipFile.builder().setSeekableByteChannel(channel).get();
            success = true;
            return zipFile;
        } catch (IOException | RuntimeException e) {
            if (channel != null) {
                channel.close();
            }
            throw e;
        } finally {
            // success is set only once the ZipFile exists, so the temp file is deleted on any
            // earlier failure. If the channel was already closed, the file is gone and
            // deleteIfExists does nothing.
            if (!success && tempFile != null) {
                Files.deleteIfExists(tempFile);
            }
        }
    }

    private static ZipData getZipData(InputStream input, long inMemoryThreshold, long maxCompressedSize) throws IOException {
        byte[] buffer = new byte[ZipSafetyLimits.BUFFER_SIZE];
        long totalBytes = 0;
        Path tempFile = null;
        boolean onDisk = false;
        OutputStream tempFileOut = null;
        boolean completed = false;
        try (ByteArrayOutputStream inMemory = new ByteArrayOutputStream()) {
            OutputStream output = inMemory;
            int read;
            while ((read = input.read(buffer)) != -1) {
                totalBytes += read;
                // The cap is checked before the chunk is written, so a total of exactly
                // maxCompressedSize is accepted and over-limit bytes are never stored.
                if (totalBytes > maxCompressedSize) {
                    throw new ZipSafetyLimitException(
                        ZipSafetyLimitException.LimitType.TOTAL_COMPRESSED_BYTES,
                        "ZIP body exceeds maximum compressed size: " + maxCompressedSize,
                        totalBytes,
                        maxCompressedSize,
                        null);
                }
                // With a threshold of 1000 and 600-byte reads, the first read stays in memory. The
                // second makes the total 1200, so the 600 buffered bytes are copied to a new temp
                // file and this chunk is written there too; onDisk makes the switch happen only
                // once.
                if (!onDisk && totalBytes > inMemoryThreshold) {
                    onDisk = true;
                    tempFile = Files.createTempFile("apexlang-zip-", ".zip");
                    tempFileOut = Files.newOutputStream(tempFile);
                    inMemory.writeTo(tempFileOut);
                    output = tempFileOut;
                }
                output.write(buffer, 0, read);
            }
            // Exactly one field is set: the temp file when spooled to disk, otherwise the buffered
            // bytes.
            ZipData zipData = new ZipData(tempFile, onDisk ? null : inMemory.toByteArray());
            completed = true;
            return zipData;
        } finally {
            // Closing the file stream here ensures all written bytes are in the file before the
            // caller reopens it for reading.
            if (tempFileOut != null) {
                tempFileOut.close();
            }
            // the caller never sees the temp file when reading fails, so remove it here
            if (!completed && tempFile != null) {
                Files.deleteIfExists(tempFile);
            }
        }
    }

    private record ZipData(Path tempFile, byte[] inMemoryData) {
    }
}
