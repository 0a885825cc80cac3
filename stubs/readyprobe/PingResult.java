// Part of the readyprobe replacement (see Readyprobe.java): the result of tcpPing.
package readyprobe;

import java.util.List;
import java.util.stream.Collectors;

public final class PingResult {
    private final List<Double> rtts;
    private final long count;

    PingResult(List<Double> rtts, long count) {
        this.rtts = rtts;
        this.count = count;
    }

    /** Mean RTT in ms of the connects that succeeded; 0 when none did. */
    public double getAvg() {
        return rtts.stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }

    /** Percent of the connects that failed. */
    public double getLoss() {
        return count == 0 ? 0 : (count - rtts.size()) * 100.0 / count;
    }

    /** Mean absolute difference of consecutive RTTs. */
    public double getJitter() {
        double sum = 0;
        for (int i = 1; i < rtts.size(); i++) sum += Math.abs(rtts.get(i) - rtts.get(i - 1));
        return rtts.size() < 2 ? 0 : sum / (rtts.size() - 1);
    }

    public String getRTTsCsv() {
        return rtts.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
