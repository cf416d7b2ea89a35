/*
 * Measures delay, bandwidth and packet rate over one KLALBPacketLink, either one it connects to a
 * target itself or one passed in. startPerfing starts a sampling thread and runs run() as the
 * receive loop. That loop answers PINGs by queueing PONGs, and turns each PONG into a clock offset
 * and one-way upload and download delays. A sender thread mixes timed PINGs, queued replies and
 * rate-limited test packets. The first PONG starts a print thread and a control thread, which step
 * through the three phases by swapping testPacket and the limiter speed, report each result to
 * KperfReports, and then close. The threads share the volatile closed flag, the monitor and the
 * tlock parker.
 */
package org.zenrovel.cloud.network.perf;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.zenrovel.cloud.clock.AdjustedNanoClock;
import org.zenrovel.cloud.clock.HighAccuracyClock;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.SpeedLimiter;
import org.zenrovel.cloud.network.ThreadTool;
import org.zenrovel.cloud.network.klalb.KLALBPacket;
import org.zenrovel.cloud.network.klalb.KLALBPacketLink;
import org.zenrovel.cloud.network.klalb.KLALBUtils;
import org.zenrovel.cloud.network.klalb.PINGPacket;
import org.zenrovel.cloud.network.klalb.PONGPacket;
import org.zenrovel.cloud.network.monitor.LinkStatus;
import org.zenrovel.cloud.network.monitor.SpeedAndTrafficAndDelayMonitorDataImpl;
import org.zenrovel.concurrent.ThreadParker;

public class Kperf implements Runnable {
    private KperfReports reports;


    /**
     * Outgoing replies (PONGs) queued by the receive thread through sendIPacket and drained by the
     * sender thread, which sends them ahead of test packets.
     */
    private ConcurrentLinkedQueue<KLALBPacket> IsendDequeList = new ConcurrentLinkedQueue<>();


    private static final boolean debug = true;

    private static final boolean showpacket = false;

    /**
     * Estimates the offset between the remote clock and the local clock; every PONG calibrates and
     * adjusts it while holding its lock.
     */
    private volatile AdjustedNanoClock adjnc = new AdjustedNanoClock();


    //此处应用于客户端模式，连接目标的远程地址
    private MultipurposeSocketAddress targetAddress;
    private MultipurposeSocketAddress bindAddress;


    /**
     * Set by the first PONG. In run's finally it decides whether close and testFinish happen there
     * or are left to the control thread.
     */
    private volatile boolean connected = false;
    private volatile KLALBPacketLink link;

    /**
     * The code sets state 1 while connecting, 2 after the first PONG and 0 on close or exit.
     */
    private LinkStatus status = new LinkStatus();
    private SpeedAndTrafficAndDelayMonitorDataImpl monitor = new SpeedAndTrafficAndDelayMonitorDataImpl(HighAccuracyClock.SYSTEM_CLOCK);

    private volatile boolean closed = false;

    //线程同步锁
    private volatile ThreadParker tlock = new ThreadParker();

    /**
     * Client mode: run() builds the link from bindAddress to targetAddress, and only targetAddress
     * is checked for null.
     */
    public Kperf(MultipurposeSocketAddress targetAddress, MultipurposeSocketAddress bindAddress) {
        Objects.requireNonNull(targetAddress);

        this.targetAddress = targetAddress;
        this.bindAddress = bindAddress;
    }

    /**
     * Binds to the any-address with port 0, so the local port is left to the system.
     */
    public Kperf(MultipurposeSocketAddress targetAddress) {
        this(targetAddress, new MultipurposeSocketAddress("[::0]:0"));
    }

    /**
     * Uses a link that already exists; targetAddress stays null, so the success message prints the
     * link instead.
     */
    public Kperf(KLALBPacketLink link) {
        Objects.requireNonNull(link);
        this.link = link;
    }


    public KperfReports getReports() {
        return reports;
    }

    public void setReports(KperfReports reports) {
        this.reports = reports;
    }

    /**
     * Gates test packets by size. MIN_SPEED is static, so it is already 65536 when this instance
     * field is built, even though it is declared below.
     */
    private SpeedLimiter test = new SpeedLimiter(MIN_SPEED, 10000000L);

    private static long MIN_SPEED = 64L * 1024L;
    /**
     * The current test payload: null during the delay phase, so only PINGs and PONGs flow, then
     * TESTN and later TEST1.
     */
    KLALBPacket testPacket = null;

