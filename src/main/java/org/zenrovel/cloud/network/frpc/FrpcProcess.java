/*
 * Launches an frpc executable as a child process and exposes it as a Process by delegating every
 * Process method to it. The constructor writes the given ini text to a uniquely named file in a
 * base directory, starts the binary on it, registers a shutdown hook and reads the child's output
 * on a daemon thread. That thread matches known log lines, records an exception for error lines,
 * and interrupts the constructing thread on the first success or error line. The constructor
 * returns only when that interrupt arrives with no exception recorded; otherwise it destroys the
 * process and throws. destroy stops the child, removes the hook and deletes the config file.
 */
package org.zenrovel.cloud.network.frpc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

public class FrpcProcess extends Process{
	/**
	 * A relative path, so it resolves against the JVM's working directory; it is used by the
	 * one-argument constructor, and changing it affects later instances only.
	 */
	private static File defaultBase=new File("frpc");
	
	public static File getDefaultBase() {
		return defaultBase;
	}

	public static void setDefaultBase(File defaultBase) {
		FrpcProcess.defaultBase = defaultBase;
	}
  
	private volatile Thread hook;
	private File base;
	private File exe;
	private Process theProcess;
	private File config_file;
	
	public FrpcProcess(String ini) throws IOException {
		this(defaultBase,ini);
	}
	
