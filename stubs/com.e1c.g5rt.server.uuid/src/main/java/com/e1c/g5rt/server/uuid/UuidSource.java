// Stand-in for the server's source of UUIDs; the server hands in the source.
package com.e1c.g5rt.server.uuid;

import java.util.UUID;

public interface UuidSource {

    UUID newUuid();
}
