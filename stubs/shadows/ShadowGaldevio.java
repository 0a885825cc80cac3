// Stand-in for the Xray core, the native library behind galdevio.Galdevio, which cannot load
// here: a Robolectric shadow of its native methods (registered in robolectric.properties). It
// takes a config the way the core's loader starts, as a JSON object, and keeps whether it runs.
package shadows;

import galdevio.Galdevio;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Galdevio.class)
public class ShadowGaldevio {
    private static volatile boolean running;

    @Implementation
    protected static void start(String config) throws Exception {
        testConfig(config);
        running = true;
    }

    @Implementation
    protected static void stop() {
        running = false;
    }

    @Implementation
    protected static boolean isRunning() {
        return running;
    }

    @Implementation
    protected static String version() {
        return "Xray core stand-in 1.0";
    }

    @Implementation
    protected static void testConfig(String config) throws Exception {
        new JSONObject(config);
    }
}
