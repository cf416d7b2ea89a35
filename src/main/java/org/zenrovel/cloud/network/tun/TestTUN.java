/*
 * Manual test that creates a TUN device, gives it one IPv6 and one IPv4 host address, a DNS server
 * and a 9000-byte MTU, then starts two threads. One thread closes the device after 100 seconds.
 * The other reads packets in a loop, answers each ICMPv6 echo request with an echo reply written
 * back to the device, and prints read, decode and write times.
 */
package org.zenrovel.cloud.network.tun;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.pcap4j.packet.IcmpV6CommonPacket;
import org.pcap4j.packet.IcmpV6EchoReplyPacket;
import org.pcap4j.packet.IcmpV6EchoRequestPacket;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.packet.IpV6Packet;
import org.pcap4j.packet.IpV6SimpleFlowLabel;
import org.pcap4j.packet.Packet;
import org.pcap4j.packet.namednumber.IcmpV6Code;
import org.pcap4j.packet.namednumber.IcmpV6Type;
import org.pcap4j.packet.namednumber.IpNumber;
import org.pcap4j.packet.namednumber.IpVersion;

public class TestTUN {
    public static void main(String[] args) throws IOException {
        // Only works on Windows; other systems throw UnsupportedOperationException here.
        TUNNetworkDevice tun = TUNNetworkDevice.createDevice("KLALB SRv6", "KLALB Decentralized SRv6 Network");

        // The device is opened before any status or address call acts on it.
        tun.open();
        tun.setStatus(true);
        tun.setIPAddress(InetAddress.getByName("2486::1111"), 128);
        tun.setIPAddress(InetAddress.getByName("3.3.3.3"), 32);

        List<InetAddress> alist = new ArrayList<InetAddress>();
        alist.add(InetAddress.getByName("2486:1::8888"));
        tun.setDNSAddress(alist);
        // The MTU matches the reader's 9000-byte buffer.
        tun.setMTU(9000);

        // Closing thread; the reader loop has no exit other than an IOException escaping the loop.
        new Thread(() -> {
            try {
                Thread.sleep(100000);
                tun.close();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        new Thread(() -> {
            try {
                // One heap buffer reused for every read; its backing array is parsed directly.
                ByteBuffer bb = ByteBuffer.allocate(9000);
                while (true) {
                    long t2 = 0, t3 = 0;
                    long t = System.nanoTime();
                    tun.read(bb);
                    long t1 = System.nanoTime();
                    // Flip makes limit the number of bytes just read, which bounds the parse.
                    bb.flip();
                    try {
                        long tc = System.nanoTime();
                        // Data pcap4j rejects raises IllegalRawDataException, which is printed
                        // before the loop moves on to the next read.
                        IpV6Packet ipp = IpV6Packet.newPacket(bb.array(), 0, bb.limit());

                        if (ipp.getHeader().getVersion().equals(IpVersion.IPV6)) {
                            Packet pl = ipp.getPayload();
                            if (pl instanceof IcmpV6CommonPacket) {
                                Packet req = pl.getPayload();
                                // Only echo requests get a reply; every other packet is read and
                                // dropped.
                                if (req instanceof IcmpV6EchoRequestPacket) {
                                    IcmpV6EchoReplyPacket.Builder ibdr = new IcmpV6EchoReplyPacket.Builder();
                                    // Copying identifier, sequence number and payload lets the
                                    // pinging host match the reply to its request.
                                    ibdr.sequenceNumber(((IcmpV6EchoRequestPacket) req).getHeader().getSequenceNumber());
                                    ibdr.identifier(((IcmpV6EchoRequestPacket) req).getHeader().getIdentifier());
                                    ibdr.payloadBuilder(req.getPayload().getBuilder());
                                    IcmpV6CommonPacket.Builder icbd = new IcmpV6CommonPacket.Builder();
                                    icbd.type(IcmpV6Type.ECHO_REPLY);
                                    icbd.code(IcmpV6Code.NO_CODE);
                                    // The ICMPv6 checksum covers the IPv6 source and destination,
                                    // so the swapped addresses must be given here for the checksum
                                    // computed at build.
                                    icbd.srcAddr(ipp.getHeader().getDstAddr());
                                    icbd.dstAddr(ipp.getHeader().getSrcAddr());
                                    icbd.correctChecksumAtBuild(true);
                                    icbd.payloadBuilder(ibdr);

                                    IpV6Packet.Builder ipv = new IpV6Packet.Builder();
                                    ipv.srcAddr(ipp.getHeader().getDstAddr());
                                    ipv.dstAddr(ipp.getHeader().getSrcAddr());
                                    ipv.trafficClass(ipp.getHeader().getTrafficClass());
                                    ipv.payloadBuilder(icbd);
                                    ipv.version(IpVersion.IPV6);
                                    // Flow label 0 and hop limit 20 are fixed choices; payload
                                    // length is filled in at build.
                                    ipv.flowLabel(IpV6SimpleFlowLabel.newInstance(0));
                                    ipv.nextHeader(IpNumber.ICMPV6);
                                    ipv.correctLengthAtBuild(true);
                                    ipv.hopLimit((byte) 20);

                                    Packet resp = ipv.build();
                                    byte[] b = resp.getRawData();
                                    ByteBuffer bbe = ByteBuffer.wrap(b);
                                    // writetime measures only the device write; decodetime runs
                                    // from parse start to just before writing.
                                    t2 = System.nanoTime();
                                    tun.write(bbe);
                                    t3 = System.nanoTime();
                                    System.out.println("writetime:" + (t3 - t2));
                                    System.out.println("decodetime:" + (t2 - tc));
                                }
                            }
                        }
                    } catch (IllegalRawDataException e) {
                        e.printStackTrace();
                    }
                    // readtime includes time blocked waiting for a packet.
                    System.out.println("readtime:" + (t1 - t));

                    // Resets position and limit so the next read fills the buffer from the start.
                    bb.clear();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }
}
