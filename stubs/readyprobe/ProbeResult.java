// Part of the readyprobe replacement (see Readyprobe.java): the result of probeInternet.
package readyprobe;

public final class ProbeResult {
    boolean generate204OK;
    boolean googleOK;
    long firstByteMs = -1;

    ProbeResult() {
    }

    public boolean getGenerate204OK() {
        return generate204OK;
    }

    public boolean getGoogleOK() {
        return googleOK;
    }

    /** Milliseconds from a request to the first byte of its reply; -1 when no reply came. */
    public long getFirstByteMs() {
        return firstByteMs;
    }
}
