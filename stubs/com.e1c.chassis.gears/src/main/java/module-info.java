// Stand-in for the server's utility library (gears).
module com.e1c.chassis.gears
{
    exports com.e1c.chassis.gears.base;
    exports com.e1c.chassis.gears.bytesize;
    exports com.e1c.chassis.gears.concurrent;
    exports com.e1c.chassis.gears.time;
}
