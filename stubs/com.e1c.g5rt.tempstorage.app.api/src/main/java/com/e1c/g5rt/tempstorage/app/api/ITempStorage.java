// Stand-in for the server's public temp storage API: the storage that other parts of the server
// call.
package com.e1c.g5rt.tempstorage.app.api;

import java.io.InputStream;

public interface ITempStorage {

    TempFileToken requestToken(TempFileTokenRequest tokenRequest);

    TempStorageOutputStream getWriteStream(TempFileToken token);

    InputStream getReadStream(TempFileToken token);

    TempFileMetadata getFileMetadata(TempFileToken token);

    void delete(TempFileToken token);
}
