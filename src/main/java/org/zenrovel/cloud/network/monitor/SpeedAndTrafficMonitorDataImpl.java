/*
 * Counts upload and download traffic per packet in two samplers, then on each update() moves each
 * sampler's delta into a TimestampMonitor as one timestamped entry per direction. The speed,
 * packet-rate and traffic getters and toString query those monitors over a one-second window.
 * update() also refreshes four smoothed peak values, at most once per timewindowmax of
 * System.nanoTime. Callers must call update() regularly after recordUploadPacket and
 * recordDownloadPacket, because the monitors see nothing until update() runs.
 */
package org.zenrovel.cloud.network.monitor;

import java.util.UUID;

import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.network.klalb.KLALBUtils;

public class SpeedAndTrafficMonitorDataImpl extends MonitorDataImpl implements SpeedAndTrafficMonitorData {
	private TimestampMonitor<UUID> uploadBandwidth;
	private TimestampMonitor<UUID> downloadBandwidth;
	/**
	 * Window of 1e9 ns (one second) passed to every monitor query in the getters and toString.
	 */
	private long timewindow = (long) 1e9;
	/**
	 * Serves two roles in update(): it is the least nanoTime gap between peak refreshes, and it is
	 * the window over which each peak sample is measured.
	 */
	private long timewindowmax = (long) 1e9;

	private BandwidthSampler upSampler = new BandwidthSampler();
	private BandwidthSampler downSampler = new BandwidthSampler();

	private HighAccuracyClock clock;

	private long inSpeed, outSpeed;

	/**
	 * 构造器
	 * 
	 * @param clock 时钟
	 */

	public SpeedAndTrafficMonitorDataImpl(HighAccuracyClock clock) {
		super();
		this.clock = clock;
		// Both directions use the same clock, so upload and download entries share one time base.
		uploadBandwidth = new ArrayListTimestampMonitor<>(clock, "UploadMonitor", 100, 5000000000L);
		downloadBandwidth = new ArrayListTimestampMonitor<>(clock, "DownloadMonitor", 100, 5000000000L);

	}

	public HighAccuracyClock getClock() {
		return clock;
	}

	/**
	 * No clock is stored here, so getClock() returns null, while the samplers still come from
	 * their field initialisers.
	 */
	public SpeedAndTrafficMonitorDataImpl(TimestampMonitor<UUID> uploadBandwidth, TimestampMonitor<UUID> downloadBandwidth) {
		super();
		this.uploadBandwidth = uploadBandwidth;
		this.downloadBandwidth = downloadBandwidth;
	}

	/**
	 * 上传带宽
	 * 
	 * @return the uploadBandwidth
	 */

	@Override
	public TimestampMonitor<UUID> getUploadBandwidth() {
		return uploadBandwidth;
	}

	/**
	 * 下载带宽
	 * 
	 * @return the downloadBandwidth
	 */

	@Override
	public TimestampMonitor<UUID> getDownloadBandwidth() {
		return downloadBandwidth;
	}

