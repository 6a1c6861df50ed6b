// Stand-in for the server's public temp storage API: the token vanished or expired during the upload.
package com.e1c.g5rt.tempstorage.app.api;

import java.util.function.Supplier;

public class TempFileNotFoundIoException
        extends TempFileIoException {

    public TempFileNotFoundIoException(TempFileToken token, Supplier<String> message) {
        super(token, message);
    }
}
