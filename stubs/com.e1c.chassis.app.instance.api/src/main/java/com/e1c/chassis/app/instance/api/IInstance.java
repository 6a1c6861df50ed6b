// Stand-in for the server's application instance API; the server hands in the instance.
package com.e1c.chassis.app.instance.api;

import java.nio.file.Path;

public interface IInstance {

    Path getWorkDirectory();
}
