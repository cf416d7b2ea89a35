/*
 * Accepts sockets through a protocol-detecting server socket and routes them by the detected
 * protocol. When the top of a socket's protocol stack is named KLALB, the socket is wrapped in a
 * StreamKLALBPacketLink inside a KLALBRemoteLink and added to the controller. Any other socket
 * goes to the consumer set with setCon, or is closed when there is none. open wraps the server
 * socket in a ProtocolDetectorServerSocket with a KLALBDetectorItem before the base listener
 * starts. setCon and getCon are overridden so that callers replace only this fallback consumer,
 * never the dispatch lambda the constructors install through super.setCon.
 */
package org.zenrovel.cloud.network.klalb;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.function.Consumer;

import org.zenrovel.cloud.network.KLALBDetectorItem;
import org.zenrovel.cloud.network.MultipurposeSocketAddress;
import org.zenrovel.cloud.network.ProtocolDetector;
import org.zenrovel.cloud.network.ProtocolDetectorServerSocket;
import org.zenrovel.cloud.network.ProtocolDetectorSocket;
import org.zenrovel.cloud.network.SocketListener;

public class KLALBProtocolDetectSocketListener extends SocketListener{

	/**
	 * Fallback consumer for non-KLALB sockets. It is volatile so a value set after listening
	 * starts is seen by whichever thread runs the dispatch.
	 */
	private volatile Consumer<Socket> conx;
	private KLALBController klalbController;

	@Override
	protected void open() throws UnknownHostException, IOException {
		// A server socket passed to the constructor is reused; otherwise one is opened on the
		// configured address.
		if (serverSocket == null) {
			serverSocket = getMultipurposeSocketAddress().listenServerSocket();
		}
		// Wrapping only when not already wrapped keeps repeated open calls from nesting detectors.
		if(!(serverSocket instanceof ProtocolDetectorServerSocket)) {
			ProtocolDetector pd = new ProtocolDetector();
			pd.add(new KLALBDetectorItem());
			serverSocket = new ProtocolDetectorServerSocket(serverSocket,pd);
		}
		super.open();
	}

	public KLALBProtocolDetectSocketListener(MultipurposeSocketAddress multipurposeSocketAddress,KLALBController klalbc) throws IOException {
		super(multipurposeSocketAddress);
		// KLALB connections go to the controller, everything else to conx
		super.setCon(soc->{
			// The cast depends on open having installed the ProtocolDetectorServerSocket; any
			// other socket type would throw ClassCastException here.
			ProtocolDetectorSocket pds = (ProtocolDetectorSocket)soc;
			// pop removes the detected entry, so the socket carries on without it. An empty stack
			// counts as non-KLALB and goes to the fallback.
			if(!pds.getProtocolStack().isEmpty()&&pds.getProtocolStack().pop().getName().equals("KLALB")) {
				KLALBRemoteLink krs = null;
				try {
					krs = new KLALBRemoteLink(klalbController, new StreamKLALBPacketLink(pds));
					klalbController.addRemoteLine(krs);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						soc.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}else {
				if(conx!=null) {
					try {
						conx.accept(soc);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							soc.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}else {
					// With no fallback consumer set, non-KLALB connections are closed at once.
					try {
						soc.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		// The lambda reads this field when a socket arrives instead of capturing klalbc, so it
		// uses the controller stored here.
		klalbController=klalbc;
	}
	
	/**
	 * Same dispatch as the address-based constructor, for an existing server socket that open
	 * wraps for detection.
	 */
	public KLALBProtocolDetectSocketListener(ServerSocket tserverSocket,KLALBController klalbc) throws IOException {
		super(tserverSocket);
		super.setCon(soc->{
			ProtocolDetectorSocket pds = (ProtocolDetectorSocket)soc;
			if(!pds.getProtocolStack().isEmpty()&&pds.getProtocolStack().pop().getName().equals("KLALB")) {
				KLALBRemoteLink krs = null;
				try {
					krs = new KLALBRemoteLink(klalbController, new StreamKLALBPacketLink(pds));
					klalbController.addRemoteLine(krs);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						soc.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}else {
				if(conx!=null) {
					try {
						conx.accept(soc);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							soc.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}else {
					try {
						soc.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		klalbController=klalbc;
	}

	@Override
	public Consumer<Socket> getCon() {
		return conx;
	}
	
	@Override
	public void setCon(Consumer<Socket> conx) {
		this.conx = conx;
	}

	public KLALBController getKlalbController() {
		return klalbController;
	}



}
