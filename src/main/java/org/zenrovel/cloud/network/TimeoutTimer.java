/*
 * A daemon Timer that closes a resource once a delay has passed.
 */
package org.zenrovel.cloud.network;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutTimer extends Timer {

	public TimeoutTimer() {
		super("接收超时计时器线程", true);
	}

	public TimerTask createTimeOutTask(Closeable res, long timeout) {
		TimerTask tt=null;
		// A timeout of zero or less schedules nothing and returns null; otherwise the caller can
		// cancel the returned task to keep the resource open.
		if (timeout > 0) {
			 tt = new TimerTask() {

				@Override
				public void run() {
					try {
						res.close();
						System.out.println("timeout");
					} catch (IOException e) {
					}

				}
			};
		}
			if(tt!=null){
				schedule(tt, timeout);
			}
		
		return tt;
	}

}
