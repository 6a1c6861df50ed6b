// Stand-in for the server's public temp storage API: a failure of the storage on a token.
package com.e1c.g5rt.tempstorage.app.api;

import java.util.function.Supplier;

public class TempStorageException
        extends RuntimeException {

    private final TempFileToken token;
    private final Supplier<String> message;

    public TempStorageException(TempFileToken token, Supplier<String> message, Throwable cause) {
        super(cause);
        this.token = token;
        this.message = message;
    }

    public TempFileToken getToken() {
        return token;
    }

    @Override
    public String getMessage() {
        return message.get();
    }
}
