/*
 * Wraps a native Windows TUN adapter and its packet session behind the TUNNetworkDevice API. A
 * static initializer loads the native library and driver once for all instances, and a shutdown
 * hook closes every device still registered before unloading the driver. open() creates the
 * adapter and then the session and registers the device; read and write poll the session under the
 * read lock, while closing takes the write lock to release the native handles. Address and DNS
 * settings go through native calls on the adapter handle, and MTU changes go through netsh.
 */
package org.zenrovel.cloud.network.tun;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WindowsTUNNetworkDevice extends TUNNetworkDevice {
    /**
     * Guards open and the native handles: read and write hold the read lock around each native
     * call, while open() and closeI() take the write lock, so a handle is never released during a
     * native read or write.
     */
    private ReentrantReadWriteLock rlock = new ReentrantReadWriteLock();
    /**
     * Devices opened and not yet closed, kept so the shutdown hook can close them; every access is
     * synchronized on the vector itself.
     */
    private static Vector<WindowsTUNNetworkDevice> wdevices = new Vector<>();
    /**
     * Driver handle shared by every instance, set once in the static initializer; 0 means loading
     * failed.
     */
    private static long driverPtr;
    private long wintunPtr;
    private long sessionPtr;
    private long readptr;
    private int readlth;
    private long writeptr;
    private int writelth;

    private String name;
    private String type;
    /**
     * Random per instance and handed to openTUNDevice split into its high and low 64 bits.
     */
    private UUID uuid;
    /**
     * Volatile so isOpen() and the channel's isOpen() see a close without taking the lock.
     */
    private volatile boolean open ;

    static {
        System.loadLibrary("JavaTUN");
        driverPtr = loadDriver();
        // Failing here fails class initialization, so no device can be built without a driver.
        if(driverPtr == 0) throw new UnsatisfiedLinkError("Can not load wintun driver!");
        // Closes the remaining devices before unloading the driver, because their handles depend
        // on it.
        Runtime.getRuntime().addShutdownHook(new Thread(()->{
            synchronized (wdevices) {
                Iterator<WindowsTUNNetworkDevice> iter = wdevices.iterator();
                while (iter.hasNext()) {
                    WindowsTUNNetworkDevice ntd = iter.next();
                    ntd.closeI();
                }
            }
            unloadDriver(driverPtr);
        }));
    }

    private static native long loadDriver();

    private static native void unloadDriver(long driver);

    private native long openTUNDevice(String name, String type, long uuid1, long uuid2);

    private native long closeTUNDevice(long tunPtr);

    private native long openSession(long tunPtr);

    private native long closeSession(long sessionPtr);

    private native boolean readAvaliable(long sessionPtr);

    private native boolean waitForReadAvaliable(long sessionPtr);

    private native int read0(long sessionPtr, ByteBuffer dst);

    private native boolean writeAvaliable(long sessionPtr);

    private native int write0(long sessionPtr, ByteBuffer src);

    private native int setTUNDeviceIPAddressV6(long tunPtr, byte[] address, int prefixLength);

    private native int getMTU0(long tunPtr);

    private native void setMTU0(long tunPtr, int mtu);

    private native int setTUNDeviceDNSAddress(long tunPtr, String add, int JAVA_AF_INET);

    public String getName(){
        return name;
    }

    public String getType(){
        return type;
    }

    /**
     * Only stores the settings; no native call is made until open().
     */
    public WindowsTUNNetworkDevice(String name, String type) {
        this.name = name;
        this.type = type;
        uuid = UUID.randomUUID();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() throws IOException {
        rlock.writeLock().lock();
        try {
            // Each native step returns 0 on failure, which is turned into an IOException; open
            // becomes true only after both handles exist.
            wintunPtr = openTUNDevice(name, type, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
            if (wintunPtr == 0) {
                throw new IOException("Failed to create TUN adapter!");
            }
            sessionPtr = openSession(wintunPtr);
            if (sessionPtr == 0) {
                throw new IOException("Failed to open TUN session!");
            }
            open = true;
        }finally {
            rlock.writeLock().unlock();
        }
        // Registered after the write lock is released, so the lock is never held while waiting on
        // the registry.
        synchronized(wdevices) {
            wdevices.add(this);
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        while(true) {
            boolean available;
            rlock.readLock().lock();
            try {
                // Checked under the lock because close() may have run since the last loop pass.
                if(!open) throw new SocketException("Device is closed");
                available = readAvaliable(sessionPtr);
            }finally {
                rlock.readLock().unlock();
            }
            if(available) {
                rlock.readLock().lock();
                try {
                    // Rechecked because the lock was dropped after the availability test and a
                    // close could have slipped in between.
                    if(!open) throw new SocketException("Device is closed");
                    return read0(sessionPtr, dst);
                }finally {
                    rlock.readLock().unlock();
                }
            }
            // Blocks outside the lock so closeI() can still take the write lock; the next loop
            // pass then throws once the device is closed.
            waitForReadAvaliable(sessionPtr);
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        writelth = src.remaining();
        while(true) {
            boolean available;
            rlock.readLock().lock();
            try {
                if(!open) throw new SocketException("Device is closed");
                available = writeAvaliable(sessionPtr);
            }finally{
                rlock.readLock().unlock();
            }
            if (available) {
                rlock.readLock().lock();
                try {
                    if(!open) throw new SocketException("Device is closed");
                    return write0(sessionPtr, src);
                }finally {
                    rlock.readLock().unlock();
                }
            }
            // Unlike read, there is no native wait here, so a full session is polled in a yielding
            // spin until space frees up.
            Thread.yield();
        }
    }

    @Override
    public void close() throws IOException {
        // Deregistered before closing so the shutdown hook does not close it a second time.
        synchronized(wdevices) {
            wdevices.remove(this);
        }
        closeI();
    }

    /**
     * Shared by close() and the shutdown hook; zeroing each handle after release makes a repeat
     * call skip the native closes. The session is closed before the adapter it belongs to.
     */
    private void closeI() {
        rlock.writeLock().lock();
        try {
            open=false;
            if(sessionPtr != 0){
                closeSession(sessionPtr);
                sessionPtr=0;
            }
            if(wintunPtr != 0){
                closeTUNDevice(wintunPtr);
                wintunPtr = 0;
            }
        }finally {
            rlock.writeLock().unlock();
        }
        writelth = 0;
        readlth = 0;
        writeptr = 0;
        readptr = 0;
    }

    @Override
    public void setStatus(boolean isUp) throws IOException {
    }

    @Override
    public String getIPAddress() throws IOException {
        return null;
    }

    @Override
    public int getMTU() throws IOException {
        return getMTU0(wintunPtr);
    }

    @Override
    public void setMTU(int mtu) throws IOException {
        try {
            // Sets the MTU on both the IPv6 and IPv4 subinterface named after the device,
            // persistently, and waits for each command; a nonzero exit code from either one raises
            // an IOException, for example 1500 applied to both families.
            int rez = Runtime.getRuntime().exec("netsh interface ipv6 set subinterface \"" + name + "\" mtu="+mtu + " store=persistent").waitFor();
            int rezx = Runtime.getRuntime().exec("netsh interface ipv4 set subinterface \"" + name + "\" mtu="+mtu + " store=persistent").waitFor();
            if(rez!=0 || rezx!=0) {
                throw new IOException("set MTU failed!");
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is printed and not rethrown.
            e.printStackTrace();
        }
    }

    @Override
    public int getPrefixLength() throws IOException {
        return 0;
    }

    @Override
    public void setIPAddress(InetAddress address, int prefixLength) throws IOException {
        // The raw address bytes go to the native call whatever the family: 4 bytes for IPv4, 16
        // for IPv6.
        int err = setTUNDeviceIPAddressV6(wintunPtr, address.getAddress(), prefixLength);
        if (err != 0) {
            throw new IOException("Set address error!");
        }
    }

    @Override
    public synchronized void setIPAddress(List<InetAddressRow> rows) throws IOException {
        if (!open) {
            // The native address call needs the adapter handle, so the device is opened first if
            // needed.
            open();
        }
        // Rows are applied in order; the first failure throws and leaves earlier rows in place.
        for (InetAddressRow row : rows) {
            setIPAddress(row.getAddress(), row.getPrefixLength());
        }
    }

    /**
     * The session opened by open(); closing the returned channel closes the device.
     */
    @Override
    public synchronized TUNChannel openSession() throws IOException {
        if (!open) {
            open();
        }
        // Each call returns a new wrapper, but all of them read and write the same native session.
        return new TUNChannel() {
            @Override
            public int read(ByteBuffer dst) throws IOException {
                return WindowsTUNNetworkDevice.this.read(dst);
            }

            @Override
            public int write(ByteBuffer src) throws IOException {
                return WindowsTUNNetworkDevice.this.write(src);
            }

            @Override
            public boolean isOpen() {
                return open;
            }

            @Override
            public void close() throws IOException {
                WindowsTUNNetworkDevice.this.close();
            }
        };
    }

    @Override
    public void setDNSAddress(List<InetAddress> address) throws IOException {
        StringBuilder sb4 = new StringBuilder();
        StringBuilder sb6 = new StringBuilder();
        for (InetAddress addrx : address) {
            if(addrx instanceof Inet4Address) {
                if (!sb4.isEmpty()) {
                    sb4.append(',');
                }
                sb4.append(addrx.getHostAddress());
            }else if(addrx instanceof Inet6Address){
                if (!sb6.isEmpty()) {
                    sb6.append(',');
                }
                sb6.append(addrx.getHostAddress());
            }
        }
        final int JAVA_AF_INET = 2;
        final int JAVA_AF_INET6 = 3;
        // Both families are sent even when a string is empty; the IPv4 call runs first, and if it
        // fails the IPv6 one is not attempted.
        int err = setTUNDeviceDNSAddress(wintunPtr, sb4.toString(), JAVA_AF_INET);
        if (err != 0) {
            throw new IOException("Set DNS address error!");
        }
        int err2 = setTUNDeviceDNSAddress(wintunPtr, sb6.toString(), JAVA_AF_INET6);
        if (err2 != 0) {
            throw new IOException("Set DNS address error!");
        }
    }
}
