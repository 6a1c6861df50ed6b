/*
 * Holds an immutable snapshot of one token's request, deadline, file path, state and read count.
 * Each transition returns a new instance, which FileTempStorage swaps into its map by
 * compare-and-replace. States run from TOKEN_REQUESTED to UPLOAD_IN_PROGRESS, where startUpload
 * binds the file, and then to AVAILABLE through finishUpload; while AVAILABLE, acquireUse and
 * finishUpload raise and lower the read count. A transition from the wrong state throws
 * IllegalArgumentException.
 */
package com.e1c.g5rt.server.service.tempstorage.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.time.Deadline;
import com.e1c.g5rt.tempstorage.app.api.TempFileMetadata;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;

import java.math.BigInteger;
import java.nio.file.Path;

import net.jcip.annotations.Immutable;

@Immutable
final class TempFileInfo {

    static TempFileInfo create(TempFileTokenRequest tokenRequest, Deadline deadline) {
        if (tokenRequest == null) {
            throw new IllegalArgumentException("tokenRequest must not be null.");
        }
        // A new token has no file and no readers.
        return new TempFileInfo(tokenRequest, deadline, null, State.TOKEN_REQUESTED, 0);
    }

    private final TempFileTokenRequest request;
    private final Deadline deadline;
    /**
     * Null until the upload starts.
     */
    private final @Nullable Path filePath;
    /**
     * Number of open readers; any nonzero value blocks expiry and deletion.
     */
    private final int useCount;
    private final State state;

    private TempFileInfo(TempFileTokenRequest request, Deadline deadline, @Nullable Path filePath, State state,
            int useCount)
    {
        this.request = request;
        this.deadline = deadline;
        this.useCount = useCount;
        this.filePath = filePath;
        this.state = state;
    }

    @Nonnull
    TempFileInfo startUpload(Path filePath) {
        if (state != State.TOKEN_REQUESTED) {
            throw new IllegalArgumentException(
                    "Wrong tokenInfo status. Must be " + State.TOKEN_REQUESTED + ", actual is " + state
            );
        }
        if (filePath == null) {
            throw new IllegalArgumentException("file must not be null.");
        }
        // The use count starts again at 0 for the upload.
        return new TempFileInfo(
                request,
                deadline,
                filePath,
                State.UPLOAD_IN_PROGRESS,
                0
        );
    }

    @Nonnull
    TempFileInfo finishUpload() {
        if (state != State.UPLOAD_IN_PROGRESS && state != State.AVAILABLE) {
            throw new IllegalArgumentException(
                    "Wrong tokenInfo status. Must be " + State.UPLOAD_IN_PROGRESS + " or " + State.AVAILABLE
                            + " , actual is " + state
            );
        }
        // Used both to end an upload and to release a read: a count of 2 becomes 1, and 0 stays 0
        // because the result is floored.
        return new TempFileInfo(request, deadline, filePath, State.AVAILABLE, Math.max(0, useCount - 1));
    }

    @Nonnull
    TempFileInfo acquireUse() {
        if (state != State.AVAILABLE) {
            throw new IllegalArgumentException(
                    "Wrong tokenInfo status. Must be " + State.AVAILABLE + " , actual is " + state
            );
        }
        return new TempFileInfo(request, deadline, filePath, State.AVAILABLE, useCount + 1);
    }

    @Nonnull
    TempFileTokenRequest getRequest() {
        return request;
    }

    Deadline getDeadline() {
        return deadline;
    }

    boolean isInUse() {
        return useCount > 0;
    }

    @Nullable
    Path getFilePath() {
        return filePath;
    }

    TempFileMetadata toMetadata() {
        if (state != State.AVAILABLE) {
            throw new UnsupportedOperationException("File metadata may be accessed after the upload is completed.");
        }
        // The size is read from the file on each call rather than stored.
        return TempFileMetadata.builder()
                .setFileName(request.isNameSpecified() ? request.getFileName() : null)
                .setFileSize(ByteSize.fromBytes(BigInteger.valueOf(filePath.toFile().length())))
                .build();
    }

    @Nonnull
    State getState() {
        return state;
    }

    boolean matchesChecksum(String checksum) {
        if (checksum == null) {
            throw new IllegalArgumentException("checksum must not be null.");
        }
        if (!request.isSha256Specified()) {
            throw new UnsupportedOperationException("Token was created without the checksum.");
        }
        // Exact, case-sensitive comparison with the hex string the request carries.
        return request.getSha256().equals(checksum);
    }

    boolean hasWrongSize() {
        // Needs a file path and a requested size, so the caller checks isKnownSize first; it
        // compares the file's length in bytes with the requested size.
        return getFilePath().toFile().length() != getRequest().getSize().toBytes().longValue();
    }

    enum State {
        TOKEN_REQUESTED,
        UPLOAD_IN_PROGRESS,
        AVAILABLE
    }

}
