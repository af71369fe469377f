/*
 * Finds gateways on a background thread while a full-screen dialog blocks the screen, then chooses
 * one, stores its MacInfo in the shared static Util.info and broadcasts ON_GET_SERVER_IP. Each
 * found entry is an "&"-separated string of mode, MAC, an optional server IP and an optional sid.
 * With no entry, a default FTP server IP is used; one entry is parsed directly. Several entries
 * are split into AP and repeater (mode "06") groups. An AP whose MAC equals the local MAC wins,
 * then a lone repeater; with more repeaters the user picks one.
 */
package com.lanrefen.airmboiutils.asyn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanrefen.airmboiutils.R;
import com.lanrefen.airmboiutils.base.MacInfo;
import com.lanrefen.airmboiutils.custom.CustomDialog;
import com.lanrefen.airmboiutils.udp.ConnectUtil;
import com.lanrefen.airmboiutils.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AsynGetServerIp extends AsyncTask<String, Integer, Boolean> {
	private Context context;
	private Set<String> gateways;
	private Intent intent;
	private String localMac;
	private List<MacInfo> APArray;
	private List<MacInfo> repeaterArray;
	private CustomDialog dialog;
	private int theme;
 
	
	public AsynGetServerIp(Context context,String localMac,int theme) {
		super();
		this.context = context;
		// Appending "" turns a null MAC into the text "null", so the later equals calls on
		// localMac never throw.
		this.localMac =localMac+"";
		this.theme=theme;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new CustomDialog(context, R.style.dialog_fullscreen_notitle);
		// The dialog cannot be dismissed by the user; it stays up until the search result has been
		// handled.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		ConnectUtil cu = new ConnectUtil();
		// gateways is written here on the worker thread and read in onPostExecute on the main
		// thread, which AsyncTask runs only after this method returns.
		gateways = cu.getServiceIpAddress();
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Selection runs before the progress dialog is dismissed, so a repeater choice dialog is
		// already open when it goes away.
		selectGatewayLogic();
		if(!isCancelled())
			dialog.dismiss();
	}
	
	public void sendBroadcast(String action) {
		intent=new Intent(action);
		context.sendBroadcast(intent);
	}
	
	public void selectGatewayLogic() {
		// An empty set means no gateway replied, so a mode "01" entry with the default FTP server
		// IP and no MAC is used.
		if(gateways.size() == 0) {  //没有搜索到网关--使用默认网关
			Util.info = new MacInfo("01",null,Util.getFtpServerIpAddress(context),null);
			sendBroadcast("com.lanrefen.airmboiutils.ON_GET_SERVER_IP");
		}else if(gateways.size() == 1) {
			parseSingleServerIp();
			sendBroadcast("com.lanrefen.airmboiutils.ON_GET_SERVER_IP");
		}else if(gateways.size() > 1) {	//搜索到多个网关
			parseMultipleIpLogic();
		}
	}
	
	/**
	 * 对收索到多个网关 对网关进行分组
	 */
	public void parseMultipleIpLogic() {
		APArray = new ArrayList<MacInfo>();
		repeaterArray = new ArrayList<MacInfo>();
		for(String ipPackage : gateways) {
			MacInfo info = null;
			String[] values = ipPackage.split("&");
			if(values.length < 3) {						//网关无server ip
				info  = new MacInfo(values[0], values[1].toLowerCase(), Util.getFtpServerIpAddress(context), "");
			} else if(values.length == 3) {	//网关无sid
				info  = new MacInfo(values[0], values[1].toLowerCase(), values[2], "");
			} else {
				info = new MacInfo(values[0], values[1].toLowerCase(), values[2], values[3]);
			}
			if("06".equals(info.getMode())) 
				repeaterArray.add(info);
			else 
				APArray.add(info);
		}
		
		//如果有与此手机处于同一 路由下的网关
		for(MacInfo info : APArray) {
			// MACs were lowercased above, so a match needs localMac in lowercase as well.
			if(localMac.equals(info.getMac())) {
				Util.info = info;
				sendBroadcast("com.lanrefen.airmboiutils.ON_GET_SERVER_IP");
				return ;
			}
		}
		// Reached only when no AP shares the phone's MAC.
		if(repeaterArray.size() == 0) {
			Util.info = new MacInfo("01",null,Util.getFtpServerIpAddress(context),null);
			sendBroadcast("com.lanrefen.airmboiutils.ON_GET_SERVER_IP");
		} else if(repeaterArray.size() == 1) {
			Util.info = repeaterArray.get(0);
			sendBroadcast("com.lanrefen.airmboiutils.ON_GET_SERVER_IP");
		} else if(repeaterArray.size() >= 2) {//同一网络下多个相同中继网关
			showSelectIpDialog();	//任选一个连接
		}
	}
	
	/**
	 * 显示中继路由选择框
	 */
	public void showSelectIpDialog() {
		// The list items are the repeater MACs in list order, so the clicked index maps straight
		// back into repeaterArray.
		String[] operates = new String[repeaterArray.size()];
		for (int i = 0; i < repeaterArray.size(); i++) {
			operates[i] = repeaterArray.get(i).getMac();
		}
		Dialog alertDialog = new AlertDialog.Builder(context).setTitle(R.string.select_server)
				.setItems(operates, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Util.info = repeaterArray.get(which);
								sendBroadcast("com.lanrefen.airmboiutils.ON_GET_SERVER_IP");
							}
						}).create();
		alertDialog.show();
	}
	
	/**
	 * 当只有单个server ip时解析server ip数据包
	 */
	public void parseSingleServerIp() {
		String single = gateways.iterator().next();
		String[] values = single.split("&");
		if(values.length < 3) {	//网关无server ip
			Util.info  = new MacInfo(values[0], values[1].toLowerCase(), Util.getFtpServerIpAddress(context), "");
		} else if(values.length == 3) {	//网关无sid
			Util.info  = new MacInfo(values[0], values[1].toLowerCase(), values[2], "");
		} else {
			// With all four fields, a repeater is taken as sent, its MAC not lowercased. Another
			// gateway keeps its own server IP and sid only if its MAC equals the local one;
			// otherwise it gets the default FTP IP and a null sid.
			if("06".equals(values[0])) {	//中继路由
				Util.info  = new MacInfo(values[0], values[1], values[2], values[3]);
			} else {		//其他网关
				Util.info = localMac.equals(values[1].toLowerCase()) ? 
						new MacInfo(values[0], values[1].toLowerCase(), values[2], values[3]) 
						: new MacInfo(values[0], values[1], Util.getFtpServerIpAddress(context), null);
			}
		}
	}

}
