/*
 * Delay-based congestion window controller. Each acknowledgement refines a slowly rising minimum
 * delay, a Jacobson/Karels smoothed RTT and variance used for the RTO, and a running sum of
 * samples. Once per interval, the interval's average delay is divided by the base delay, and the
 * adjustable part window2 moves by 4096 bytes to keep that ratio between the lower and upper
 * bounds. updateWindowSize then clamps window2 to the ceiling set through setCurrentWindowUsed,
 * adds MIN_WINDOW and pushes the result to the window consumer. The four-argument putAck measures
 * with one-way delay, the three-argument one with RTT.
 */
package org.zenrovel.cloud.network.congestion;

import java.util.function.Consumer;

public class Vegas2CongestionAlgorithm
        implements CongestionAlgorithm, DetnetCongestionAlgorithm {
    /**
     * Thresholds on the ratio of interval delay to base delay; while the ratio lies between them,
     * window2 is left unchanged.
     */
    private double delayUpperBound=1.2, delayLowerBound=1.15;
    /**
     * Multiplier applied in setCurrentWindowUsed to the window in use to form the ceiling for
     * window2.
     */
    private double burstLimit=1.2;
    private static final long BURST_TIME = 2_000_000L, BIAS = 1_000_000L;
    /**
     * Floor added on top of window2, so the window computed in updateWindowSize is never below
     * 16384.
     */
    private static long MIN_WINDOW=16384L;
    private Consumer<Long> windowControlConsumer;
    /**
     * Lower bound in nanoseconds (30 ms) on the variance term of the RTO.
     */
    private long MIN_RTTVAR = 30_000_000L;

    /**
     * Delay fields start at one second so that the first sample replaces the minima; the
     * Total/Count pairs accumulate samples for the current interval only.
     */
    private volatile long RTTMin = 1_000_000_000L, RTTVar=1_000_000_000L, RTTAvg=1_000_000_000L, RTTAvg2=1_000_000_000L, RTTTotal=0, RTTCount=0,
            RTO=1_000_000_000L, OWDTotal=0, OWDCount=0, OWDAvg2=1_000_000_000L, OWDMin=1_000_000_000L;
    /**
     * window2 is the adjustable part and window is the reported value; maxwindow is effectively
     * unbounded until setCurrentWindowUsed is called.
     */
    private volatile long window=MIN_WINDOW, window2=MIN_WINDOW, maxwindow=99999999999L;

    public Vegas2CongestionAlgorithm(){
        reset();

    }

    /**
     * Only window is restored and reported; window2, maxwindow and the delay statistics are kept.
     */
    @Override
    public void reset() {
        window = MIN_WINDOW;

        if(windowControlConsumer!=null){
            windowControlConsumer.accept(window);
        }
    }

    @Override
    public void setWindowControlConsumer(Consumer<Long> windowControlConsumer) {
        this.windowControlConsumer = windowControlConsumer;
    }

    /**
     * Start of the current measurement interval, first taken at construction.
     */
    private long RTTstartTime = System.nanoTime();

    @Override
    public void putAck(long packetSize, long RTTns, long OWDup, boolean ecn) {
        if(RTTns<0){
            throw new IllegalArgumentException("RTT:"+RTTns+" is negative!");
        }

        // ECN cuts window2 to three quarters at once, e.g. 40000 to 30000, and that value is
        // reported directly.
        if(ecn){
            window2 = Math.max(0,(window2*3)/4);

            if(windowControlConsumer!=null){
                windowControlConsumer.accept(window2);
            }
        }

        // A lower sample resets the base delay, while a higher one pulls it up by a thousandth of
        // the gap. E.g. 1000000 with a sample of 2000000 gives 1001000, so a lasting rise in delay
        // slowly raises the base.
        if(RTTns<=RTTMin){
            RTTMin = RTTns;
        }else {
            RTTMin = (RTTMin*999+RTTns)/1000;
        }

        if(OWDup<=OWDMin){
            OWDMin = OWDup;
        }else {
            OWDMin = (OWDMin*999+OWDup)/1000;
        }

        //Jacobson/Karels algorithm
        RTTVar = (RTTVar*3+Math.abs(RTTAvg-RTTns))/4;
        RTTAvg = (RTTAvg*7+RTTns)/8;
        // E.g. RTTAvg 10 ms and RTTVar 2 ms give max(30 ms, 8 ms), so the RTO is 40 ms.
        RTO=RTTAvg+Math.max(MIN_RTTVAR, RTTVar*4);

        RTTTotal += RTTns;
        RTTCount++;

        OWDTotal += OWDup;
        OWDCount++;

        long curr = System.nanoTime();
        // The interval is twice the base RTT with a 1 ms floor: a base of 5 ms gives 10 ms, and a
        // base of 0.2 ms gives 1 ms.
        if(curr-RTTstartTime > Math.max(1000_000, RTTMin*2)) {
            long RTTCountx = RTTCount;

            if(RTTCountx>0) {
                long currentRTT = RTTTotal / RTTCountx;
                RTTAvg2 = currentRTT;

                RTTTotal = 0;
                RTTCount = 0;
            }

            long OWDCountx = OWDCount;
            if(OWDCountx>0) {
                long currentOWD = OWDTotal / OWDCountx;
                OWDAvg2 = currentOWD;

                OWDTotal = 0;
                OWDCount = 0;
            }

            // The base delay is floored at 1 ms. E.g. an average of 1300000 over a base of 1000000
            // is 1.3, above 1.2, so window2 shrinks by 4096.
            double delayRatio = (double)OWDAvg2 / Math.max(1000_000L, OWDMin);
            if (delayRatio > delayUpperBound) {
                window2 -= 4096L;
            }else if (delayRatio < delayLowerBound) {
                window2 += 4096L;
            }

            updateWindowSize();
            // The next interval starts at this ACK's time, not at the old start plus the interval.
            RTTstartTime = curr;
        }
    }

    /**
     * Same procedure as the one-way-delay variant, but the interval ratio is RTTAvg2 over RTTMin.
     */
    @Override
    public void putAck(long packetSize, long RTTns, boolean ecn) {
        if(RTTns<0){
            throw new IllegalArgumentException("RTT:"+RTTns+" is negative!");
        }

        if(ecn){
            window2 = Math.max(0,(window2*3)/4);

            if(windowControlConsumer!=null){
                windowControlConsumer.accept(window2);
            }
        }

        if(RTTns<=RTTMin){
            RTTMin = RTTns;
        }else {
            RTTMin = (RTTMin*999+RTTns)/1000;
        }

        //Jacobson/Karels algorithm
        RTTVar = (RTTVar*3+Math.abs(RTTAvg-RTTns))/4;
        RTTAvg = (RTTAvg*7+RTTns)/8;
        RTO=RTTAvg+Math.max(MIN_RTTVAR, RTTVar*4);

        RTTTotal += RTTns;
        RTTCount++;

        long curr = System.nanoTime();
        if(curr-RTTstartTime > Math.max(1000_000, RTTMin*2)) {
            long RTTCountx = RTTCount;

            if(RTTCountx>0) {
                long currentRTT = RTTTotal / RTTCountx;
                RTTAvg2 = currentRTT;

                RTTTotal = 0;
                RTTCount = 0;
            }

            double delayRatio = (double)RTTAvg2 / Math.max(1000_000L, RTTMin);
            if (delayRatio > delayUpperBound) {
                window2 -= 4096L;
            }else if (delayRatio < delayLowerBound) {
                window2 += 4096L;
            }

            updateWindowSize();
            RTTstartTime = curr;
        }
    }

    /**
     * window2 is clamped to [0, maxwindow] before MIN_WINDOW is added, so the reported window lies
     * between MIN_WINDOW and maxwindow plus MIN_WINDOW.
     */
    private void updateWindowSize() {
        if(window2>=maxwindow) {
            window2 = maxwindow;
        }

        if(window2<0){
            window2=0;
        }

        window=window2 +MIN_WINDOW;

        if(windowControlConsumer!=null){
            windowControlConsumer.accept(window);
        }
    }

    @Override
    public void putLoss(long packetSize, long lossns, int losscounter) {
    }

    @Override
    public long getRTO() {
        return RTO;
    }

    /**
     * E.g. used 100000 with a burst limit of 1.2 gives a ceiling of 120000 + 16384 = 136384 for
     * window2.
     */
    @Override
    public void setCurrentWindowUsed(long used) {
        maxwindow = (long)(used*burstLimit)+MIN_WINDOW;
    }

    @Override
    public void setCurrentBandwidth(long bandwidth) {
    }

    /**
     * Uses the RTT statistics, which both putAck variants update, even when the window is driven
     * by one-way delay.
     */
    public double getCurrentDelayRatio() {
        return (double)RTTAvg2 / Math.max(1000_000L, RTTMin);
    }

    public long getBaseRTT() {
        return RTTMin;
    }

    public long getCurrentRTT() {
        return RTTAvg2;
    }

    @Override
    public void setUpperDelayBound(double upper) {
        this.delayUpperBound=upper;
    }

    @Override
    public void setLowerDelayBound(double lower) {
        this.delayLowerBound=lower;
    }

    @Override
    public void setBurstLimit(double limit) {
        this.burstLimit=limit;
    }

    @Override
    public String getName() {
        return "Vegas2";
    }
}
