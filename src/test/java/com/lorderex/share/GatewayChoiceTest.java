package com.lorderex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.lanrefen.airmboiutils.asyn.AsynGetServerIp;
import com.lanrefen.airmboiutils.base.MacInfo;
import com.lanrefen.airmboiutils.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

/** AsynGetServerIp's choice of gateway from the beacons ConnectUtil received. */
@RunWith(RobolectricTestRunner.class)
public class GatewayChoiceTest {
	private static final String DHCP = "127.0.0.9";
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		DhcpInfo dhcp = new DhcpInfo();
		// 9 << 24 is 150994944, and OR 127 gives 150995071. Its bytes from lowest to highest are
		// 127, 0, 0, 9, which reads as 127.0.0.9.
		dhcp.serverAddress = 9 << 24 | 127; // 127.0.0.9, little-endian as Android keeps it
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// Clearing the shared info means a null result can only mean that no gateway was chosen.
		Util.info = null;
	}

	/** Runs the choice as if these packets had been received, on a phone whose BSSID is aa:..:ff. */
	private MacInfo choose(String... packets) throws Exception {
		// Broadcasts from earlier calls are cleared, so found counts only this choice.
		shadowOf(activity).clearBroadcastIntents();
		AsynGetServerIp task = new AsynGetServerIp(activity, "aa:bb:cc:dd:ee:ff", -1);
		Field f = AsynGetServerIp.class.getDeclaredField("gateways");
		f.setAccessible(true);
		// The beacons go into a HashSet, so the asserted choices cannot depend on the order in
		// which they were given.
		f.set(task, new HashSet<>(Arrays.asList(packets)));
		task.selectGatewayLogic();
		return Util.info;
	}

	private int found() {
		int n = 0;
		for (Intent i : shadowOf(activity).getBroadcastIntents())
			if ("com.lanrefen.airmboiutils.ON_GET_SERVER_IP".equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void noBeaconFallsBackToTheDhcpServer() throws Exception {
		MacInfo info = choose();
		assertEquals("01", info.getMode());
		assertEquals(DHCP, info.getIp());
		assertNull(info.getVersion());
		assertEquals(1, found());
	}

	@Test
	public void oneBeacon() throws Exception {
		MacInfo info = choose("01&11:22:33:44:55:66&127.0.0.5");
		assertEquals("127.0.0.5", info.getIp());
		// A three-field beacon is taken whatever its MAC, and its version comes back as an empty
		// string rather than null.
		assertEquals("", info.getVersion());
		assertEquals(1, found());
		// a four-field beacon of another router than the phone's: the DHCP server, no version
		info = choose("01&11:22:33:44:55:66&127.0.0.5&1");
		assertEquals(DHCP, info.getIp());
		assertNull(info.getVersion());
	}

	@Test
	public void severalAccessPoints() throws Exception {
		// the phone's own router wins over others and a repeater, whatever the MAC's case
		MacInfo info = choose("01&AA:BB:CC:DD:EE:FF&127.0.0.5&2", "01&11:22:33:44:55:66&127.0.0.6&1", "06&22:22:33:44:55:66&127.0.0.7&1");
		assertEquals("127.0.0.5", info.getIp());
		assertEquals("2", info.getVersion());
		assertEquals(1, found());
		// none is the phone's: the only repeater
		assertEquals("127.0.0.7", choose("01&11:22:33:44:55:66&127.0.0.6&1", "06&22:22:33:44:55:66&127.0.0.7&1").getIp());
		// none is the phone's and no repeater: the DHCP server
		assertEquals(DHCP, choose("01&11:22:33:44:55:66&127.0.0.6&1", "01&22:22:33:44:55:66&127.0.0.7&1").getIp());
		assertEquals(1, found());
	}

	@Test
	public void twoRepeatersLetTheUserPick() throws Exception {
		// With two repeaters and none of them the phone's own, nothing is chosen or broadcast
		// until the user picks one.
		assertNull(choose("06&11:22:33:44:55:66&127.0.0.6&1", "06&22:22:33:44:55:66&127.0.0.7&2"));
		assertEquals(0, found());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] macs = shadowOf(dialog).getItems();
		assertEquals(2, macs.length);
		// Tapping the second MAC sets Util.info to that gateway and sends exactly one broadcast.
		shadowOf(dialog).clickOnItem(1);
		assertEquals(macs[1], Util.info.getMac());
		assertEquals(1, found());
	}
}
