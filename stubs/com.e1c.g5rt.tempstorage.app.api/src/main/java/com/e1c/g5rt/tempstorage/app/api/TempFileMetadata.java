// Stand-in for the server's public temp storage API: the name and size of an uploaded file.
package com.e1c.g5rt.tempstorage.app.api;

import com.e1c.chassis.gears.bytesize.ByteSize;

public final class TempFileMetadata {

    private final String fileName;
    private final ByteSize fileSize;

    private TempFileMetadata(Builder builder) {
        this.fileName = builder.fileName;
        this.fileSize = builder.fileSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getFileName() {
        return fileName;
    }

    public ByteSize getFileSize() {
        return fileSize;
    }

    public static final class Builder {

        private String fileName;
        private ByteSize fileSize;

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFileSize(ByteSize fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public TempFileMetadata build() {
            return new TempFileMetadata(this);
        }
    }
}
