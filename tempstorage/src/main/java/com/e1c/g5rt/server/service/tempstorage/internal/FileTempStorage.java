/*
 * Stores temporary files in a directory under the instance work directory and controls them
 * through tokens built from secure random strings. A token is requested, uploaded once through a
 * hashing write stream that checks checksum and size on close, and then read, inspected or
 * deleted. Each token maps to an immutable TempFileInfo, and every change swaps the whole value by
 * conditional replace or remove, so concurrent changes are detected instead of being overwritten.
 * Open read streams keep a token from expiring. One maintenance thread drops expired tokens and
 * later deletes files that no token refers to. The directory must be created before any upload or
 * maintenance runs.
 */
package com.e1c.g5rt.server.service.tempstorage.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.chassis.gears.time.Deadline;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLog;
import com.e1c.g5rt.server.uuid.UuidSource;
import com.e1c.g5rt.tempstorage.app.api.ConcurrentTempFileOperationException;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileIoException;
import com.e1c.g5rt.tempstorage.app.api.TempFileMetadata;
import com.e1c.g5rt.tempstorage.app.api.TempFileNotFoundException;
import com.e1c.g5rt.tempstorage.app.api.TempFileNotFoundIoException;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;
import com.e1c.g5rt.tempstorage.app.api.TempStorageException;
import com.e1c.g5rt.tempstorage.app.api.TempStorageOutputStream;
import com.e1c.g5rt.tempstorage.app.api.WrongFileSizeIoException;
import com.e1c.g5rt.tempstorage.app.api.WrongTempFileChecksumIoException;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.FileTempStorage")
class FileTempStorage
        implements ITempStorage {

    private static final Logger LOG = LoggerFactory.getLogger(FileTempStorage.class);
    private static final String TEMP_STORAGE_DIR_NAME = "temp-storage";

    /**
     * The read lock is held while a new file is created and its path registered in the map. The
     * orphan scan takes the write lock to snapshot referenced names, so a file it has listed is
     * either referenced in the snapshot or was never registered.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Values are immutable and updated only through replace(key, old, new) or remove(key, old), so
     * a change made by another thread makes the swap fail instead of being lost.
     */
    private final ConcurrentHashMap<TempFileToken, TempFileInfo> tokens = new ConcurrentHashMap<>();
    private final IInstance instance;
    private final UuidSource uuidSource;

    /**
     * Set by startMaintenance; stopMaintenance needs it to have run.
     */
    private ScheduledExecutorService maintenanceExecutor;

    /**
     * Set by createStorageDirectory; file creation and the orphan scan resolve paths against it,
     * so that activation must come first.
     */
    private Path storageDirectory;

    @Autowired
    FileTempStorage(IInstance instance, UuidSource uuidSource) {
        this.instance = instance;
        this.uuidSource = uuidSource;
    }

    @SneakyThrows
    @Activate("temp-storage-directory")
    @LifecycleGroup("InfrastructureComponents-Init")
    void createStorageDirectory() {
        // An existing directory is reused as is. Files left in it are named by no token, since the
        // map starts empty, so the first orphan pass deletes them.
        storageDirectory = instance.getWorkDirectory().resolve(TEMP_STORAGE_DIR_NAME);
        if (storageDirectory.toFile().exists()) {
            if (storageDirectory.toFile().isDirectory()) {
                // The directory exists.
                LifecycleLog.LOGGER.debug("Temp storage directory {} exists.", storageDirectory.toFile());
                return;
            }
            // A plain file with the directory's name is deleted first. Activation fails only if
            // the delete fails and the file is still there; a file that vanished in between falls
            // through to creation.
            if (!storageDirectory.toFile().delete() && storageDirectory.toFile().exists()) {
                // The directory doesn't exist but it can't be created because the file with the same name exists.
                LifecycleLog.LOGGER.debug(
                        "Temp storage directory {} doesn't exist but it can't be created because the file"
                                + " with the same name exists.",
                        storageDirectory.toFile()
                );
                throw new IOException(IMessageList.Messages.failedToCreateTempStorageDirectory(storageDirectory.toFile()));
            }
        }
        LifecycleLog.LOGGER.debug("Temp storage directory {} will be created.", storageDirectory.toFile());
        // createDirectories also creates any missing parent directories.
        Files.createDirectories(storageDirectory);
        LifecycleLog.LOGGER.debug("Temp storage directory {} created.", storageDirectory.toFile());
    }

    @Activate("temp-storage-maintenance")
    @LifecycleGroup("InfrastructureComponents-Init")
    void startMaintenance() {
        // A single thread runs both tasks, so the expired-token pass and the orphan-file pass
        // never overlap.
        maintenanceExecutor = Executors.newScheduledThreadPool(1, new DefaultThreadFactory(
                "temp-storage-maintenance",
                true
        ));

        // Runs 10 seconds after the previous run ends and drops tokens that are past their
        // deadline and not being read. Their files stay on disk until the orphan pass.
        maintenanceExecutor.scheduleWithFixedDelay(new NamedTask(
                "temp-storage-maintenance-expired-tokens-remover",
                (v) -> removeExpired(this::isExpired)
        ), 10, 10, TimeUnit.SECONDS);
        LifecycleLog.LOGGER.debug("Temp storage expired tokens removal task has been scheduled.");

        // Runs every 60 seconds and deletes files that no token references, which also reclaims
        // the files of expired, reset or deleted tokens.
        maintenanceExecutor.scheduleWithFixedDelay(new NamedTask(
                "temp-storage-maintenance-orphan-files-remover",
                (v) -> removeOrphanFiles()
        ), 60, 60, TimeUnit.SECONDS);
        LifecycleLog.LOGGER.debug("Temp storage orphan files removal task has been scheduled.");
    }

    @Deactivate("temp-storage-maintenance")
    void stopMaintenance() {
        // shutdownNow interrupts a running task and discards pending runs.
        maintenanceExecutor.shutdownNow();
        LifecycleLog.LOGGER.debug("Temp storage maintenance task has been shut down.");
    }

    @Nonnull
    @Override
    public TempFileToken requestToken(TempFileTokenRequest tokenRequest) {
        GearsPreconditions.checkArgument(tokenRequest != null, "tokenRequest must not be null.");

        TempFileToken token = TempFileToken.create(CryptoUtils.generateSecureRandomString());

        // The deadline starts now and is carried unchanged through every later state, so the
        // lifetime covers both upload and reading. For example, a 5-minute lifetime runs out 5
        // minutes after this call, however long the upload takes, unless a read stream is open
        // then.
        TempFileInfo tokenInfoNew = TempFileInfo.create(
                tokenRequest,
                Deadline.newTimeoutInstance(tokenRequest.getTokenLifetime().toMillis(), TimeUnit.MILLISECONDS)
        );
        tokens.put(token, tokenInfoNew);
        return token;
    }

    @SneakyThrows
    @Nonnull
    @Override
    public TempStorageOutputStream getWriteStream(TempFileToken token) {
        GearsPreconditions.checkArgument(token != null, "token must not be null.");

        TempFileInfo tokenInfo = tokens.get(token);

        // A missing token and an expired one both report not found, including an expired token
        // still in the map because the maintenance pass has not run yet.
        ensureExists(token, tokenInfo);

        // Only one upload per token: a token that is already uploading or available is rejected as
        // a concurrent operation.
        ensureTokenRequested(token, tokenInfo);

        TempFileInfo uploadInProgress;
        // Holding the read lock keeps the orphan scan from taking its snapshot between creating
        // the empty file and registering its path.
        lock.readLock().lock();
        try {
            uploadInProgress = tokenInfo.startUpload(newTempFilePath());
            // The swap fails if another thread changed or removed the entry after it was read. A
            // removed entry means not found and any other change means a concurrent operation; the
            // file just created then has no token and falls to the orphan pass.
            if (!tokens.replace(token, tokenInfo, uploadInProgress)) {
                throw tokens.get(token) == null ? new TempFileNotFoundException(token)
                        : new ConcurrentTempFileOperationException(token);
            }
        }
        finally {
            lock.readLock().unlock();
        }

        try {
            // Files.newOutputStream truncates the empty file that newTempFilePath reserved.
            OutputStream underlyingOutputStream = Files.newOutputStream(uploadInProgress.getFilePath());
            return new TokenOutputStream(underlyingOutputStream, token);
        }
        catch (IOException e) {
            // Rechecks the token so that a concurrent delete or expiry is reported as not found
            // rather than as a write failure.
            ensureExists(token, tokens.get(token));
            throw new TempStorageException(
                    token,
                    () -> IMessageList.Messages.failedToWrite(token.toString()),
                    e
            );
        }
    }

    @Nonnull
    @Override
    public InputStream getReadStream(TempFileToken token) {
        GearsPreconditions.checkArgument(token != null, "token must not be null.");

        TempFileInfo tokenInfo = tokens.get(token);
        ensureExists(token, tokenInfo);

        // Reads are allowed only after the upload has completed; a token that is still requested
        // or uploading reports not found.
        ensureAvailable(token, tokenInfo);

        // Raises the use count, which keeps isExpired false and makes delete fail until the stream
        // is closed.
        TempFileInfo updatedInfo = acquireForRead(token);
        try {
            return new TokenInputStream(
                    token,
                    Files.newInputStream(updatedInfo.getFilePath())
            );
        }
        catch (IOException e) {
            // The use taken above is returned before the error is reported; otherwise the token
            // could never expire or be deleted.
            releaseAfterRead(token);
            ensureExists(token, tokens.get(token));
            throw new TempStorageException(
                    token,
                    () -> IMessageList.Messages.failedToReadFile(token.toString()),
                    e
            );
        }
    }

    @Nonnull
    @Override
    public TempFileMetadata getFileMetadata(TempFileToken token) {
        GearsPreconditions.checkArgument(token != null, "token must not be null.");

        TempFileInfo tokenInfo = tokens.get(token);
        ensureExists(token, tokenInfo);

        ensureAvailable(token, tokenInfo);

        // The file size is read from the file on disk during this call.
        return tokenInfo.toMetadata();
    }

    @Override
    public void delete(TempFileToken token) {
        GearsPreconditions.checkArgument(token != null, "token must not be null.");

        TempFileInfo tokenInfo;
        // Retries until the observed value is removed unchanged. An unknown token, or one that
        // vanishes in the meantime, makes delete a no-op.
        do {
            tokenInfo = tokens.get(token);
            if (tokenInfo == null) {
                return;
            }
            // Open read streams block deletion. An upload in progress has a use count of zero and
            // is not blocked, and its later writes then fail the token check.
            if (tokenInfo.isInUse()) {
                throw new ConcurrentTempFileOperationException(token);
            }
        } while (!tokens.remove(token, tokenInfo));

        // Tokens removed before their upload started have no file. A failed delete is only logged,
        // and the orphan pass deletes the file later.
        if (tokenInfo.getFilePath() != null) {
            try {
                Files.deleteIfExists(tokenInfo.getFilePath());
            }
            catch (IOException e) {
                LOG.debug("Failed to delete the temporary file.", e);
            }
        }
    }

    /**
     * When scheduled, the predicate is isExpired. Removing a token here does not touch its file,
     * which is left for removeOrphanFiles.
     */
    void removeExpired(Predicate<TempFileInfo> tokenExpired) {
        // Iterates a copy of the keys; removal uses the observed value so a token updated
        // concurrently is left alone, and one deleted meanwhile is skipped.
        for (TempFileToken token : new HashSet<>(tokens.keySet())) {
            TempFileInfo tokenInfo = tokens.get(token);
            if (tokenInfo != null && tokenExpired.test(tokenInfo)) {
                tokens.remove(token, tokenInfo);
            }
        }
    }

    void removeOrphanFiles() {
        try {
            // Files are listed before the write lock is taken. A file from newTempFilePath that
            // shows up in this listing has its path registered by the time the lock is held,
            // unless its registration failed.
            File[] files = storageDirectory.toFile().listFiles();
            // listFiles returns null when the directory is missing or cannot be read, and then
            // there is nothing to clean.
            if (files == null) {
                return;
            }
            lock.writeLock().lock();
            Set<String> referencedFileNames;
            try {
                referencedFileNames = tokens.values().stream()
                        .map(TempFileInfo::getFilePath)
                        // Tokens whose upload has not started yet have no file.
                        .filter(Objects::nonNull)
                        .map(filePath -> filePath.toFile().getName())
                        .collect(Collectors.toSet());
            }
            finally {
                lock.writeLock().unlock();
            }
            // Plain names are compared because every token file sits directly in the storage
            // directory.
            for (File file : files) {
                if (!referencedFileNames.contains(file.getName())) {
                    try {
                        Files.deleteIfExists(file.toPath());
                    }
                    catch (IOException e) {
                        LOG.debug(
                                "Failed to delete the temporary file.",
                                e
                        );
                    }
                }
            }
        }
        catch (Exception e) {
            // Failures are only logged, and the whole pass runs again on the next schedule.
            LOG.debug(
                    "Failed to examine the working directory for orphan files.",
                    e
            );
        }
    }

    /**
     * An open read stream keeps a token alive past its deadline; the token expires once its last
     * stream is closed.
     */
    boolean isExpired(TempFileInfo tokenInfo) {
        return tokenInfo.getDeadline().isMissed() && !tokenInfo.isInUse();
    }

    /**
     * Returns the token to TOKEN_REQUESTED with the same request and deadline and no file, so the
     * upload can be repeated; the old file is left to the orphan pass. The swap is skipped if the
     * entry has changed in the meantime.
     */
    private void resetToken(TempFileToken token, TempFileInfo tokenInfo) {
        TempFileInfo updatedTokenInfo = TempFileInfo.create(tokenInfo.getRequest(), tokenInfo.getDeadline());

        tokens.replace(token, tokenInfo, updatedTokenInfo);
    }

    /**
     * Moves UPLOAD_IN_PROGRESS to AVAILABLE; finishUpload floors the use count, so it stays 0.
     */
    private void completeUpload(TempFileToken token, TempFileInfo tokenInfo) {
        TempFileInfo updatedTokenInfo = tokenInfo.finishUpload();

        // A failed swap reports not found if the token is gone or expired, and a token conflict
        // otherwise.
        if (!tokens.replace(token, tokenInfo, updatedTokenInfo)) {
            ensureValid(token, tokens.get(token));
            throw new TempFileNotFoundIoException(
                    token,
                    () -> IMessageList.Messages.tokenConflict(token.toString())
            );
        }
    }

    private void ensureExists(TempFileToken token, TempFileInfo tokenInfo) {
        if (tokenInfo == null) {
            throw new TempFileNotFoundException(token);
        }
        if (isExpired(tokenInfo)) {
            throw new TempFileNotFoundException(token);
        }
    }

    private void ensureTokenRequested(TempFileToken token, TempFileInfo tokenInfo) {
        if (tokenInfo.getState() != TempFileInfo.State.TOKEN_REQUESTED) {
            throw new ConcurrentTempFileOperationException(token);
        }
    }

    private void ensureAvailable(TempFileToken token, TempFileInfo tokenInfo) {
        if (tokenInfo.getState() != TempFileInfo.State.AVAILABLE) {
            throw new TempFileNotFoundException(token);
        }
    }

    /**
     * The checksum is checked before the size, and only the checks the request asks for are run.
     * Either mismatch resets the token, so the client can upload again before the deadline.
     */
    private void verifyContent(TempFileToken token, TempFileInfo tokenInfo, String digest) {
        if (tokenInfo.getRequest().isSha256Specified() && !tokenInfo.matchesChecksum(digest)) {
            // Return the token to the "token requested" state so that the upload can be repeated.
            TempFileInfo updatedTokenInfo = TempFileInfo.create(tokenInfo.getRequest(), tokenInfo.getDeadline());
            tokens.replace(token, tokenInfo, updatedTokenInfo);
            throw new WrongTempFileChecksumIoException(
                    token,
                    () -> IMessageList.Messages.wrongSha256(token.toString())
            );
        }

        // The length comes from the file on disk after the stream has been closed.
        if (tokenInfo.getRequest().isKnownSize() && tokenInfo.hasWrongSize()) {
            resetToken(token, tokenInfo);
            throw new WrongFileSizeIoException(
                    token,
                    () -> IMessageList.Messages.wrongFileSize(token.toString())
            );
        }
    }

    /**
     * Applies the same test as ensureExists but throws the IO variant; it is used on the
     * write-stream path.
     */
    private void ensureValid(TempFileToken token, @Nullable TempFileInfo tokenInfo) {
        if (tokenInfo == null || isExpired(tokenInfo)) {
            throw new TempFileNotFoundIoException(
                    token,
                    () -> IMessageList.Messages.tokenNotFound(token.toString())
            );
        }
    }

    /**
     * In this compare-and-replace loop each retry rereads and revalidates the entry, so a token
     * deleted, expired or changed between attempts fails instead of being counted. For example,
     * two readers both see count 0; one swap wins with 1 and the other retries, going from 1 to 2.
     */
    private TempFileInfo acquireForRead(TempFileToken token) {
        TempFileInfo tokenInfo;
        TempFileInfo updatedTokenInfo;
        do {
            tokenInfo = tokens.get(token);
            ensureExists(token, tokenInfo);
            ensureAvailable(token, tokenInfo);
            updatedTokenInfo = tokenInfo.acquireUse();
        } while (!tokens.replace(token, tokenInfo, updatedTokenInfo));
        return updatedTokenInfo;
    }

    /**
     * Lowers the count through finishUpload, which keeps an AVAILABLE entry AVAILABLE and never
     * goes below zero. A removed token needs no release.
     */
    private void releaseAfterRead(TempFileToken token) {
        TempFileInfo tokenInfo;
        TempFileInfo updatedTokenInfo;
        do {
            tokenInfo = tokens.get(token);
            if (tokenInfo == null) {
                return;
            }
            updatedTokenInfo = tokenInfo.finishUpload();
        } while (!tokens.replace(token, tokenInfo, updatedTokenInfo));
    }

    /**
     * The checked exception is wrapped because every Java platform must provide SHA-256.
     */
    private static MessageDigest createSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException("SHA-256 is not supported", e);
        }
    }

    /**
     * Files.createFile fails when the name exists, so creating the empty file reserves a unique
     * name; a collision just draws a new UUID. Other IO errors are rethrown unchecked to the
     * caller of getWriteStream.
     */
    private Path newTempFilePath() {
        while (true) {
            try {
                Path newPath = storageDirectory.resolve(uuidSource.newUuid().toString());
                Files.createFile(newPath);
                return newPath;
            }
            catch (FileAlreadyExistsException e) {
                // The name is taken; try another UUID.
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Runs a maintenance action under a descriptive thread name and restores the previous name
     * afterwards. Exceptions are logged and swallowed, because one escaping a task given to
     * scheduleWithFixedDelay would cancel all its later runs.
     */
    static final class NamedTask
            implements Runnable
    {
        private final String threadName;
        private final Consumer<Void> action;

        NamedTask(String threadName, Consumer<Void> action) {
            this.threadName = threadName;
            this.action = action;
        }

        @Override
        public void run() {
            String prevName = Thread.currentThread().getName();
            try {
                Thread.currentThread().setName(threadName);
                action.accept(null);
            }
            catch (Exception e) {
                LOG.warn(IMessageList.Messages.cleanupFailure(), e);
            }
            finally {
                Thread.currentThread().setName(prevName);
            }
        }
    }

    /**
     * Wraps a file stream so that closing it releases the token's read use. Every read, skip and
     * transfer method is forwarded so that bulk operations use the file stream's own versions
     * instead of InputStream's byte-by-byte defaults.
     */
    private class TokenInputStream
            extends InputStream {

        private final TempFileToken token;
        private final InputStream delegate;
        /**
         * Prevents a second release, which would lower the count belonging to another reader.
         */
        private final AtomicBoolean released = new AtomicBoolean();

        TokenInputStream(TempFileToken token, InputStream delegate) {
            this.token = token;
            this.delegate = delegate;
        }

        @Override public int read(byte[] b) throws IOException {
            return delegate.read(b);
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            return delegate.read(b, off, len);
        }

        @Override public byte[] readAllBytes() throws IOException {
            return delegate.readAllBytes();
        }

        @Override public byte[] readNBytes(int len) throws IOException {
            return delegate.readNBytes(len);
        }

        @Override public int readNBytes(byte[] b, int off, int len) throws IOException {
            return delegate.readNBytes(b, off, len);
        }

        @Override public long skip(long n) throws IOException {
            return delegate.skip(n);
        }

        @Override public int available() throws IOException {
            return delegate.available();
        }

        @Override public synchronized void mark(int readlimit) {
            delegate.mark(readlimit);
        }

        @Override public synchronized void reset() throws IOException {
            delegate.reset();
        }

        @Override public boolean markSupported() {
            return delegate.markSupported();
        }

        @Override public long transferTo(OutputStream out) throws IOException {
            return delegate.transferTo(out);
        }

        @Override
        public int read() throws IOException {
            return delegate.read();
        }

        @SneakyThrows
        @Override
        public void close() {
            @Nullable IOException closeException = null;
            try {
                delegate.close();
            }
            catch (IOException e) {
                closeException = e;
            }

            // Release the read use of the token once, even if closing the file failed.
            if (released.compareAndSet(false, true)) {
                releaseAfterRead(token);
            }

            if (closeException != null) {
                // The close error is rethrown only after the release; SneakyThrows lets it pass
                // although close declares no exception.
                throw closeException;
            }
        }
    }

    /**
     * Hashes every written byte with SHA-256 through TempStorageOutputStream. On the first close
     * it validates the upload and publishes the token as available.
     */
    private class TokenOutputStream
            extends TempStorageOutputStream {

        private final TempFileToken token;
        private final AtomicBoolean closed = new AtomicBoolean();

        TokenOutputStream(OutputStream underlyingStream, TempFileToken token) {
            super(underlyingStream, createSha256Digest());
            this.token = token;
        }

        @Override
        public void write(int b) {
            // Each write and flush first confirms the token still exists and has not expired, so
            // writing stops once the token is deleted or its deadline passes.
            checkWritable();
            super.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            checkWritable();
            super.write(b, off, len);
        }

        @Override
        public void write(byte[] b) {
            checkWritable();
            super.write(b);
        }

        @Override
        public void flush() {
            checkWritable();
            super.flush();
        }

        @Override
        public void close() {
            // Only the first close completes the upload; a repeated close has no effect.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            try {
                super.close();
            }
            catch (IOException e) {
                // If closing the file fails, the token goes back to TOKEN_REQUESTED for a retry.
                // If it is already gone or expired, that is reported as not found instead.
                TempFileInfo fileInfo = tokens.get(token);
                ensureValid(token, fileInfo);
                resetToken(token, fileInfo);
                TempFileIoException exception = new TempFileIoException(
                        token,
                        () -> IMessageList.Messages.failedToWrite(token.toString())
                );
                exception.addSuppressed(e);
                throw exception;
            }
            // The order matters: the digest is finished, the token is revalidated and the content
            // checked against the request, and only then does the entry become AVAILABLE.
            TempFileInfo fileInfo = tokens.get(token);
            String digest = computeChecksum();
            ensureValid(token, fileInfo);
            verifyContent(token, fileInfo, digest);
            completeUpload(token, fileInfo);
        }

        /**
         * Renders the digest as lowercase hex, two characters per byte, so 64 for SHA-256. For
         * example, byte 0x0A gives "a", padded to "0a", and byte -1 masked with 0xFF gives "ff".
         * matchesChecksum compares with equals, so the requested value must use the same lowercase
         * form.
         */
        private String computeChecksum() {
            byte[] digestBytes = getMessageDigest().digest();
            StringBuilder hexBuilder = new StringBuilder();
            for (byte digestByte : digestBytes) {
                String hexString = Integer.toHexString(0xFF & digestByte);
                if (hexString.length() == 1) {
                    hexBuilder.append('0');
                }
                hexBuilder.append(hexString);
            }
            return hexBuilder.toString();
        }

        /**
         * On a failed check the underlying stream is closed before the error propagates, with any
         * close error attached as suppressed.
         */
        @SneakyThrows
        private void checkWritable() {
            TempFileInfo fileInfo = tokens.get(token);
            try {
                if (false) {
                    throw (IOException) null;
                }
                ensureValid(token, fileInfo);
            }
            catch (IOException e) {
                try {
                    super.close();
                }
                catch (IOException e2) {
                    e.addSuppressed(e2);
                }
                throw e;
            }
        }
    }
}
