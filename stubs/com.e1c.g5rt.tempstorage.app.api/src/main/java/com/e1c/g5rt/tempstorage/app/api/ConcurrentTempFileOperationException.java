// Stand-in for the server's public temp storage API: another operation holds the token.
package com.e1c.g5rt.tempstorage.app.api;

public class ConcurrentTempFileOperationException
        extends TempStorageException {

    public ConcurrentTempFileOperationException(TempFileToken token) {
        super(token, () -> "Temp file token \"" + token + "\" is used by another operation.", null);
    }
}
