/*
 * Collects the distinct UDP packet texts that arrive on one port during a fixed three-second
 * window; an I/O failure ends the window early and returns whatever was gathered.
 */
package com.lanrefen.airmboiutils.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

/**
 * 监听网关的 UDP 广播包
 */
public class ConnectUtil {
	private static final int udpListenPort = 12600;//udp监听端口
	private static final int timeout = 3000;//监听时间(毫秒)

	/**
	 * Listens on udpListenPort for about 3 seconds and returns each distinct packet text.
	 */
	public Set<String> getServiceIpAddress() {
		Set<String> gateways = new HashSet<String>();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(null);
			// Address reuse must be enabled before binding, which is why the socket is created
			// unbound with null and bound afterwards.
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(udpListenPort));
			byte[] buf = new byte[1024];
			long end = System.currentTimeMillis() + timeout;
			long left;
			while ((left = end - System.currentTimeMillis()) > 0) {
				// The timeout shrinks to the time left, so the whole loop ends about 3000 ms after
				// it starts, not 3000 ms after the last packet.
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				// Repeated announcements collapse in the set; the buffer is reused, so each packet
				// becomes a string before the next receive, and datagrams over 1024 bytes are cut
				// off.
				gateways.add(new String(packet.getData(), 0, packet.getLength(), "UTF-8").trim());
			}
		} catch (SocketTimeoutException e) {
			// 超时: 监听结束
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket != null)
				socket.close();
		}
		return gateways;
	}
}
