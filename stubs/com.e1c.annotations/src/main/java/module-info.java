// Stand-in for the server's nullness annotations.
module com.e1c.annotations
{
    exports com.e1c.annotations;
}
