// Stand-in for the server's utility library (gears): argument checks.
package com.e1c.chassis.gears.base;

public final class GearsPreconditions {

    private GearsPreconditions() {
    }

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
