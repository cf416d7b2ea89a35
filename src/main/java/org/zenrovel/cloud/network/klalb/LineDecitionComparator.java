/*
 * Sorts remote links by ascending output delay, read once from each link's monitor when the
 * comparator is built.
 */
package org.zenrovel.cloud.network.klalb;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LineDecitionComparator implements Comparator<KLALBRemoteLink> {

	private Map<KLALBRemoteLink, Long> predictedlatencys = new HashMap<>();

	public LineDecitionComparator(List<KLALBRemoteLink> krs, KLALBPacket curr, int priority) {
		for (Iterator<KLALBRemoteLink> iterator = krs.iterator(); iterator.hasNext();) {
			KLALBRemoteLink klalbRemoteSocket = iterator.next();
			long x = klalbRemoteSocket.getMonitor().getOutDelay();
			predictedlatencys.put(klalbRemoteSocket, x);
		}
	}

	public Map<KLALBRemoteLink, Long> getPredictedlatencys() {
		return predictedlatencys;
	}

	@Override
	public int compare(KLALBRemoteLink o1, KLALBRemoteLink o2) {
		// Each compared link must be in the constructor's list; otherwise get returns null and
		// unboxing throws NullPointerException. Delays 30 and 50 compare as -1, so the 30 link
		// sorts first.
		long t1 = predictedlatencys.get(o1);
		long t2 = predictedlatencys.get(o2);
		if (t1 > t2) {
			return 1;
		} else if (t1 < t2) {
			return -1;
		} else {
			return 0;
		}
	}
}
