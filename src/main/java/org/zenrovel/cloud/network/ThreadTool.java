/*
 * Creates unstarted threads, so callers must call start(). The V methods build a virtual thread by
 * looking up Thread.ofVirtual and Thread.Builder through reflection. On runtimes without them, any
 * Throwable falls back to a platform thread and prints a console notice once. The P methods always
 * build platform threads, and the IfSupport methods obey the forceD switch.
 */
package org.zenrovel.cloud.network;

import java.lang.reflect.Method;

public class ThreadTool {
	/**
	 * True by default, so makeVThreadIfSupport and makeVDaemonThreadIfSupport return platform
	 * threads until this is set to false.
	 */
	public static boolean forceD=true;
	/**
	 * Cleared after the first fallback, so the notice prints once per JVM across all four
	 * virtual-thread methods.
	 */
	public static boolean first=true;
	public static Thread makeVThreadIfSupport(String name, Runnable r) {
		if (forceD) {
			return new Thread(r, name);
		}
		try {
			Class<?> threadClass = Class.forName("java.lang.Thread");
			Method ofVirtualMethod = threadClass.getDeclaredMethod("ofVirtual");
			// ofVirtual is static, so it is invoked with a null receiver; a missing method throws
			// NoSuchMethodException and is caught below.
			Object builder = ofVirtualMethod.invoke(null);
			Class<?> builderClass = Class.forName("java.lang.Thread$Builder");
			Method nameMethod = builderClass.getDeclaredMethod("name", String.class);
			nameMethod.invoke(builder, name);
			Method unstartedMethod = builderClass.getDeclaredMethod("unstarted", Runnable.class);
			// unstarted builds the thread without running it.
			return (Thread) unstartedMethod.invoke(builder, r);
		} catch (Throwable e) {
			if (first) {
				System.out.println("提示：请使用java21以上版本以提高本软件的数据转发性能！");
				first = false;
			}
			return new Thread(r, name);
		}
	}

	/**
	 * Virtual threads are always daemon threads, so only the platform fallbacks call setDaemon.
	 */
	public static Thread makeVDaemonThreadIfSupport(String name, Runnable r) {
		if (forceD) {
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		}
		try {
			Class<?> threadClass = Class.forName("java.lang.Thread");
			Method ofVirtualMethod = threadClass.getDeclaredMethod("ofVirtual");
			Object builder = ofVirtualMethod.invoke(null);
			Class<?> builderClass = Class.forName("java.lang.Thread$Builder");
			Method nameMethod = builderClass.getDeclaredMethod("name", String.class);
			nameMethod.invoke(builder, name);
			Method unstartedMethod = builderClass.getDeclaredMethod("unstarted", Runnable.class);
			return (Thread) unstartedMethod.invoke(builder, r);
		} catch (Throwable e) {
			if (first) {
				System.out.println("提示：请使用java21以上版本以提高本软件的数据转发性能！");
				first = false;
			}
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		}
	}
	
	public static Thread makePThreadIfSupport(String name, Runnable r) {
		return new Thread(r, name);
	}

	public static Thread makePDaemonThreadIfSupport(String name, Runnable r) {
		Thread thread= new Thread(r, name);
		thread.setDaemon(true);
		return thread;
	}
	/**
	 * Ignores forceD, so it tries a virtual thread on every call.
	 */
	public static Thread makeVDaemonThread(String name, Runnable r) {
		try {
			Class<?> threadClass = Class.forName("java.lang.Thread");
			Method ofVirtualMethod = threadClass.getDeclaredMethod("ofVirtual");
			Object builder = ofVirtualMethod.invoke(null);
			Class<?> builderClass = Class.forName("java.lang.Thread$Builder");
			Method nameMethod = builderClass.getDeclaredMethod("name", String.class);
			nameMethod.invoke(builder, name);
			Method unstartedMethod = builderClass.getDeclaredMethod("unstarted", Runnable.class);
			return (Thread) unstartedMethod.invoke(builder, r);
		} catch (Throwable e) {
			if (first) {
				System.out.println("提示：请使用java21以上版本以提高本软件的数据转发性能！");
				first = false;
			}
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		}
	}

	/**
	 * Ignores forceD; its fallback is a non-daemon platform thread.
	 */
	public static Thread makeVThread(String name, Runnable r) {
		try {
			Class<?> threadClass = Class.forName("java.lang.Thread");
			Method ofVirtualMethod = threadClass.getDeclaredMethod("ofVirtual");
			Object builder = ofVirtualMethod.invoke(null);
			Class<?> builderClass = Class.forName("java.lang.Thread$Builder");
			Method nameMethod = builderClass.getDeclaredMethod("name", String.class);
			nameMethod.invoke(builder, name);
			Method unstartedMethod = builderClass.getDeclaredMethod("unstarted", Runnable.class);
			return (Thread) unstartedMethod.invoke(builder, r);
		} catch (Throwable e) {
			if (first) {
				System.out.println("提示：请使用java21以上版本以提高本软件的数据转发性能！");
				first = false;
			}
			return new Thread(r, name);
		}
	}
}
