// Stand-in for the server's utility library (gears): a size in bytes.
package com.e1c.chassis.gears.bytesize;

import java.math.BigInteger;

public final class ByteSize {

    private final BigInteger bytes;

    private ByteSize(BigInteger bytes) {
        this.bytes = bytes;
    }

    public static ByteSize fromBytes(BigInteger bytes) {
        return new ByteSize(bytes);
    }

    public BigInteger toBytes() {
        return bytes;
    }
}
