package com.lorderex.share.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lorderex.share.base.Constants;
import com.lorderex.share.base.DownAndUpLoadInfo;
import com.lorderex.share.base.ServerFile;
import com.lorderex.share.db.ServerFileDBUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jcifs.Config;
import jcifs.UniAddress;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbSession;

public class SMBUtil {
	private static SMBUtil smbUtil;
	private SmbFile rootFile;
	
	private List<DownAndUpLoadInfo> mQueue;
	
	private volatile boolean isbusy = false;
	
	private Context context;
	private Handler handler;
	
	private ServerFileDBUtil serverFileDBUtil;
	
	private SMBUtil(Context context,ServerFileDBUtil serverFileDBUtil,Handler handler){
		this.context = context;
		this.handler = handler;
		this.serverFileDBUtil = serverFileDBUtil;
		mQueue = new ArrayList<DownAndUpLoadInfo>();		
	}
	
	/**
	 * Only the first call creates the instance; arguments on later calls are ignored.
	 */
	public static SMBUtil getInstance(Context context,ServerFileDBUtil serverFileDBUtil,Handler handler){
		if(smbUtil == null){
			smbUtil = new SMBUtil(context,serverFileDBUtil,handler);
		}
		return smbUtil;

	}
	
	/**
	 * Null until the three-argument overload has run.
	 */
	public static SMBUtil getInstance(){
		return smbUtil;
	}
    
    public SmbFile login(){
        try {
        	String domain = com.lanrefen.airmboiutils.utils.Util.info.getIp();
        	// The account is jcifs's setting (admin/admin unless set). jcifs also uses it for the
        	// share addresses built later, so no address carries the user name or password.
        	String user = Config.getProperty("jcifs.smb.client.username", "admin");
        	String password = Config.getProperty("jcifs.smb.client.password", "admin");
        	Config.setProperty("jcifs.smb.client.username", user);
        	Config.setProperty("jcifs.smb.client.password", password);
        	    // 登录SMB协议
	            UniAddress dc = UniAddress.getByName(domain);
	            NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
	           		domain, user, password);
	            SmbSession.logon(dc, auth); 
	            
	            rootFile = new SmbFile("smb://" + domain, auth);  
        	 
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure this returns the previous root, or null if none was ever set.
        return rootFile;
    }
    
    /**
     * Returns -1 if no drive is found, 1 for SD only, 2 for USB only, 0 for both.
     */
    public int isSDAndUDriveExists(){
    	int result = -1;
    	
    	if(rootFile == null) return result;
    	
    	try {
    		SmbFile[] smbFiles = rootFile.listFiles();
			// If a "Public" entry exists, its children are scanned instead of the root listing.
			for(SmbFile smbFile : smbFiles){
				if(smbFile.getName().contains("Public")){
					smbFiles = smbFile.listFiles();
					break;
				}
			}
			for(SmbFile file : smbFiles){
				System.out.println("file name : " + file.getName());
				// The first match sets 2 or 1; a match of the other kind then gives 0.
				if(file.getName().contains(Constants.usb_drive)){
					if(result == -1)
						result = 2;
					else if(result == 1)
						result = 0;
				}else if(file.getName().contains(Constants.sd_drive)){
					if(result == -1)
						result = 1;
					else if(result == 2)
						result = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Called after each task. It drops the finished head, clears the busy flag and starts the next
     * task, so the queue runs one task at a time in order.
     */
    public void finishTask(){
    	mQueue.remove(0);
        isbusy = false;
        //do refresh ui
        Intent intent = new Intent(Constants.ON_PROGRESS_CHANGED);
        intent.putExtra("datasetChanged", "change");
		context.sendBroadcast(intent);
    	startTask();
    }
    
    /**
     * Index 0 is the running transfer, so it is not removed here: it is stopped, and finishTask drops
     * it once the worker returns; when none runs (it just finished) there is nothing to stop.
     * Other entries are only waiting and are removed directly.
     */
    public void next(int index){
		if(index == 0){
			if(!isbusy)
				return;
	           // signal the running transfer to stop and wait until it has
			SmbFileOperateUtil.canTransfer = false;
		
	           // Blocks the calling thread until the transfer side sets canTransfer back to true, or
	           // until the worker ends without having seen it.
	           while (!SmbFileOperateUtil.canTransfer && isbusy) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			   }
	           SmbFileOperateUtil.canTransfer = true;
		}else{
			mQueue.remove(index);
	        //do refresh ui
	        Intent intent = new Intent(Constants.ON_PROGRESS_CHANGED);
			intent.putExtra("datasetChanged", "change");
			context.sendBroadcast(intent);
		}
	}
    
    public void addTask(DownAndUpLoadInfo downAndUploadInfo){
    	mQueue.add(downAndUploadInfo);
    }
    
    public synchronized void startTask(){
    	if(!isbusy && mQueue.size()!=0){
    		// Busy from here, so a second call before the worker runs starts no second worker.
    		isbusy = true;
        	new Thread(new DownAndUpload()).start();
        }
    }

	public List<DownAndUpLoadInfo> getmQueue() {
		return mQueue;
	}

	public void setmQueue(List<DownAndUpLoadInfo> mQueue) {
		this.mQueue = mQueue;
	}
	

	public SmbFile getRootFile() {
		return rootFile;
	}

	public void setRootFile(SmbFile rootFile) {
		this.rootFile = rootFile;
	}
	
	class DownAndUpload implements Runnable{
		@Override
		public void run() {
			try {
				if(mQueue.size() == 0)
					return;
				
				DownAndUpLoadInfo downAndUploadInfo = mQueue.get(0);
				SmbFile file = downAndUploadInfo.getSmbFile();
			    isbusy = true;	   
			   
			   if(Constants.TYPE_DOWNLOAD.equals(downAndUploadInfo.getType())){
				   
				   //insert db, only for a whole download
				   if(SmbFileOperateUtil.downloadFile(context, file))
				   serverFileDBUtil.insertData(new ServerFile(Util.getSDCardPath() + Constants.workSpace + file.getName(), file.getParent(), new Date().getTime() + ""));
				 
			   }else if(Constants.TYPE_UPLOAD.equals(downAndUploadInfo.getType())){
					   //update sqlite, only for a whole upload
					   if(SmbFileOperateUtil.uploadFile(context,downAndUploadInfo.getNeedUploadFile(),file))
					   serverFileDBUtil.updateServerFileInfo(downAndUploadInfo.getNeedUploadFile().getAbsolutePath(), 
							   new ServerFile(Util.getSDCardPath() + Constants.workSpace + file.getName(), file.getParent(), new Date().getTime() + "")
							   );
			   }
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				SmbFileOperateUtil.canTransfer = true;
				isbusy = false;
			}
			// Runs even when the transfer threw, so a failed task is dropped rather than retried.
			finishTask();
		}	   

	}
}
