/*
 * Declares a Capacitor plugin named AppUpdate that adds no methods of its own.
 */
package ir.zenmelia.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
}
