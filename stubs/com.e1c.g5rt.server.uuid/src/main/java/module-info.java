// Stand-in for the server's source of UUIDs.
module com.e1c.g5rt.server.uuid
{
    exports com.e1c.g5rt.server.uuid;
}
