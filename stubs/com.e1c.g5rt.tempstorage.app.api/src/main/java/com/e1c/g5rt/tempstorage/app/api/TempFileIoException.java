// Stand-in for the server's public temp storage API: an upload through the token failed.
package com.e1c.g5rt.tempstorage.app.api;

import java.util.function.Supplier;

public class TempFileIoException
        extends TempStorageException {

    public TempFileIoException(TempFileToken token, Supplier<String> message) {
        super(token, message, null);
    }
}
