/*
 * Accepts UDP "connections" the way a server socket accepts TCP ones. bind opens one
 * DatagramSocket per local address, or one per address of every up interface for a wildcard bind,
 * and each socket gets a distributor thread that receives into pooled arrays. A packet from a new
 * source address creates a SubDatagramSocket, which is queued for accept, and later packets from
 * that address go to its own queue. Sub-sockets poll that queue to receive and send through their
 * distributor's socket, so replies leave from the server's port.
 */
package org.zenrovel.cloud.network;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * 服务端用DatagramSocket服务器
 * 
 * 与ServerSocket类似,用于接收客户端连接并创建相应的DatagramSocket
 * 接收具有同一地址的数据包,产生相应的DatagramSocket
 * 当调用accept()时将会从队列中获取下一个具有新地址的数据包所产生的DatagramSocket并返回
 */
public class DatagramServerSocket implements Closeable {
	
	/**
	 * Shared by every server instance. Each array holds 65535 bytes, enough for any UDP payload.
	 * Arrays go back to the pool only when a sub-socket's receive(DatagramPacket) copies a packet
	 * out.
	 */
	public static final ByteArrayPool dataarraypool = new ByteArrayPool(100, 65535);
	
	private boolean closed;
	private boolean isClosed() {
		return closed;
	}

	private boolean bound;
	private boolean isBound() {
		return bound;
	}

	private DatagramSocketFactory dgsf;
	
	/**
	 * Holds one distributor per bound local address; close walks this set to stop them.
	 */
	private Set<DatagramDistributor> skts;

    public DatagramServerSocket() throws SocketException {
        this(new DefaultDatagramSocketFactory());
    }
    
    protected DatagramServerSocket(DatagramSocketFactory impl) throws SocketException {
    	closed = false;
    	bound = false;
    	skts = new HashSet<DatagramDistributor>();
        dgsf = impl;
    }
    
    public DatagramServerSocket(int port, InetAddress laddr) throws SocketException {
    	this(new DefaultDatagramSocketFactory());
        bind(new InetSocketAddress(laddr, port));
    }

    public DatagramServerSocket(int port) throws SocketException {
    	this(new DefaultDatagramSocketFactory());
        bind(new InetSocketAddress(port));
    }

    public DatagramServerSocket(SocketAddress bindaddr) throws SocketException {
    	this(new DefaultDatagramSocketFactory());
        bind(bindaddr);
    }

    public DatagramServerSocket(int port, int backlog) throws SocketException {
    	this(new DefaultDatagramSocketFactory());
        bind(new InetSocketAddress(port));
    }

    public DatagramServerSocket(int port, int backlog, InetAddress laddr) throws SocketException {
    	this(new DefaultDatagramSocketFactory());
        bind(new InetSocketAddress(laddr, port));
    }
  
    private InetSocketAddress bindpoint;
    
    /**
     * 50 is the default capacity of the queue of sockets waiting for accept.
     */
    public void bind(SocketAddress endpoint) throws SocketException {
        bind(endpoint, 50);
    }
    
    private final Object stateLock = new Object();

    /**
     * State is checked once for a quick failure, then again under stateLock, so that of two
     * concurrent binds only one can succeed.
     */
    public void bind(SocketAddress endpoint, int backlog) throws SocketException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (isBound()) {
            throw new SocketException("Already bound");
        }
        // A null endpoint becomes the wildcard address with port 0, so the system chooses the
        // port.
        if (endpoint == null) {
            endpoint = new InetSocketAddress(0);
        }
        
        SocketAddress address = endpoint;
        InetSocketAddress epoint;
        if (!(address instanceof InetSocketAddress) ||
              (epoint = (InetSocketAddress) address) == null) {
            throw new IllegalArgumentException("Unsupported address type");
        }

        if(epoint.isUnresolved()) {
            throw new SocketException("Unresolved address");        	
        }
        
