// Stand-in for the server's public temp storage API.
module com.e1c.g5rt.tempstorage.app.api
{
    requires static lombok;
    requires transitive com.e1c.chassis.gears;

    exports com.e1c.g5rt.tempstorage.app.api;
}