    /**
     * Progress is usedtime / totaltime; the control thread resets both when it starts.
     */
    private long starttime = System.nanoTime();
    long totaltime = 1000L;
    long usedtime = 0;

    /**
     * Until closed, refreshes link reliability and monitor samples about once per millisecond;
     * startPerfing starts it.
     */
    private class MonitorUpdater implements Runnable {
        @Override
        public void run() {
            while (!closed) {

                status.updateReliability();


                monitor.update();

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private MonitorUpdater monitorUpdater;

    @Override
    public void run() {
        // Prints a column header, then one line of elapsed seconds and monitor figures each second
        // until closed or interrupted.
        Thread tcc = ThreadTool.makeVDaemonThreadIfSupport("测速控制线程", () -> {
            long startTime = System.nanoTime();
            try {
                System.out.println("time\tspd↑\tspd↓\tPPS↑\tPPS↓\tdelay↑\tdelay↓\tjitter↑\tjitter↓");
                while (!closed) {
                    System.out.printf("%.2fs\t%s\n", (System.nanoTime() - startTime) / 1e9d, monitor.toString());
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
            }
        });
        // Control thread, started on the first PONG. Phases: 20 s delay, 5 s pause, 60 s
        // bandwidth, 5 s pause, 20 s packet rate, 5 s pause. totaltime of 125 s is the denominator
        // for progress.
        Thread tc = ThreadTool.makeVDaemonThreadIfSupport("测速控制线程", () -> {
            int wtimes = 5;
            totaltime = 125000000000L;
            starttime = System.nanoTime();
            try {
                System.out.println("测速开始！");
                for (int i = 0; i < 1; i++) {

                    System.out.println("测试1/3：延迟测试");
                    // With testPacket still null, the sender only sends PINGs and queued PONGs
                    // here.
                    test.setLimitspeed(0);
                    long startTime = System.nanoTime();
                    //延迟测试
                    for (int j = 0; j < 20; j++) {
                        Thread.sleep(1000);
                        updateUsedTime();
                    }
                    System.out.printf("上传延迟 最小：%.3fms 平均：%.3fms 抖动：%.3fms\n",
                            monitor.getOutDelay() / 1_000_000d,
                            monitor.getOutDelay() / 1_000_000d,
                            monitor.getOutJitter() / 1_000_000d);
                    System.out.printf("下载延迟 最小：%.3fms 平均：%.3fms 抖动：%.3fms\n",
                            monitor.getInDelay() / 1_000_000d,
                            monitor.getInDelay() / 1_000_000d,
                            monitor.getInJitter() / 1_000_000d);
                    // Reports are optional; every callback is guarded against null.
                    if (reports != null) {
                        reports.uploadDelayFinish(monitor.getOutDelay());
                        reports.downloadDelayFinish(monitor.getInDelay());
                    }

                    System.out.println("等待时间5s");
                    Thread.sleep(5000);

                    //带宽测试
                    startTime = System.nanoTime();
                    System.out.println("测试2/3：带宽测试");
                    // Sets a very high limit so the link itself bounds throughput; each TESTN
                    // packet is 3 + 65535 = 65538 bytes.
                    test.setLimitspeed(1024L * 1024L * 1024L * 1000L);
                    testPacket = new TESTNPacket(65535);

                    for (int j = 0; j < 60; j++) {
                        Thread.sleep(1000);
                    }
                    System.out.printf("上传带宽：%s/s\t", KLALBUtils.convertIBUint(monitor.getOutSpeed()));
                    System.out.printf("下载带宽：%s/s\n", KLALBUtils.convertIBUint(monitor.getInSpeed()));

                    if (reports != null) {
                        reports.downloadSpeedFinish(monitor.getInSpeed());
                        reports.uploadSpeedFinish(monitor.getOutSpeed());
                    }


                    System.out.println("等待时间5s");
                    Thread.sleep(5000);

                    //PPS测试
                    startTime = System.nanoTime();
                    System.out.println("测试3/3：包转发率测试");
                    test.setLimitspeed(1024L * 1024L * 1024L * 1000L);
                    // One-byte packets make packet count, not bytes, the bottleneck.
                    testPacket = new TEST1Packet();
                    for (int j = 0; j < 20; j++) {
                        Thread.sleep(1000);
                    }
                    if (reports != null) {
                        reports.uploadPPSFinish(monitor.getOutPPS());
                        reports.downloadPPSFinish(monitor.getInPPS());
                    }
                    System.out.println("等待时间5s");
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {

            } finally {
                // Runs on normal completion and on interrupt alike, so testFinish is always
                // reported once the control thread has started.
                close();
                if (reports != null) reports.testFinish();
                System.out.println("测速结束！");
            }
        });
        try {
            status.setState(1);
            // Only in client mode; a link passed to the constructor is used as is.
            if (link == null) link = KLALBUtils.createKLALBPacketLink(bindAddress, targetAddress, false, 20000);
            link.setSoTimeout(20000);

            // Each pass sends one item in priority order: a PING if more than 200 ms have passed,
            // otherwise a queued reply, otherwise a test packet the limiter allows. If none is
            // sent it parks up to 1 ms or until unparked.
            Thread t = ThreadTool.makeVDaemonThreadIfSupport("测速发送线程", () -> {
                try {

                    KLALBPacket kpp1 = null;
                    while (!link.isClosed() && !closed) {

                        if (checkPingTimeSleep()) {
                            kpp1 = new PINGPacket(System.nanoTime(), 0, 0);
                            writePacketToKPL(kpp1);
                        } else {
                            KLALBPacket kpip = IsendDequeList.poll();
                            boolean success = false;
                            if (kpip != null) {
                                writePacketToKPL(kpip);
                            } else {
                                // Read once into a local so the null check, the length check and
                                // the write all use the same packet while the control thread swaps
                                // it.
                                KLALBPacket testp = testPacket;
                                if (testp != null &&
                                        test.checkTransmit(testp.getTotalLength())) {
                                    writePacketToKPL(testp);
                                    success = true;
                                }

                                if (!success) {
                                    tlock.parkNanos(1_000_000);
                                }
                            }

                        }

                    }

                } catch (IOException | UnresolvedAddressException e1) {
                    e1.printStackTrace();
                } finally {
                    try {
                        // Closing the link when the sender exits also ends the receive loop, which
                        // checks link.isClosed().
                        link.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            });

            t.start();
            boolean fst = true;
            while (!link.isClosed() && !closed) {

                // A null read ends the receive loop.
                KLALBPacket kpp = readPacketFromKPL();

                if (kpp == null) {
                    break;
                } else switch (kpp.getType()) {
                    // Type 0 is a PING. The reply carries the ping send time, the ping receive
                    // time and the pong send time. It is queued so that only the sender thread
                    // writes to the link.
                    case 0 ->
                            sendIPacket(new PONGPacket(((PINGPacket) kpp).getTime(), kpp.getRcvtime(), System.nanoTime(), 0, 0));
                    case 1 -> {

                        // The first PONG proves a round trip works, so connection is declared and
                        // the print and control threads start.
                        if (fst) {
                            status.setState(2);
                            connected = true;
                            if (targetAddress != null)
                                System.out.println("连接地址" + targetAddress + "成功！");
                            else System.out.println("接受地址" + link.toString() + "连接成功！");
                            tcc.start();
                            tc.start();
                            fst = false;
                        }
                        final PONGPacket png = (PONGPacket) kpp;
                        //计算往返时延
                        final long ul = png.getRcvtime() - png.getTimepingsnd() - (png.getTimepongsnd() - png.getTimepingrcv());
                        // Raw one-way spans that mix both clocks; in the example they are 1000 up
                        // and 800 down.
                        final long DsndDelayFactor0 = (png.getTimepingrcv() - png.getTimepingsnd());
                        final long DrcvDelayFactor0 = (png.getRcvtime() - png.getTimepongsnd());
                        //计算时钟修正值
                        adjnc.getLock().lock();
                        try {
                            // Offset guess = remote pong send + half RTT - local receive = 1200 +
                            // 900 - 2000 = 100, passed with the half RTT of 900.
                            adjnc.calibrate(png.getTimepongsnd() + ul / 2 - png.getRcvtime(), ul / 2);
                            // Corrected delays still sum to ul; a delta of 100 gives 900 up and
                            // 900 down.
                            long DsndDelayFactor = DsndDelayFactor0 - adjnc.getDelta(), DrcvDelayFactor = DrcvDelayFactor0 + adjnc.getDelta();

                            // If exactly one corrected delay is negative, delta shifts so that one
                            // becomes 0 and the sum stays ul. Example: delta 1100 gives -100 up
                            // and 1900 down, so delta becomes 1000, up 0 and down 1800. If both
                            // are negative, nothing changes.
                            if (DsndDelayFactor < 0) {
                                if (DrcvDelayFactor >= 0) {
                                    adjnc.setDelta(adjnc.getDelta() + DsndDelayFactor);
                                    DsndDelayFactor = DsndDelayFactor0 - adjnc.getDelta();
                                    DrcvDelayFactor = DrcvDelayFactor0 + adjnc.getDelta();
                                }
                            } else {
                                if (DrcvDelayFactor < 0) {
                                    adjnc.setDelta(adjnc.getDelta() - DrcvDelayFactor);
                                    DsndDelayFactor = DsndDelayFactor0 - adjnc.getDelta();
                                    DrcvDelayFactor = DrcvDelayFactor0 + adjnc.getDelta();
                                }
                            }
                            monitor.recordUploadDelay(DsndDelayFactor);
                            monitor.recordDownloadDelay(DrcvDelayFactor);
                        } finally {
                            adjnc.getLock().unlock();
                        }


                        // Wakes the sender in case it is parked.
                        tlock.unpark();
                        updateUsedTime();
                        if (reports != null)
                            reports.updateDial(monitor);

                    }
                }
            }
        } catch (IOException e) {
            // State 1 means the link was never established.
            if (status.getState() == 1) System.out.println("连接目标地址失败！");
            e.printStackTrace();
        } finally {
            status.setState(0);
            if (link != null) {
                try {
                    link.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // If the control thread never started, the check below closes and reports testFinish
            // here instead.
            tc.interrupt();
            tcc.interrupt();
            if (!connected) {
                closed = true;
                if (reports != null) reports.testFinish();
            }
        }
    }

    /**
     * For example, 62.5 s used of 125 s reports 0.5.
     */
    private void updateUsedTime() {
        usedtime = System.nanoTime() - starttime;
        if (reports != null)
            reports.testProcess((double) usedtime / (double) totaltime);
    }

    //ping控制
    private volatile long time = System.nanoTime();
    private volatile long pingInterval = 10000000;
    private volatile long pingIntervalSleep = 200 * 1000000;


    private boolean checkPingTime() {
        final long cu = System.nanoTime();
        if (cu - time > pingInterval) {
            time = cu;
            return true;
        }
        return false;
    }

    /**
     * Returns true at most once per 200 ms and restarts the interval when it does; only the sender
     * thread calls it.
     */
    private boolean checkPingTimeSleep() {
        final long cu = System.nanoTime();
        if (cu - time > pingIntervalSleep) {
            time = cu;
            return true;
        }
        return false;
    }

    //bandwidth控制
    private volatile long bwtime = System.nanoTime();
    private volatile long bwpingInterval = 10000000;
    private volatile long bwpingIntervalSleep = 100 * 1000000;


    //带宽报告时间
    private boolean checkBandwidthReportTime() {
        final long cu = System.nanoTime();
        if (cu - bwtime > bwpingIntervalSleep) {
            bwtime = cu;
            return true;
        }
        return false;
    }

    /**
     * Setting closed stops every loop that polls it; closing the link also ends the loops that
     * check link.isClosed().
     */
    public void close() {
        closed = true;
        status.setState(0);
        try {
            if (link != null) link.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //向发送队列中添加一个发送项
    private void sendIPacket(KLALBPacket blk) {
        // Unparks the sender so the reply does not wait out the 1 ms park.
        IsendDequeList.add(blk);
        tlock.unpark();
    }


    //读入一个包..
    private KLALBPacket readPacketFromKPL() throws IOException {
        final KLALBPacket packet = link.readKLALBPacket();
        if (packet != null) {

            final long length = packet.getTotalLength();
            // Download traffic is counted as packets arrive, before the type is examined.
            monitor.recordDownloadPacket((int) length);


        }
        return packet;
    }

    private void writePacketToKPL(KLALBPacket packet) throws IOException {
        final long length = packet.getTotalLength();
        // Counted before writing and flushed per packet, so every PING, PONG and test packet
        // leaves at once.
        monitor.recordUploadPacket((int) length);
        link.writeKLALBPacket(packet);
        link.flush();
    }

    /**
     * Call this once; it starts the sampler and the receive loop, which itself starts the sender,
     * print and control threads.
     */
    public void startPerfing() {
        monitorUpdater = new MonitorUpdater();
        ThreadTool.makeVDaemonThread("线路性能采样线程", monitorUpdater).start();
        ThreadTool.makeVDaemonThreadIfSupport("测速接收线程", this).start();
    }
}
