/*
 * Ordered list of detectors that builds a stack of recognized protocol layers from the first bytes
 * of a stream. detect marks the stream. Each attempt first replays the detectors already matched,
 * so the candidate reads the bytes that follow the recognized layers, and then the stream is
 * reset. On a match, the protocol is pushed and the search restarts from the first detector for
 * the next layer. The search ends when no detector matches.
 */
package org.zenrovel.cloud.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class ProtocolDetector extends ArrayList<ProtocolDetectorItem> {

	public static ProtocolDetector getNewDefaultDetector() {
		ProtocolDetector pd = new ProtocolDetector();
		pd.add(new KLALBDetectorItem());
		pd.add(new RDPDetectorItem());
		pd.add(new HTTPDetectorItem());
		pd.add(new HTTPSDetectorItem());
		pd.add(new SSHDetectorItem());
		return pd;
	}

	public ProtocolStack detect(InputStream ins) throws IOException {
		// Every attempt rewinds with reset, so a stream without mark support cannot be scanned.
		if (!ins.markSupported()) {
			throw new IOException("mark not supported");
		}
		// 初始化一个协议栈
		ProtocolStack psk = new ProtocolStack();
		// 已经有效确认的detector的集合
		Stack<ProtocolDetectorItem> detectorS = new Stack<>();
		// Reset works only while the combined reads of one attempt stay within 8192 bytes of the
		// mark.
		ins.mark(8192);
		detectProtocol(psk, detectorS, ins);
		return psk;
	}

	private void detectProtocol(ProtocolStack psk, Stack<ProtocolDetectorItem> detectorS, InputStream ins)
			throws IOException {
		Iterator<ProtocolDetectorItem> iterator = iterator();
		while (iterator.hasNext()) {
			ProtocolDetectorItem protocolDetector = iterator.next();
			// 在检测协议之前，先尝试一轮，之前检测的协议
			detectorS.forEach(e -> e.apply(ins));
			// 前面已经检测的颗粒所返回的协议，针对本层的检测
			Protocol p = protocolDetector.apply(ins);
			ins.reset();
			if (p != null) {
				// 此时说明针对自己这一层找到了一个合理的协议，接下来去检测上层
				detectorS.push(protocolDetector);
				// 把他加入到协议栈中
				psk.push(p);
				// 现获取了上一层的协议信息，接下来去检测下一层，直到所有的detect都不再检测到合理的协议
				detectProtocol(psk, detectorS, ins);
				return;
			}
			// 本检测器没有识别出协议，去尝试下一个
		}
	}
}
