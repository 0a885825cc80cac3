/*
 * Exposes static native calls to start, stop, check and validate a config-driven core, with the
 * static block setting up Seq and then this class's natives before any call runs.
 */
package galdevio;

import go.Seq;

/**
 * gomobile binding for the Xray core native library.
 */
public abstract class Galdevio {
    static {
        Seq.touch();
        _init();
    }

    private Galdevio() {
    }

    private static native void _init();

    /**
     * The empty body just forces the class to load, which runs the static initializer ahead of the
     * first native call.
     */
    public static void touch() {
    }

    public static native void start(String config) throws Exception;

    public static native void stop() throws Exception;

    public static native boolean isRunning();

    public static native String version();

    public static native void testConfig(String config) throws Exception;
}
