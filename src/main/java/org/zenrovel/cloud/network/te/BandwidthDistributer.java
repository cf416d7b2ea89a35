/*
 * Splits a fixed total bandwidth among addresses by max-min fairness: requests are sorted
 * ascending, and the smallest are granted in full until the remaining share runs short, after
 * which every remaining address gets an equal share. Each change to the total or to a request is
 * made under one lock and rebuilds the grant map from all current requests. The new grants are
 * then diffed against the live map, and only changed, new or dropped grants are reported to the
 * global and per-address consumers. A dropped grant is reported as 0.
 */
package org.zenrovel.cloud.network.te;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class BandwidthDistributer<T> {
    /**
     * Holds one address and a value that starts as its request and is overwritten with its grant
     * inside redistribute; ordering is ascending by that value.
     */
    private class BandwidthDistributeInfo implements Comparable<BandwidthDistributeInfo> {
        @Override
        public int compareTo(BandwidthDistributeInfo o) {
            if (this.distBandwidth > o.distBandwidth)
                return 1;
            else if (this.distBandwidth < o.distBandwidth)
                return -1;
            else
                return 0;
        }

        public BandwidthDistributeInfo(T address, long distBandwidth) {
            this.address = address;
            this.distBandwidth = distBandwidth;
        }

        private T address;
        private long distBandwidth;

        @Override
        public String toString() {
            return "BandwidthDistributeInfo [address=" + address + ", distBandwidth=" + distBandwidth + "]";
        }
    }

    /**
     * Capacity being shared; guarded by rlock on writes.
     */
    private long totalBandwidth;

    /**
     * Running sum of every value in reqmap, kept by adding the new request and subtracting the one
     * it replaces.
     */
    private AtomicLong totalBandwidthRequest = new AtomicLong();
    /**
     * Last total passed to totalRequestUpdateConsumer; a redistribution runs only when the running
     * sum differs from it.
     */
    private long totalBandwidthRequestOld;
    /**
     * Current grant per address, returned live by getDistrmap.
     */
    private volatile Map<T, Long> distrmap = new ConcurrentHashMap<T, Long>();
    /**
     * Current request per address; zero requests are removed rather than stored.
     */
    private Map<T, Long> reqmap = new ConcurrentHashMap<T, Long>();

    private Map<T, Consumer<Long>> distrUpdateConsumerMap = new ConcurrentHashMap<T, Consumer<Long>>();

    public void setDistrUpdateConsumer(T address, Consumer<Long> con) {

        if (con == null)
            distrUpdateConsumerMap.remove(address);
        else
            distrUpdateConsumerMap.put(address, con);

    }

    public Map<T, Consumer<Long>> getDistrUpdateConsumerMap() {
        return distrUpdateConsumerMap;
    }

    private BiConsumer<T, Long> distUpdateConsumer;
    private Consumer<Long> totalRequestUpdateConsumer;

    public Consumer<Long> getTotalRequestUpdateConsumer() {
        return totalRequestUpdateConsumer;
    }

    public void setTotalRequestUpdateConsumer(Consumer<Long> totalRequestUpdateConsumer) {
        this.totalRequestUpdateConsumer = totalRequestUpdateConsumer;
    }

    public BiConsumer<T, Long> getDistUpdateConsumer() {
        return distUpdateConsumer;
    }

    public void setDistUpdateConsumer(BiConsumer<T, Long> distUpdateConsumer) {
        this.distUpdateConsumer = distUpdateConsumer;
    }

    private Lock rlock = new ReentrantLock();

    public BandwidthDistributer() {

    }

    public BandwidthDistributer(long totalBandwidth) {
        this.totalBandwidth = totalBandwidth;
    }

    public long getTotalBandwidth() {
        return totalBandwidth;
    }

    public void setTotalBandwidth(long totalBandwidth) {
        rlock.lock();
        try {
            // Setting the same value again triggers no recomputation and no notifications.
            if (totalBandwidth != this.totalBandwidth) {
                this.totalBandwidth = totalBandwidth;
                this.applyNewDistribute(this.redistribute(this.reqmap));
            }
        } finally {
            rlock.unlock();
        }
    }

    public void setBandwidthRequest(T addr, long bandwidth) {
        if (bandwidth < 0)
            throw new IllegalArgumentException("bandwidth<0");
        rlock.lock();
        boolean changed = false;
        try {
            // A zero request withdraws the address, so its grant is later reported as 0 and
            // removed.
            if (bandwidth == 0) {
                Long ol = reqmap.remove(addr);
                if (ol != null) {
                    this.totalBandwidthRequest.addAndGet(-ol);
                    changed = true;
                }
            } else {
                // Adding first and subtracting any replaced value after nets to new minus old,
                // e.g. 5 replaced by 3 moves the sum by -2.
                this.totalBandwidthRequest.addAndGet(bandwidth);
                Long ol = reqmap.put(addr, bandwidth);
                if (ol != null) {
                    totalBandwidthRequest.addAndGet(-ol);
                    if (bandwidth != ol) {
                        changed = true;
                    }
                } else {
                    changed = true;
                }
            }
            // In one call the sum changes exactly when a request is added, removed or altered, so
            // an unchanged repeat does no work. Consumers run while rlock is held, so a slow
            // callback delays every other caller.
            if (totalBandwidthRequest.get() != totalBandwidthRequestOld) {
                totalBandwidthRequestOld = totalBandwidthRequest.get();
                if (totalRequestUpdateConsumer != null) {
                    totalRequestUpdateConsumer.accept(totalBandwidthRequest.get());
                }
                this.applyNewDistribute(this.redistribute(this.reqmap));
            }
        } finally {
            rlock.unlock();
        }
    }

    /**
     * Reports the grant addr would get if it asked for practically unlimited bandwidth, computed
     * on a copy so live state and consumers are untouched. With 100,000,000 total and requests of
     * 1,000,000 and 10,000,000, the huge request lands in the evenly split tail and gets
     * 89,000,000.
     */
    public long getMaxRequestableBandwidth(T addr) {
        rlock.lock();
        try {
            Map<T, Long> reqmapclo = new HashMap<T, Long>(reqmap);
            reqmapclo.put(addr, (1L << 55) - 1);
            Map<T, Long> result = redistribute(reqmapclo);
            return result.get(addr);
        } finally {
            rlock.unlock();
        }
    }

    private Map<T, Long> redistribute(Map<T, Long> reqmap) {

        List<BandwidthDistributeInfo> ndistrlist = new ArrayList<BandwidthDistributeInfo>(reqmap.size());
        for (Map.Entry<T, Long> entry : reqmap.entrySet()) {
            T key = entry.getKey();
            Long val = entry.getValue();
            ndistrlist.add(new BandwidthDistributeInfo(key, val));
        }
        Collections.sort(ndistrlist);
        long sumb = 0;

        // fully grant the smallest requests; once the remaining share runs short, split it evenly
        for (int i = 0; i < ndistrlist.size(); i++) {
            int avgingCount = ndistrlist.size() - i;
            // Integer division floors the share, so up to avgingCount-1 units may stay unassigned.
            long ibw = (totalBandwidth - sumb) / avgingCount;
            // Entries are sorted, so once the even share fails to cover this request it covers
            // none of the later ones either, and all of them get the same share. Example with
            // total 110,000,000 and requests 1M, 10M, 100M: the shares 36.6M and 49.5M both exceed
            // the current requests, then 99M does not, so the last entry gets 99,000,000.
            if (ibw <= ndistrlist.get(i).distBandwidth) {
                for (int j = i; j < ndistrlist.size(); j++) {
                    ndistrlist.get(j).distBandwidth = ibw;
                }
                break;
            } else {
                // Fully granted requests are taken out of the pool left for the rest.
                sumb += ndistrlist.get(i).distBandwidth;
            }
        }

        Map<T, Long> newdistrmap = new HashMap<T, Long>();
        for (int i = 0; i < ndistrlist.size(); i++) {
            BandwidthDistributeInfo bwi = ndistrlist.get(i);
            newdistrmap.put(bwi.address, bwi.distBandwidth);
        }

        return newdistrmap;
    }

    private void applyNewDistribute(Map<T, Long> newdistrmap) {
        // Only new or changed grants are reported, so unchanged addresses get no callback.
        for (Map.Entry<T, Long> entry : newdistrmap.entrySet()) {
            T key = entry.getKey();
            Long val = entry.getValue();
            Long oval = this.distrmap.get(key);
            if (oval != null) {
                if (oval.longValue() != val.longValue()) {
                    noticeDistributeUpdate(key, val);
                    distrmap.put(key, val);
                }
            } else {
                noticeDistributeUpdate(key, val);
                distrmap.put(key, val);
            }
        }
        // Addresses without a new grant are reported as 0 before removal; with an empty request
        // map this clears every grant.
        for (Iterator<Map.Entry<T, Long>> iterator = distrmap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<T, Long> entry = iterator.next();
            if (!newdistrmap.containsKey(entry.getKey())) {
                noticeDistributeUpdate(entry.getKey(), 0l);
                iterator.remove();
            }
        }

    }

    private void noticeDistributeUpdate(T key, Long val) {
        // The global consumer is called before the per-address consumer.
        if (distUpdateConsumer != null) {
            distUpdateConsumer.accept(key, val);
        }
        Consumer<Long> conl = distrUpdateConsumerMap.get(key);
        if (conl != null) {
            conl.accept(val);
        }
    }

    public Map<T, Long> getDistrmap() {
        return distrmap;
    }

    public Map<T, Long> getReqmap() {
        return reqmap;
    }

    @Override
    public String toString() {
        return "BandwidthDistributer [totalBandwidth=" + totalBandwidth + ", distrmap=" + distrmap + ", reqmap="
                + reqmap + "]";
    }

    /**
     * With 100,000,000 total: both first requests are granted in full, and the max query prints
     * 89,000,000. A request of 100,000,000 from ::5 is then granted 89,000,000, and raising the
     * total to 110,000,000 lifts it to 99,000,000. Withdrawing ::2 reports it as 0 and gives ::5
     * its full 100,000,000.
     */
    public static void main(String[] args) throws UnknownHostException {
        BandwidthDistributer<Inet6Address> bwd = new BandwidthDistributer<Inet6Address>(100000000);
        bwd.setDistUpdateConsumer((k, v) -> {
            System.out.println(k.getHostAddress() + " " + v);
        });
        bwd.setTotalRequestUpdateConsumer(l -> {
            System.out.println(l);
        });
        bwd.setBandwidthRequest((Inet6Address) InetAddress.getByName("::2"), 1000000);

        bwd.setBandwidthRequest((Inet6Address) InetAddress.getByName("::4"), 10000000);

        System.out.println("max:" + bwd.getMaxRequestableBandwidth((Inet6Address) InetAddress.getByName("::5")));
        bwd.setBandwidthRequest((Inet6Address) InetAddress.getByName("::5"), 100000000);
        bwd.setTotalBandwidth(110000000);
        bwd.setBandwidthRequest((Inet6Address) InetAddress.getByName("::2"), 0);

    }

}
