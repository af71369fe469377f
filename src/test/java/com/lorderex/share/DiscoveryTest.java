/*
 * Checks how DlnaActivity finds the router and chooses its file protocol. Each test starts the
 * activity through Hosts.startDlna and then inspects three things: the shared Util.info, the
 * stored router_version preference, and the static FTP and SMB singletons. A stored version of "1"
 * must leave FTP unused. A stored version of "2" must leave an open FTP client and no SMB root.
 */
package com.lorderex.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.lanrefen.airmboiutils.custom.CustomDialog;
import com.lanrefen.airmboiutils.utils.Util;
import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.tools.FTPUtil;
import com.lorderex.share.tools.SMBUtil;
import com.lorderex.share.tools.SavePreferencesData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 3: DlnaActivity finds the router by its beacon, reads its version and logs in. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	/**
	 * Reads the value the activity saved under "router_version"; the tests expect it to equal
	 * startDlna's first argument.
	 */
	private String routerVersion() {
		return new SavePreferencesData(RuntimeEnvironment.getApplication()).getStringData("router_version");
	}

	@Test
	public void beaconGivesIpAndVersionThenSmbRouterLogsInOverSmb() throws Exception {
		// the beacon's fourth field differs from /sys_ver.asp, so each value shows where it came from
		Hosts.startDlna("1", "7");
		assertEquals("127.0.0.1", Util.info.getIp());
		assertEquals("7", Util.info.getVersion());
		// The first dialog ever shown is the waiting dialog, and it must already be closed once
		// discovery and login have finished.
		Dialog waiting = ShadowDialog.getShownDialogs().get(0);
		assertTrue(waiting instanceof CustomDialog);
		assertFalse(waiting.isShowing());
		assertEquals("1", routerVersion());
		// With version "1" the activity stays off FTP, so the FTPUtil singleton never gets a
		// client.
		assertFalse(DlnaActivity.isFtpManager);
		assertNull(FTPUtil.getInstance().getFtpClient());
	}

	@Test
	public void ftpRouterLogsInOverFtp() throws Exception {
		Hosts.startDlna("2", null);
		assertEquals("2", routerVersion());
		assertTrue(DlnaActivity.isFtpManager);
		assertTrue(FTPUtil.getInstance().getFtpClient().isConnected());
		assertNull(SMBUtil.getInstance().getRootFile());
	}
}
