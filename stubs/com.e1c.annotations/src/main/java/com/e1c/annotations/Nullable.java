// Stand-in for the server's nullness annotations.
package com.e1c.annotations;

public @interface Nullable {
}
