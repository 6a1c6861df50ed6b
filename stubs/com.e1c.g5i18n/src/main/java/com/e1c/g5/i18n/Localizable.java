// Stand-in for the server's localization library: marks an interface of messages.
package com.e1c.g5.i18n;

public @interface Localizable {
}
