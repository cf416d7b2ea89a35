/*
 * Sets the sending rate and window from a bandwidth estimate multiplied by a gain, and separately
 * tracks round-trip latency to produce a retransmission timeout. setCurrentBandwidth keeps a
 * peak-holding bandwidth estimate, derives speed and window from it and pushes both to the
 * registered consumers. putAck updates the minimum, smoothed and variance latency estimates under
 * the object lock, and getRTO returns the timeout derived from them. Consumers must be registered
 * before reset or setCurrentBandwidth, or those updates reach no one.
 */
package org.zenrovel.cloud.network.congress;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class BBRCongressAlgorithm implements CongressAlgorithm{
	private static final long BURST_TIME = 5_000_000;
	private static final long BIAS=1000000;
	private static long MIN_SPEED=0x40000L;
	private static long MIN_WINDOW=0x2000L;
	private Consumer<Long> windowControlConsumer;
	private BiConsumer<Long,Long> speedControlConsumer;
	private AtomicBoolean firstUpdate=new AtomicBoolean(true);
	private long MIN_RTTVAR=30_000_000;
	private volatile long RTTMin=1_000_000_000;
	private volatile long RTTVar=1_000_000_000;
	private volatile long RTTAvg=1_000_000_000;
	private volatile long RTTAvg2=1_000_000_000;
	private volatile long RTTTotal=0;
	private volatile long RTTCount=0;
	private volatile long RTO=1_000_000_000;
	private volatile long window=MIN_WINDOW;
	private volatile long speed=MIN_SPEED;
	private volatile long maxwindow=99999999999L;
	private long congressSpeed=MIN_SPEED;
	
	/**
	 * 2/ln 2 is about 2.885; reset restores gain to this value.
	 */
	private double MAX_GAIN=2/Math.log(2);
	private double MIN_GAIN=0.9;
	private double gain=MAX_GAIN;
	
	@Override
	public void reset() {
		window=MIN_WINDOW;
		if(windowControlConsumer!=null)windowControlConsumer.accept(window);
		speed=MIN_SPEED;
		if(speedControlConsumer!=null)speedControlConsumer.accept(speed,BURST_TIME);
		gain=MAX_GAIN;
	}
	@Override
	public void setWindowControlConsumer(Consumer<Long> windowControlConsumer) {
		this.windowControlConsumer=windowControlConsumer;
		
	}
	@Override
	public void setSpeedControlConsumer(BiConsumer<Long, Long> speedControlConsumer) {
		this.speedControlConsumer = speedControlConsumer;
		
	}
	private long RTTstartTime=System.nanoTime();
	
	@Override
	public synchronized void putAck(long packetSize,long latencyns, boolean ecn) {
		// RTTMin falls at once to any lower sample but rises only slowly: from 10 ms, a 20 ms
		// sample gives (10*9999+20)/10000, about 10.001 ms.
		if(latencyns<=RTTMin) {
			RTTMin=latencyns;
		}else {
			RTTMin=(RTTMin*9999+latencyns)/10000;
		}
		// The first sample seeds the average with itself and the variance with half of it, so the
		// smoothing does not start from the 1 s defaults.
		if(firstUpdate.compareAndSet(true, false)) {
			RTTAvg=latencyns;
			RTTVar=latencyns/2;
			RTTAvg2=latencyns;
		}else {
			RTTVar=(RTTVar*3+Math.abs(RTTAvg-latencyns))/4;
			RTTAvg=(RTTAvg*7+latencyns)/8;
		}
		// Example: average 100 ms and variance 5 ms give 4*5 = 20 ms, which is below the 30 ms
		// floor, so RTO is 130 ms.
		RTO=RTTAvg+Math.max(MIN_RTTVAR, RTTVar*4);
		
		RTTTotal+=latencyns;
		RTTCount++;
		long curr=System.nanoTime();
		if(curr-RTTstartTime>RTTMin) {
			if(RTTCount>0) {
				RTTAvg2=(RTTAvg2+RTTTotal/RTTCount)/2;
				RTTTotal=0;
				RTTCount=0;
			}
			double excepted=(double)window/(Math.max(BIAS, RTTMin));
			double actual=(double)window/(RTTAvg2);
			double diff=(excepted-actual)*Math.max(BIAS, RTTMin);
			
			RTTstartTime=curr;
		}
		
	}

	@Override
	public void putLoss(long packetSize,long lossns,int losscounter) {
	}

	@Override
	public long getRTO() {
		return RTO;
	}

	@Override
	public void setCurrentWindowUsed(long used) {
		
	}

	@Override
	public void setCurrentBandwidth(long bandwidth) {
		// The estimate jumps up to any higher reading, but a lower reading moves it only 1% of the
		// way down, so brief dips barely lower the rate.
		if(bandwidth>=congressSpeed)congressSpeed=bandwidth;
		else congressSpeed=(congressSpeed*99+bandwidth)/100;
		speed=Math.max(MIN_SPEED,(long)(congressSpeed*gain));
		// Rate times max(3 ms, RTTMin) in nanoseconds over 1e9 gives bytes per round trip:
		// 1,000,000 per second times gain 2.885 over a 50 ms RTTMin is 144,250, floored at
		// MIN_WINDOW (8192).
		window=Math.max(Math.max(MIN_SPEED, (long)(congressSpeed*gain))*Math.max(BIAS*3,RTTMin)/1000000000,MIN_WINDOW);
		if(windowControlConsumer!=null)windowControlConsumer.accept(window);
		if(speedControlConsumer!=null)speedControlConsumer.accept(speed,BURST_TIME);
	}
	
}
