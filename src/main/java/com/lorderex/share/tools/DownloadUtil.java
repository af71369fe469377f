package com.lorderex.share.tools;

import android.content.Context;
import android.content.Intent;

import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadUtil {
	
	/**
	 * Returns a string resource id: sure on success, open_message when the reported size exceeds
	 * maxLength, and connection_error on any failure. A maxLength of -1 turns the size limit off.
	 */
	public static int downloadFile(Context context,String url,File downloadFile,int maxLength){
		FileOutputStream out=null;
        InputStream in=null;
        Intent intent = new Intent(Constants.DOWN_PERCENTAGE);
        NumberFormat num = NumberFormat.getPercentInstance();
        num.setMaximumFractionDigits(2);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);  
            HttpEntity entity = client.execute(get).getEntity();
            // When the server gives no length this is -1, so the size limit never applies.
            long length = entity.getContentLength();  
            if(maxLength!=-1&&length>maxLength){
            	return R.string.open_message;
            }
            out = new FileOutputStream(downloadFile); 
            in = entity.getContent();
            long count = 0;
            int n = 0;
            byte[] cache=new byte[500*1024];
			while ((n=in.read(cache))!=-1) {
                out.write(cache, 0, n);
                count += n;
                // Broadcast after every chunk, e.g. 256000 of 1024000 bytes is formatted as "25%",
                // with up to two decimals; none when the server gives no length.
                if(length>0){
                	intent.putExtra("percentage", num.format((double)count/length));
                	context.sendBroadcast(intent);
                }
            }  
            in.close();
            out.close();
            return R.string.sure; 
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if(out!=null){
	                out.close();
	            }
				if(in!=null){
					in.close();
				} 
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// A download that broke off leaves no file that would count as done.
			if(out!=null){
				downloadFile.delete();
			}
			return R.string.connection_error;
		} finally {
			// Releases the connection, also when the body was not read.
			client.getConnectionManager().shutdown();
		}
	}
}
