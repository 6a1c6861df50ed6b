// Stand-in for the server's localization library.
module com.e1c.g5i18n
{
    exports com.e1c.g5.i18n;
}
