/*
 * Helpers the tests call to run the app against local network hosts. They rewrite the router's
 * settings file under DIR, fake the phone's Wi-Fi connection through Robolectric shadows, and idle
 * the main looper while polling for background work. startDlna chains them in the order the app
 * needs: settings first, then Wi-Fi, then the singleton reset, then the activity. Tests read and
 * write files under SMB_PUBLIC and FTP_ROOT to set up or check what the hosts hold.
 */
package com.lorderex.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanrefen.airmboiutils.utils.Util;
import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.tools.FTPUtil;
import com.lorderex.share.tools.SMBUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the hosts that stubs/start-hosts.sh starts (router stand-in, Samba, vsftpd) and
 * waiting for the app's background work.
 */
public final class Hosts {
	/**
	 * Defaults to /tmp/travel-router-hosts unless the hosts.dir system property names another
	 * directory; every other path here is relative to it.
	 */
	public static final File DIR = new File(System.getProperty("hosts.dir", "/tmp/travel-router-hosts"));
	public static final File SMB_PUBLIC = new File(DIR, "smb/Public");
	public static final File FTP_ROOT = new File(DIR, "ftp");

	/** Rewrites the router stand-in's settings; a null beaconVersion follows version. */
	public static void router(String version, String beaconVersion) throws IOException {
		File f = new File(DIR, "router.properties");
		Properties p = new Properties();
		// The file must already exist, or FileReader throws; the existing keys are loaded first so
		// that only version and beaconVersion change.
		try (FileReader r = new FileReader(f)) {
			p.load(r);
		}
		p.setProperty("version", version);
		if (beaconVersion == null)
			p.remove("beaconVersion");
		else
			p.setProperty("beaconVersion", beaconVersion);
		try (FileWriter w = new FileWriter(f)) {
			p.store(w, null);
		}
	}

	/**
	 * Puts the phone on the router's Wi-Fi: its BSSID is the MAC the beacon sends, and its DHCP server
	 * is the router stand-in, 127.0.0.1.
	 */
	public static void joinRouterWifi() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// 1 << 24 | 127 is 0x0100007F; read a byte at a time from the low end, it gives 127, 0, 0,
		// 1.
		dhcp.serverAddress = 1 << 24 | 127; // little-endian as Android keeps it
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Runs the main looper until the condition holds; fails after ms milliseconds. */
	public static void waitUntil(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Main-thread work posted so far runs before each check, so a condition set by a
			// main-looper callback can become true; other threads advance during the real sleeps.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Even with ms 0 the condition is checked at least once before the timeout.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure instead of being swallowed, so the test
				// stops rather than keep looping.
				throw new AssertionError(e);
			}
		}
	}

	/** Lets background work that has no visible end run for a while. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition is a clock check, so the extra second only keeps the timeout from firing
		// before the clock passes end; settle(0) still idles the main looper at least once.
		waitUntil(() -> System.currentTimeMillis() > end, ms + 1000);
	}

	/**
	 * Starts DlnaActivity as the launcher does, on the router's Wi-Fi, with the router at the
	 * given version, and waits until the router is found and the login has run.
	 */
	public static DlnaActivity startDlna(String version, String beaconVersion) throws Exception {
		router(version, beaconVersion);
		joinRouterWifi();
		// the app's singletons outlive one test's activity: start each test as a fresh process
		reset(SMBUtil.class, "smbUtil");
		reset(FTPUtil.class, "ftpUtil");
		// Cleared so that the wait below sees only the login done by this test's activity, not one
		// left from an earlier test.
		Util.info = null;
		DlnaActivity.isFtpManager = false;
		DlnaActivity activity = Robolectric.buildActivity(DlnaActivity.class).setup().get();
		waitUntil(() -> Util.info != null, 15000);
		// Version "2" is waited on as an FTP router and any other value as SMB, each with its own
		// 15000 ms limit.
		if ("2".equals(version)) {
			waitUntil(() -> FTPUtil.getInstance().getFtpClient() != null, 15000);
		} else {
			waitUntil(() -> SMBUtil.getInstance().getRootFile() != null, 15000);
		}
		return activity;
	}

	/**
	 * Sets a static field to null by reflection, even a private one; throws NoSuchFieldException
	 * if c declares no field of that name.
	 */
	static void reset(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
