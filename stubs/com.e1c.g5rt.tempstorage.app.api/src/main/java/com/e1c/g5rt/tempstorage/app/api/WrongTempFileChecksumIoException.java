// Stand-in for the server's public temp storage API: the uploaded SHA-256 differs from the requested one.
package com.e1c.g5rt.tempstorage.app.api;

import java.util.function.Supplier;

public class WrongTempFileChecksumIoException
        extends TempFileIoException {

    public WrongTempFileChecksumIoException(TempFileToken token, Supplier<String> message) {
        super(token, message);
    }
}
