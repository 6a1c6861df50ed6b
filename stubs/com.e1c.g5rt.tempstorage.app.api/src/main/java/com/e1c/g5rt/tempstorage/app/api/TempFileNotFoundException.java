// Stand-in for the server's public temp storage API: no file stands under the token.
package com.e1c.g5rt.tempstorage.app.api;

public class TempFileNotFoundException
        extends TempStorageException {

    public TempFileNotFoundException(TempFileToken token) {
        super(token, () -> "Temp file token \"" + token + "\" is not found.", null);
    }
}