        if (backlog < 1) {
            backlog = 50;
        }
        synchronized (stateLock) {
            if (closed) {
                throw new SocketException("Socket is closed");
            }
            if (bound) {
                throw new SocketException("Already bound");
            }
            // recs has to exist before bind0, because bind0 starts the distributor threads and
            // each thread uses recs as soon as its first packet arrives.
            recs = new ArrayBlockingQueue<DatagramSocket>(backlog);
            bind0(epoint);
            bound = true;
        }
    }
    
    /**
     * Keeps the requested endpoint in bindpoint first, then replaces it with one that carries the
     * port actually bound.
     */
    private void bind0(InetSocketAddress epoint) throws SocketException{
        bindpoint = epoint;
        int port = epoint.getPort();
        // 通配地址时在每个已启用网卡的每个地址上分别监听
        if(epoint.getAddress().isAnyLocalAddress()) {
        	Enumeration<NetworkInterface> eu = NetworkInterface.getNetworkInterfaces();
        	while(eu.hasMoreElements()) {
        		NetworkInterface networkInterface = eu.nextElement();
        		if(networkInterface.isUp()) {
            		Enumeration<InetAddress> ei = networkInterface.getInetAddresses();
            		while(ei.hasMoreElements()) {
            			InetAddress inetAddress = ei.nextElement();
            			DatagramDistributor dd = new DatagramDistributor(new InetSocketAddress(inetAddress, port));
            			skts.add(dd);
            			// Example: a wildcard bind to port 0 binds the first address to a
            			// system-chosen port, say 50123. Every later address then binds 50123 too,
            			// and bindpoint becomes the wildcard address with port 50123.
            			if(port == 0) {
            				port = dd.getDatagramSocket().getLocalPort();
            				bindpoint = new InetSocketAddress(epoint.getAddress(), port);
            			}
            		}
        		}
        	}
        	return;
        }
        DatagramDistributor dd = new DatagramDistributor(epoint);
        skts.add(dd);
        // Only a request for port 0 makes the bound port differ from the requested one.
        bindpoint = new InetSocketAddress(epoint.getAddress(), dd.getDatagramSocket().getLocalPort());
    }
    
    private BlockingQueue<DatagramSocket> recs;
    
    /**
     * 分配线程,将数据包按地址分为不同的组
     */
    private class DatagramDistributor implements Runnable {
    	
    	/**
    	 * Maps each source address to its sub-socket. It is concurrent because removeClient runs
    	 * on whatever thread closes a sub-socket while run reads the map.
    	 */
    	private Map<SocketAddress, SubDatagramSocket> clients;
    	
    	private InetSocketAddress epoint;
    	
    	private DatagramSocket datagramSocket;
    	
    	public DatagramDistributor(InetSocketAddress epoint) throws SocketException {
    		clients = new ConcurrentHashMap<SocketAddress, SubDatagramSocket>();
    		datagramSocket = new DatagramSocket(epoint);
    		// Uses the port actually bound, so sub-sockets report the real local port even for a
    		// port-0 request.
    		this.epoint = new InetSocketAddress(epoint.getAddress(), datagramSocket.getLocalPort());
    		// The thread starts here, before bind has set bound, so packets can be taken in while
    		// bind is still running.
    		ThreadTool.makeVDaemonThreadIfSupport("Datagram Distribute Thread", this).start();
		}
    	
    	public DatagramSocket getDatagramSocket() {
			return datagramSocket;
		}
    	
		@Override
		public void run() {
			try {
				while(!closed) {
					// Each packet needs its own array, because the packet object itself is queued
					// to the sub-socket without copying.
					byte[] data = dataarraypool.borrow();
					DatagramPacket dp = new DatagramPacket(data, data.length);
					datagramSocket.receive(dp);
					SubDatagramSocket sdds = clients.get(dp.getSocketAddress());
					// A new source address is admitted only while more than one accept-queue slot
					// is free; with backlog 50, at most 49 sockets wait. The address is registered
					// only if offer succeeds, so a later packet from a rejected address tries
					// again.
					if(sdds == null && recs.remainingCapacity() > 1) {
						sdds = new SubDatagramSocket(epoint,
								(InetSocketAddress)dp.getSocketAddress(), this);
						if(recs.offer(sdds)) {
							clients.put(dp.getSocketAddress(), sdds);
						}
					}
					// 没有对应的SubDatagramSocket时数据包被抛弃
					if(sdds != null) {
						// When the sub-socket's 100-packet queue is full, offer fails and the
						// packet is lost.
						sdds.givePacket(dp);
					}
				}
			} catch (IOException e) {
				// Any IOException ends the loop, including the SocketException raised when close
				// shuts datagramSocket; that is how close stops this thread.
				e.printStackTrace();
			}
		}
		
		/**
		 * SubDatagramSocket close调用
		 * 
		 * @param subDatagramSocket 被关闭的SubDatagramSocket
		 */
		public void removeClient(SubDatagramSocket subDatagramSocket) {
			// After removal, the next packet from the same address creates a new sub-socket that
			// accept can return.
			clients.remove(subDatagramSocket.getRemoteSocketAddress());
		}
		
		public void close() {
			datagramSocket.close();
		}
		
	}
    
    /**
     * 从队列中等待下一个客户端建立的连接,
     * 每5ms检查一次队列,直到获取新的DatagramSocket.
     * 返回 ：此套接字连接到的客户端套接字
     */
    public DatagramSocket accept() throws IOException {
    	// Polls every 5 ms rather than blocking. An interrupt during the sleep is printed and the
    	// loop goes on.
    	while(true) {
	        if (isClosed()) {
	            throw new SocketException("DatagramServerSocket closed");
	        }
	        if (!isBound()) {
	            throw new SocketException("DatagramServerSocket is not bound yet");
	        }
	        DatagramSocket sds = recs.poll();
	        if(sds!=null) {
	        	return sds;
	        }else {
	            try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
    	}
    }
	
    /**
     * SubDatagramSocket
     * 所接受到的特定数据包
     * 此类不能自行产生,只能通过DatagramServerSocket产生
     */
    public class SubDatagramSocket extends DatagramSocket {

		private DatagramDistributor parent;
		
		private InetSocketAddress local;
		
		private InetSocketAddress remote;
		
		private boolean closed;
		
		private int timeout;

		/**
		 * Packets for this client only, up to 100, filled by the distributor thread and drained by
		 * the receive methods.
		 */
		private BlockingQueue<DatagramPacket> recs;
		
		/**
		 * The last thread that parked in receive. It is volatile so that the distributor thread
		 * sees it and can wake it.
		 */
		private volatile Thread t;

		/**
		 * Waking the receiver lets it take a new packet at once instead of waiting out its 1 ms
		 * park.
		 */
		private void unwait() {
			Thread c = t;
			if(c!=null) {
				LockSupport.unpark(c);
			}
		}
		
		public SubDatagramSocket(InetSocketAddress local, InetSocketAddress remote,
				DatagramDistributor datagramDistributor)throws SocketException {
			
			// A null address creates an unbound base socket. Real traffic goes through the
			// parent's socket, and the overridden getters report local and remote.
			super((SocketAddress)null);
			
			closed = false;
			timeout = 0;
			recs = new ArrayBlockingQueue<>(100);
			this.local = local;
			this.remote = remote;
			this.parent = datagramDistributor;
		}
		
		/**
		 * 由分配线程调用,放入收到的数据包
		 * @return 数据包是否放入队列
		 */
		protected boolean givePacket(DatagramPacket dp) {
			boolean b = recs.offer(dp);
			unwait();
			return b;
		}

		/**
		 * Returns the queued packet itself; its data array comes from the shared pool and is not
		 * handed back here.
		 */
		public DatagramPacket receive() throws IOException {
			long start = System.nanoTime();
			while(true) {
				if(closed) {
					throw new SocketException("DatagramSocket closed");
				}
				DatagramPacket dp=recs.poll();
				if(dp != null) {
					return dp;
				}else {
					// Timeout is in milliseconds, and 0 waits forever. With 200, the call throws
					// on the first empty poll after more than 200 ms since it began.
					if(timeout != 0) {
					    long dms = (System.nanoTime() - start)/1000000;
						if(dms > timeout) {
							throw new SocketTimeoutException("Receive Time Out");
						}	
					}
					t=Thread.currentThread();
					// 每 1ms 检查一次
					LockSupport.parkNanos(1000000l);
				}
			}
		}

		@Override
		public void receive(DatagramPacket p) throws IOException {
			DatagramPacket dp = null ;
			long start = System.nanoTime();
			while(true) {
				if(closed) {
					throw new SocketException("DatagramSocket closed");
				}
				dp=recs.poll();
				if(dp != null) {
					// The caller's buffer must hold the whole packet: setLength throws
					// IllegalArgumentException when offset plus length exceeds the buffer.
					p.setLength(dp.getLength());
					System.arraycopy(dp.getData(), dp.getOffset(), p.getData(), p.getOffset(), dp.getLength());
                    // 归还内存
                    dataarraypool.back(dp.getData());
					return ;
				}else {
					if(timeout != 0) {
					    long dms = (System.nanoTime() - start)/1000000;
						if(dms > timeout) {
							throw new SocketTimeoutException("Receive Time Out");
						}						
					}
					t=Thread.currentThread();
					// 每 1ms 检查一次
					LockSupport.parkNanos(1000000l);
				}
			}
		}
		
		@Override
		public void send(DatagramPacket p) throws IOException {
			// Overwrites the packet's destination, so whatever address the caller set, it always
			// goes to this client.
			p.setSocketAddress(remote);
			parent.getDatagramSocket().send(p);
		}

		@Override
		public SocketAddress getRemoteSocketAddress() {
			return remote;
		}

		@Override
		public InetAddress getInetAddress() {
			return remote.getAddress();
		}

		@Override
		public int getPort() {
			return remote.getPort();
		}

		@Override
		public SocketAddress getLocalSocketAddress() {
			return local;
		}

		@Override
		public InetAddress getLocalAddress() {
			return local.getAddress();
		}

		@Override
		public int getLocalPort() {
			return local.getPort();
		}

		@Override
		public void setSoTimeout(int timeout) throws SocketException {
			// Only this class's receive loops read the value; it is not passed to any underlying
			// socket.
			this.timeout = timeout;
		}
		
		@Override
		public int getSoTimeout() throws SocketException {
			return timeout;
		}

		@Override
		public void close() {
			// The closed check makes sure the client is removed from its distributor only once,
			// however many times close is called.
			if(!closed) {
				parent.removeClient(this);
			}
			closed = true;
			super.close();
		}
		
		@Override
		public boolean isClosed() {
			return closed;
		}
	}

    @Override
    public void close() {
        // Closing each distributor's socket makes its blocked receive throw, which ends that
        // thread. Sub-sockets already accepted stay open, and accept throws from now on.
        closed = true;
        Iterator<DatagramDistributor> iterator = skts.iterator();
        while(iterator.hasNext()) {
        	DatagramDistributor datagramSocket = iterator.next();
        	datagramSocket.close();
        }
    }

    /**
     * Returns the endpoint passed to bind with the port actually bound; the address may be the wildcard address.
     */
    public SocketAddress getLocalSocketAddress() {
    	return bindpoint;
    }
    
    /**
     * Returns the address to which the socket is bound.
     *
     * @return  The address that the socket is bound to, or
     *          {@code null} if the socket is not bound.
     */
    public InetAddress getLocalAddress() {
    	if(bindpoint == null) {
    		return null;
    	}
        return bindpoint.getAddress();
    }

    /**
     * Returns the port number on the local host to which this socket
     * is bound.
     *
     * @return  the port number on the local host to which this socket is bound,
     *          or {@code -1} if the socket is not bound.
     */
    public int getLocalPort() {
    	// bindpoint is set only in bind0, so -1 means bind has not run.
    	if(bindpoint == null) {
    		return -1;
    	}
        return bindpoint.getPort();
    }
}
