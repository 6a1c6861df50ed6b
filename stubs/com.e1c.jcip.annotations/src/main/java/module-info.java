// Stand-in for the server's module that hands on net.jcip's annotations; it holds no class.
module com.e1c.jcip.annotations
{
    requires transitive jcip.annotations;
}
