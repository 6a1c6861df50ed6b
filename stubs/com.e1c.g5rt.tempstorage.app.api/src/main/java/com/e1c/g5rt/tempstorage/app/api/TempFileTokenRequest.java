// Stand-in for the server's public temp storage API: what a caller knows of the file it will
// upload, and how long its token lives.
package com.e1c.g5rt.tempstorage.app.api;

import com.e1c.chassis.gears.bytesize.ByteSize;

import java.time.Duration;
import java.util.Objects;

public final class TempFileTokenRequest {

    private final String fileName;
    private final ByteSize size;
    private final String sha256;
    private final Duration tokenLifetime;

    private TempFileTokenRequest(Builder builder) {
        this.fileName = builder.fileName;
        this.size = builder.size;
        this.sha256 = builder.sha256;
        this.tokenLifetime = Objects.requireNonNull(builder.tokenLifetime, "tokenLifetime must be set.");
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isNameSpecified() {
        return fileName != null;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isKnownSize() {
        return size != null;
    }

    public ByteSize getSize() {
        return size;
    }

    public boolean isSha256Specified() {
        return sha256 != null;
    }

    /**
     * Lower-case hex, as the storage computes it.
     */
    public String getSha256() {
        return sha256;
    }

    public Duration getTokenLifetime() {
        return tokenLifetime;
    }

    public static final class Builder {

        private String fileName;
        private ByteSize size;
        private String sha256;
        private Duration tokenLifetime;

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setSize(ByteSize size) {
            this.size = size;
            return this;
        }

        public Builder setSha256(String sha256) {
            this.sha256 = sha256;
            return this;
        }

        public Builder setTokenLifetime(Duration tokenLifetime) {
            this.tokenLifetime = tokenLifetime;
            return this;
        }

        public TempFileTokenRequest build() {
            return new TempFileTokenRequest(this);
        }
    }
}
