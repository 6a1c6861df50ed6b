package com.e1c.g5rt.server.service.tempstorage.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.g5rt.server.uuid.UuidSource;
import com.e1c.g5rt.tempstorage.app.api.ConcurrentTempFileOperationException;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileMetadata;
import com.e1c.g5rt.tempstorage.app.api.TempFileNotFoundException;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;
import com.e1c.g5rt.tempstorage.app.api.WrongFileSizeIoException;
import com.e1c.g5rt.tempstorage.app.api.WrongTempFileChecksumIoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class FileTempStorageTest {

    private static final byte[] CONTENT = "temporary content".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path workDirectory;

    private AnnotationConfigApplicationContext context;
    private FileTempStorage storage;

    /**
     * Wires the storage as the server does and runs its directory activation; the maintenance
     * tasks are called directly where a test needs them.
     */
    @BeforeEach
    void start() {
        context = new AnnotationConfigApplicationContext();
        // The storage works under the instance directory; tests find its files in "temp-storage"
        // beneath this temporary path.
        context.registerBean(IInstance.class, () -> () -> workDirectory);
        context.registerBean(UuidSource.class, () -> UUID::randomUUID);
        context.scan(FileTempStorage.class.getPackageName());
        context.refresh();
        storage = (FileTempStorage) context.getBean(ITempStorage.class);
        // Tests rely on the storage directory existing, so it is created here rather than left to
        // the refresh.
        storage.createStorageDirectory();
    }

    @AfterEach
    void stop() {
        context.close();
    }

    @Test
    void storageDirectoryIsCreatedKeptAndReplacesPlainFile() throws IOException {
        Path directory = workDirectory.resolve("temp-storage");
        Path kept = Files.createFile(directory.resolve("kept"));
        // A second activation keeps whatever the directory already holds.
        storage.createStorageDirectory();
        assertTrue(Files.exists(kept));

        Files.delete(kept);
        Files.delete(directory);
        // A plain file at the storage path is replaced by a directory on the next activation.
        Files.createFile(directory);
        storage.createStorageDirectory();
        assertTrue(Files.isDirectory(directory));
    }

    @Test
    void uploadedFileIsDescribedReadAndDeleted() throws Exception {
        TempFileToken token = storage.requestToken(request()
                .setFileName("report.txt")
                .setSize(ByteSize.fromBytes(BigInteger.valueOf(CONTENT.length)))
                .setSha256(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(CONTENT)))
                .build());
        OutputStream writer = storage.getWriteStream(token);
        writer.write(CONTENT);
        writer.close();
        // A repeated close leaves the finished upload alone.
        writer.close();

        // A token rebuilt from its string finds the same file, so lookup goes by the string form.
        TempFileMetadata metadata = storage.getFileMetadata(TempFileToken.create(token.toString()));
        assertEquals("report.txt", metadata.getFileName());
        assertEquals(BigInteger.valueOf(CONTENT.length), metadata.getFileSize().toBytes());
        assertArrayEquals(CONTENT, read(token));

        storage.delete(token);
        assertThrows(TempFileNotFoundException.class, () -> storage.getReadStream(token));
    }

    @Test
    void wrongContentFailsCloseAndTokenTakesRightContent() throws Exception {
        TempFileToken token = storage.requestToken(request()
                .setSha256(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(CONTENT)))
                .build());
        // A failed checksum on close leaves the token usable; the same token then accepts the
        // right content.
        assertThrows(WrongTempFileChecksumIoException.class, () -> upload(token, new byte[] {1}));
        upload(token, CONTENT);
        assertArrayEquals(CONTENT, read(token));

        TempFileToken sized = storage.requestToken(request()
                .setSize(ByteSize.fromBytes(BigInteger.valueOf(CONTENT.length)))
                .build());
        // The declared size is checked the same way: one byte against seventeen fails, and the
        // token stays usable.
        assertThrows(WrongFileSizeIoException.class, () -> upload(sized, new byte[] {1}));
        upload(sized, CONTENT);
        assertArrayEquals(CONTENT, read(sized));
    }

    @Test
    void secondWriterAndDeleteUnderReaderConflict() throws IOException {
        TempFileToken token = storage.requestToken(request().build());
        try (OutputStream writer = storage.getWriteStream(token)) {
            // Only one writer per token at a time.
            assertThrows(ConcurrentTempFileOperationException.class, () -> storage.getWriteStream(token));
            writer.write(CONTENT);
        }
        try (InputStream reader = storage.getReadStream(token)) {
            // Deleting a file with an open reader conflicts; the delete after the reader closes
            // succeeds.
            assertThrows(ConcurrentTempFileOperationException.class, () -> storage.delete(token));
        }
        storage.delete(token);
        assertThrows(TempFileNotFoundException.class, () -> storage.getFileMetadata(token));
    }

    @Test
    void unknownUnfinishedAndExpiredTokensAreNotFound() throws IOException {
        assertThrows(TempFileNotFoundException.class, () -> storage.getWriteStream(TempFileToken.create("unknown")));

        TempFileToken token = storage.requestToken(request().build());
        // Until an upload finishes, the token has no metadata and cannot be read.
        assertThrows(TempFileNotFoundException.class, () -> storage.getFileMetadata(token));
        try (OutputStream writer = storage.getWriteStream(token)) {
            assertThrows(TempFileNotFoundException.class, () -> storage.getReadStream(token));
        }

        // A zero lifetime makes the token expired before its first write.
        TempFileToken expired = storage.requestToken(request().setTokenLifetime(Duration.ZERO).build());
        assertThrows(TempFileNotFoundException.class, () -> storage.getWriteStream(expired));
    }

    @Test
    void maintenanceKeepsHeldAndLiveTokensAndSweepsTheRest() throws Exception {
        // The 200 ms lifetime ends during the 300 ms sleep, so both short tokens are expired when
        // maintenance runs.
        TempFileToken held = storage.requestToken(request().setTokenLifetime(Duration.ofMillis(200)).build());
        upload(held, CONTENT);
        TempFileToken idle = storage.requestToken(request().setTokenLifetime(Duration.ofMillis(200)).build());
        upload(idle, CONTENT);
        TempFileToken live = storage.requestToken(request().build());
        upload(live, CONTENT);
        Path directory = workDirectory.resolve("temp-storage");
        Path stray = Files.createFile(directory.resolve("stray"));

        // The open reader is what keeps the expired held token and its file from the sweep.
        try (InputStream reader = storage.getReadStream(held)) {
            Thread.sleep(300);
            storage.removeExpired(storage::isExpired);
            // Orphan removal deletes files in the storage directory that belong to no token, such
            // as the stray file.
            storage.removeOrphanFiles();
            assertArrayEquals(CONTENT, reader.readAllBytes());
        }
        // Left: the files of the held and the live token; the idle token's file and the stray are
        // swept.
        assertEquals(2, directory.toFile().list().length);
        assertFalse(Files.exists(stray));
        assertArrayEquals(CONTENT, read(live));

        // Both maintenance tasks repeat for as long as the server runs.
        storage.startMaintenance();
        // Read by its private name; renaming the field breaks this test.
        Field executorField = FileTempStorage.class.getDeclaredField("maintenanceExecutor");
        executorField.setAccessible(true);
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) executorField.get(storage);
        // Exactly two periodic tasks: expiry removal and orphan removal.
        assertEquals(2, executor.getQueue().stream()
                .filter(task -> ((RunnableScheduledFuture<?>) task).isPeriodic())
                .count());
        storage.stopMaintenance();
    }

    private static TempFileTokenRequest.Builder request() {
        // A one-minute lifetime keeps ordinary tokens live for the whole test.
        return TempFileTokenRequest.builder().setTokenLifetime(Duration.ofMinutes(1));
    }

    private void upload(TempFileToken token, byte[] content) throws IOException {
        // The size and checksum checks fail on close, so try-with-resources makes this method
        // throw them.
        try (OutputStream writer = storage.getWriteStream(token)) {
            writer.write(content);
        }
    }

    private byte[] read(TempFileToken token) throws IOException {
        try (InputStream reader = storage.getReadStream(token)) {
            return reader.readAllBytes();
        }
    }
}