	/**
	 * 获取流量统计报表
	 * 
	 * @return the flow report
	 */

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The report has four tab-separated fields in this order: upload bandwidth, download
		// bandwidth, upload PPS, download PPS.
		sb.append(KLALBUtils.convertIBUint(uploadBandwidth.calculateBandwidth(timewindow))).append("/s\t");
		sb.append(KLALBUtils.convertIBUint(downloadBandwidth.calculateBandwidth(timewindow))).append("/s\t");
		sb.append(KLALBUtils.convertUintDefalut(uploadBandwidth.calculatePacketRate(timewindow))).append("PPS\t");
		sb.append(KLALBUtils.convertUintDefalut(downloadBandwidth.calculatePacketRate(timewindow))).append("PPS\t");
		return sb.toString();
	}

	/**
	 * 当前的发送速度
	 * 
	 * @return 发送速度
	 */
	@Override
	public long getOutSpeed() {
		return uploadBandwidth.calculateBandwidth(timewindow);
	}

	/**
	 * 当前的接收速度
	 * 
	 * @return 接收速度
	 */

	@Override
	public long getInSpeed() {
		return downloadBandwidth.calculateBandwidth(timewindow);
	}

	/**
	 * 当前的发送流量，单位字节
	 * 
	 * @return 流量
	 */

	@Override
	public long getOutTraffic() {

		// By the TimestampMonitor contract this is the data the monitor still keeps, not a
		// lifetime total.
		return uploadBandwidth.getTotalDataSize();
	}

	/**
	 * 当前的接收流量
	 * 
	 * @return 流量
	 */

	@Override
	public long getInTraffic() {
		return downloadBandwidth.getTotalDataSize();
	}

	/**
	 * 当前的每秒发送包
	 * 
	 * @return 每秒包
	 */

	@Override
	public long getOutPPS() {
		return uploadBandwidth.calculatePacketRate(timewindow);
	}

	/**
	 * 
	 * 当前的每秒接收包
	 * 
	 * @return 每秒包
	 */

	@Override
	public long getInPPS() {
		return downloadBandwidth.calculatePacketRate(timewindow);
	}

	/**
	 * These start at 0 and change only inside update(), so they read 0 until the first refresh.
	 */
	private long outSpeeedMax = 0, inSpeedMax = 0, outPPSMax = 0, inPPSMax = 0;

	@Override
	public long getOutSpeedMax() {
		return outSpeeedMax;
	}

	@Override
	public long getInSpeedMax() {
		return inSpeedMax;
	}

	@Override
	public long getOutPPSMax() {
		return outPPSMax;
	}

	@Override
	public long getInPPSMax() {
		return inPPSMax;
	}

	/**
	 * This only feeds the sampler, so the upload monitor does not see the bytes until the next
	 * update().
	 */
	public void recordUploadPacket(int databytes) {
		upSampler.recordPacket(databytes);
	}

	public void recordDownloadPacket(int databytes) {
		downSampler.recordPacket(databytes);
	}

	/**
	 * Set at construction, so the first peak refresh waits a full timewindowmax.
	 */
	long stime = System.nanoTime();

	@Override
	public void update() {
		upSampler.update();
		downSampler.update();
		// The samplers must be updated first so the since-last-snapshot counts cover this
		// interval. Each call then adds one entry under a fresh UUID, with the long counts
		// narrowed to int.
		uploadBandwidth.recordPacket(KLALBUtils.createGlobalUUID(), (int) upSampler.getPacketCountSinceLastSnapshot(), (int) upSampler.getByteCountSinceLastSnapshot());
		downloadBandwidth.recordPacket(KLALBUtils.createGlobalUUID(), (int) downSampler.getPacketCountSinceLastSnapshot(), (int) downSampler.getByteCountSinceLastSnapshot());

		long time = System.nanoTime();

		// A peak rises halfway toward a higher sample and decays by a thousandth toward a lower
		// one. For example, a max of 1000 with a sample of 3000 becomes 2000, and a max of 2000
		// with a sample of 0 becomes 1998.
		if (time - stime > timewindowmax) {
			stime = time;
			long os = uploadBandwidth.calculateBandwidth(timewindowmax);
			long is = downloadBandwidth.calculateBandwidth(timewindowmax);
			long op = uploadBandwidth.calculatePacketRate(timewindowmax);
			long ip = downloadBandwidth.calculatePacketRate(timewindowmax);

			if (os > outSpeeedMax) {
				outSpeeedMax = (outSpeeedMax + os) / 2;
			} else {
				outSpeeedMax = (outSpeeedMax * 999 + os) / 1000;
			}

			if (is > inSpeedMax) {
				inSpeedMax = (inSpeedMax + is) / 2;
			} else {
				inSpeedMax = (inSpeedMax * 999 + is) / 1000;
			}

			if (op > outPPSMax) {
				outPPSMax = (outPPSMax + op) / 2;
			} else {
				outPPSMax = (outPPSMax * 999 + op) / 1000;
			}

			if (ip > inPPSMax) {
				inPPSMax = (inPPSMax + ip) / 2;
			} else {
				inPPSMax = (inPPSMax * 999 + ip) / 1000;
			}

		}

	}
}
