// Stand-in for the server's public temp storage API: a write stream that feeds every byte into a
// digest too.
package com.e1c.g5rt.tempstorage.app.api;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import lombok.SneakyThrows;

public class TempStorageOutputStream
        extends OutputStream {

    private final OutputStream out;
    private final MessageDigest messageDigest;

    public TempStorageOutputStream(OutputStream out, MessageDigest messageDigest) {
        this.out = out;
        this.messageDigest = messageDigest;
    }

    public MessageDigest getMessageDigest() {
        return messageDigest;
    }

    @SneakyThrows
    @Override
    public void write(int b) {
        out.write(b);
        messageDigest.update((byte) b);
    }

    @SneakyThrows
    @Override
    public void write(byte[] b, int off, int len) {
        out.write(b, off, len);
        messageDigest.update(b, off, len);
    }

    @SneakyThrows
    @Override
    public void write(byte[] b) {
        out.write(b);
        messageDigest.update(b);
    }

    @SneakyThrows
    @Override
    public void flush() {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
