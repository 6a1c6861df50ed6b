// Stand-in for the server's public temp storage API: the uploaded size differs from the requested one.
package com.e1c.g5rt.tempstorage.app.api;

import java.util.function.Supplier;

public class WrongFileSizeIoException
        extends TempFileIoException {

    public WrongFileSizeIoException(TempFileToken token, Supplier<String> message) {
        super(token, message);
    }
}
