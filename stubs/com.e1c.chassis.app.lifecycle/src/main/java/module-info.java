// Stand-in for the server's lifecycle: starts the temp storage and lets a person drive it.
module com.e1c.chassis.app.lifecycle
{
    requires spring.beans;
    requires spring.context;

    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.chassis.app.lifecycle.api;
    requires com.e1c.g5rt.server.uuid;
    requires com.e1c.g5rt.tempstorage.app.api;
    requires com.e1c.g5rt.server.service.tempstorage;
}
