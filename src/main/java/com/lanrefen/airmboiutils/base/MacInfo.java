/*
 * Immutable holder for one gateway's fields; nothing here parses the packet, so callers must split
 * the text and pass the parts in the order mode, mac, ip, version.
 */
package com.lanrefen.airmboiutils.base;

/**
 * 网关信息: 数据包 "mode&mac&ip&version" 的各字段
 */
public class MacInfo {
	private String mode;
	private String mac;
	private String ip;
	private String version;

	public MacInfo(String mode, String mac, String ip, String version) {
		this.mode = mode;
		this.mac = mac;
		this.ip = ip;
		this.version = version;
	}

	public String getMode() {
		return mode;
	}

	public String getMac() {
		return mac;
	}

	public String getIp() {
		return ip;
	}

	public String getVersion() {
		return version;
	}
}