	public FrpcProcess(File base,String ini) throws IOException {
		this.base=base;
		// The binary name is picked from os.name: any name containing "windows" selects the
		// Windows build, and everything else selects the Linux build.
		if(System.getProperty("os.name").toLowerCase().contains("windows")) {
			exe=new File(base,"frpc_windows_amd64.exe");
		}else {
			exe=new File(base,"frpc_linux_amd64");
		}
		AtomicReference<IOException> arex=new AtomicReference<>();
		AtomicBoolean pending=new AtomicBoolean(true);
		// Locks on the runtime class object, so concurrent constructions of the same class create
		// their config files and start frpc one at a time, up to the first-output wait.
		synchronized (getClass()) {
			UUID uid = UUID.randomUUID();
			// The random UUID keeps config files of concurrent instances apart and also tags every
			// echoed output line.
			config_file=new File(base,"frpc_conf_"+uid+".ini");
			config_file.createNewFile();
			config_file.deleteOnExit();
			PrintWriter ps=null;
			try {
				ps=new PrintWriter(config_file);
				ps.println(ini);
			}finally {
				if(ps!=null)ps.close();
			}
			
			List<String> lstc=new ArrayList<>();
			lstc.add(exe.getAbsolutePath());
			lstc.add("-c");
			// Only the file name is passed, because the child's working directory is set to base
			// below.
			lstc.add(config_file.getName());
			ProcessBuilder psb=new ProcessBuilder(lstc);
			psb.directory(base);
			theProcess=psb.start();
			Thread t=Thread.currentThread();
			// The hook clears its own reference before destroy runs, because
			// Runtime.removeShutdownHook throws IllegalStateException once shutdown has begun.
			hook=new Thread(()->{
				try {
					hook=null;
					this.finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			});
			Runtime.getRuntime().addShutdownHook(hook);
			CountDownLatch cdl=new CountDownLatch(1);
			// watch frpc's output; interrupting the constructing thread ends its wait below
			Thread.ofPlatform().daemon().start(()->{
				BufferedReader br=new BufferedReader(new InputStreamReader(theProcess.getInputStream()));
				try {
					String s;
					while((s=br.readLine())!=null) {
						// Any first output line releases the 5 s wait below, whatever it says.
						cdl.countDown();
						System.out.println("{"+uid+"}"+s);
						if(s.contains("start proxy success")) {
							// The compareAndSet lets only the first matching line interrupt the
							// constructor; later error lines still overwrite the recorded
							// exception.
							if(pending.compareAndSet(true,false))t.interrupt();
						}else if(s.contains("port already used")) {
							arex.set(new BindException("port on server already used"));
							if(pending.compareAndSet(true,false))t.interrupt();
						}else if(s.contains("远程端口已经在使用了")) {
							arex.set(new BindException("port on server already used"));
							if(pending.compareAndSet(true,false))t.interrupt();
						}else if(s.contains("no such host")) {
							arex.set(new UnknownHostException("no such host"));
							if(pending.compareAndSet(true,false))t.interrupt();
						}else if(s.contains("connection write timeout")) {
							arex.set(new ConnectException("connection write timeout"));
							if(pending.compareAndSet(true,false))t.interrupt();
						}else if(s.contains("already exists")&&s.contains("proxy")) {
							arex.set(new BindException("proxy already exists"));
							if(pending.compareAndSet(true,false))t.interrupt();
						}else if(s.contains("已经存在, 请检查是否重复开启")&&s.contains("隧道")) {
							arex.set(new BindException("proxy already exists"));
							if(pending.compareAndSet(true,false))t.interrupt();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			try {
				// If the output thread interrupts during this wait, the interrupt is re-asserted
				// so the check after the synchronized block sees it.
				cdl.await(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				
				Thread.currentThread().interrupt();
			}
		}
		try {
			// A pending interrupt skips straight to the catch. Otherwise, if frpc exits within 20
			// s, or is still running with no verdict after 20 s, construction fails either way.
			if(Thread.interrupted())throw new InterruptedException();
			if(theProcess.waitFor(20000, TimeUnit.MILLISECONDS)) {
				destroy();
				throw new SocketException("Frpc exit code:"+theProcess.exitValue());
			}else {
				destroy();
				throw new SocketException("Frpc timed out");
			}
		}catch(InterruptedException ex) {
			// Clears the interrupt status, so the caller's thread is not left interrupted.
			Thread.interrupted();
			// With no recorded exception, the interrupt meant a success line, so the constructor
			// returns with frpc running.
			if(arex.get()!=null) {
				destroy();
				// Refills the stack trace so it shows the constructor's thread rather than the
				// output reader where the exception was created.
				arex.get().fillInStackTrace();
				throw arex.get();
			}
		}
	}
	
	public File getBase() {
		return base;
	}

	public OutputStream getOutputStream() {
		return theProcess.getOutputStream();
	}
	public InputStream getInputStream() {
		return theProcess.getInputStream();
	}
	public InputStream getErrorStream() {
		return theProcess.getErrorStream();
	}
	public int waitFor() throws InterruptedException {
		return theProcess.waitFor();
	}
	public int exitValue() {
		return theProcess.exitValue();
	}
	/**
	 * Also reached from finalize, both directly and through the shutdown hook, so it is the single
	 * cleanup path for the process, the hook and the config file.
	 */
	public void destroy() {
		theProcess.destroy();
		if(hook!=null)Runtime.getRuntime().removeShutdownHook(hook);
		if(config_file!=null)config_file.delete();
	}
	
	public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
		return theProcess.waitFor(timeout, unit);
	}
	/**
	 * Unlike destroy, this leaves the config file in place, and deleteOnExit still removes it when
	 * the JVM exits normally.
	 */
	public Process destroyForcibly() {
		Process px=theProcess.destroyForcibly();
		if(hook!=null)Runtime.getRuntime().removeShutdownHook(hook);
		return px;
	}
	public boolean supportsNormalTermination() {
		return theProcess.supportsNormalTermination();
	}
	public boolean isAlive() {
		return theProcess.isAlive();
	}
	public long pid() {
		return theProcess.pid();
	}
	public CompletableFuture<Process> onExit() {
		return theProcess.onExit();
	}
	public ProcessHandle toHandle() {
		return theProcess.toHandle();
	}
	public ProcessHandle.Info info() {
		return theProcess.info();
	}
	public Stream<ProcessHandle> children() {
		return theProcess.children();
	}
	public Stream<ProcessHandle> descendants() {
		return theProcess.descendants();
	}
	
	/**
	 * Parses a sample config through FrpcIni, re-serializes it and launches frpc; the 10 s sleep
	 * keeps the JVM alive, and on exit the shutdown hook stops the child.
	 */
	public static void main(String[] args) throws IOException {
		String config="""
				\t\t\t\t[common]
				server_addr = us.afrps.cn
				server_port = 7000
				token = YOUR_TOKEN
				protocol=kcp
				[test5]
				type = tcp
				local_ip = 127.0.0.1
				local_port = 7461
				remote_port = 49966
				use_encryption = true
				use_compression = true
				""";
		FrpcIni fi=new FrpcIni(config);
		config=fi.storeToString();
		new FrpcProcess(config);
		
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// theProcess is null if ProcessBuilder.start failed, so there is nothing to destroy in
		// that case.
		if(theProcess!=null)destroy();
	}
}
