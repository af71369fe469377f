/*
 * Shows the FTP transfer queue from the FTPUtil singleton in a fixed-size list dialog and keeps it
 * current from Constants.ON_PROGRESS_CHANGED broadcasts. onCreate sizes the window and registers
 * the receiver. setAdapter then binds an FtpUpAndDownProgressAdapter, which onreceive later uses.
 * A progress broadcast updates only the top row on screen, and a datasetChanged broadcast reloads
 * the whole list from the queue. An empty queue dismisses the dialog, which unregisters the
 * receiver and may finish the host activity.
 */
package com.lorderex.share.custom.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorderex.share.activity.DlnaActivity;
import com.lorderex.share.activity.FtpUploadActivity;
import com.lorderex.share.activity.R;
import com.lorderex.share.base.Constants;
import com.lorderex.share.base.FtpDownAndUpLoadInfo;
import com.lorderex.share.custom.adapter.FtpUpAndDownProgressAdapter;
import com.lorderex.share.tools.FTPUtil;
import com.lorderex.share.tools.Util;

import java.util.List;

public class FtpUpAndDownLoadDialog extends Dialog implements DialogInterface.OnDismissListener {

  private ListView upAndDownLoadListView;
  private FtpUpAndDownProgressAdapter progressAdapter;
  private BroadcastReceiver receiver;

  private Context context;

  public FtpUpAndDownLoadDialog(Context context, int theme) {
    super(context, theme);
    this.context = context;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_upanddown);
    upAndDownLoadListView = (ListView) findViewById(R.id.upanddownload_list);
    upAndDownLoadListView.setOnItemClickListener(new ListView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // Taps pass the position to the adapter's refreshDelSet, and the cast assumes the list
        // holds an FtpUpAndDownProgressAdapter.
        FtpUpAndDownProgressAdapter adapter = (FtpUpAndDownProgressAdapter) upAndDownLoadListView
            .getAdapter();
        adapter.refreshDelSet(position);
      }
    });
    float density = context.getResources().getDisplayMetrics().density;
    Window window = getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    // Converts 300 by 500 dp to pixels, rounding to nearest: at density 1.5 the width is
    // (int)(450.5) = 450 and the height is (int)(750.5) = 750.
    layoutParams.width = (int) (300 * density + 0.5f);
    layoutParams.height = (int) (500 * density + 0.5f);

    layoutParams.dimAmount = 0.f;
    window.setAttributes(layoutParams);
    setCanceledOnTouchOutside(false);
    this.setOnDismissListener(this);
    registerReceiver();
  }

  public void setAdapter(BaseAdapter adapter) {
    // Passing any other adapter type throws ClassCastException here. The list view exists only
    // after onCreate, so this must run after the dialog is created.
    this.progressAdapter = (FtpUpAndDownProgressAdapter) adapter;
    List<FtpDownAndUpLoadInfo> queue = FTPUtil.getInstance().getmQueue();
    // An empty queue dismisses the dialog at once, but the adapter is still attached below.
    if (queue.size() == 0) {
      this.dismiss();
    }

    upAndDownLoadListView.setAdapter(adapter);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The back key still reaches the default handling after this, so the key can close the
      // dialog even though outside taps are ignored.
      if (context instanceof DlnaActivity) {
        ((DlnaActivity) context).showDataShare();
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {

    if (receiver != null) {
      context.unregisterReceiver(receiver);
    }

    // Closing the dialog also ends the host when the host is an FtpUploadActivity.
    if(context instanceof FtpUploadActivity){
      ((FtpUploadActivity)context).finish();
    }
  }

  public void registerReceiver() {
    receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        onreceive(intent);
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(Constants.ON_PROGRESS_CHANGED);
    context.registerReceiver(receiver, filter);
  }

  public void onreceive(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras.getString("increaseProgress") != null) {
      try {
        // With no visible first row there is no holder to update, so the broadcast is dropped.
        if (upAndDownLoadListView.getChildAt(0) == null) {
          return;
        }

        FtpUpAndDownProgressAdapter.ListHolder currentListHolder = (FtpUpAndDownProgressAdapter.ListHolder) upAndDownLoadListView.getChildAt(0)
            .getTag();
        // A non-numeric value throws NumberFormatException before any text changes, and the catch
        // only logs it.
        currentListHolder.getProgress().setProgress(Integer.parseInt(extras
            .getString("increaseProgress")));
        
        if(progressAdapter.getDataSet().size() == 0){
          return ;
        }
        // The total size comes from the adapter's first item and is shown left of the slash; the
        // right side is the count derived from progress.
        long fileSize = ((FtpDownAndUpLoadInfo) progressAdapter.getItem(0)).getDownOrUploadFileSize();
        
        long updatedSize = 0;
        boolean isInBytes = extras.getBoolean("flag");
        // The value is read back from the bar, so it is already clamped to the bar's range. With
        // isInBytes set it is shown as is; otherwise it is scaled, e.g. progress 250 becomes 250000.
        if(isInBytes){
          updatedSize = currentListHolder.getProgress().getProgress();
        } else {
          updatedSize = currentListHolder.getProgress().getProgress() * 1000L;
        }
        
        currentListHolder.getUploadSize().setText(
            Util.sizeintTosizeM(fileSize) + "/" + Util.sizeintTosizeM(updatedSize));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    } else if (extras.getString("datasetChanged") != null) {
      // This branch runs only when there is no increaseProgress extra, so a broadcast carrying
      // both extras updates progress alone.
      synchronized (extras) {
        List<FtpDownAndUpLoadInfo> dataset = FTPUtil.getInstance().getmQueue();
        progressAdapter.setDataSet(dataset);
        progressAdapter.notifyDataSetChanged();
        if (dataset.size() == 0) {
          this.dismiss();
        }
      }
    }

  }

}
