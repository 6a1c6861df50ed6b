// Stand-in for the server's application instance API.
module com.e1c.chassis.app.instance.api
{
    exports com.e1c.chassis.app.instance.api;
}
