/*
 * Lists the SMB transfer queue from the SMBUtil singleton in a fixed-size dialog and refreshes it
 * from Constants.ON_PROGRESS_CHANGED broadcasts. onCreate sizes the window and registers the
 * receiver, and setAdapter binds an UpAndDownProgressAdapter. onreceive updates the top visible
 * row's bar and size text, reloads the list from the queue, or does both. When the queue becomes
 * empty the dialog dismisses itself. Dismissal unregisters the receiver and finishes the host if
 * it is an UploadActivity.
 */
package com.lorderex.share.custom.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorderex.share.activity.R;
import com.lorderex.share.activity.UploadActivity;
import com.lorderex.share.base.Constants;
import com.lorderex.share.base.DownAndUpLoadInfo;
import com.lorderex.share.custom.adapter.UpAndDownProgressAdapter;
import com.lorderex.share.tools.SMBUtil;
import com.lorderex.share.tools.Util;

import java.util.List;

public class UpAndDownLoadDialog extends Dialog implements DialogInterface.OnDismissListener {

  private ListView upAndDownLoadListView;
  private UpAndDownProgressAdapter progressAdapter;
  private BroadcastReceiver receiver;

  /**
   * Holds the flag from the latest progress broadcast and is read only inside onreceive.
   */
  private boolean isInBytes;

  private Context context;

  public UpAndDownLoadDialog(Context context, int theme) {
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
        UpAndDownProgressAdapter adapter = (UpAndDownProgressAdapter) upAndDownLoadListView
            .getAdapter();
        // Taps pass the row position to the adapter's refreshDelSet.
        adapter.refreshDelSet(position);
      }
    });
    float density = context.getResources().getDisplayMetrics().density;
    Window window = getWindow();
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    // Converts 300 by 500 dp to pixels with rounding: at density 2 that is (int)(600.5) = 600 by
    // (int)(1000.5) = 1000.
    layoutParams.width = (int) (300 * density + 0.5f);
    layoutParams.height = (int) (500 * density + 0.5f);

    layoutParams.dimAmount = 0.f;
    window.setAttributes(layoutParams);
    setCanceledOnTouchOutside(false);
    this.setOnDismissListener(this);
    registerReceiver();
  }

  public void setAdapter(BaseAdapter adapter) {
    // The cast throws for any other adapter type, and the list view exists only after onCreate.
    this.progressAdapter = (UpAndDownProgressAdapter) adapter;
    List<DownAndUpLoadInfo> queue = SMBUtil.getInstance().getmQueue();
    // An empty queue dismisses the dialog at once, while the adapter is still attached below.
    if (queue.size() == 0) {
      this.dismiss();
    }

    upAndDownLoadListView.setAdapter(adapter);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {

    if (receiver != null) {
      // The receiver was registered on this context in onCreate, so it is removed from the same
      // context.
      context.unregisterReceiver(receiver);
    }

    if(context instanceof UploadActivity){
      ((UploadActivity) context).finish();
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
        // With no visible row there is no holder to update, so the progress value is dropped.
        if (upAndDownLoadListView.getChildAt(0) == null) {
          return;
        }

        UpAndDownProgressAdapter.ListHolder currentListHolder = (UpAndDownProgressAdapter.ListHolder) upAndDownLoadListView.getChildAt(0)
            .getTag();
        // A non-numeric value throws before any text changes. The catch logs it, and control falls
        // through to the datasetChanged check.
        currentListHolder.getProgress().setProgress(Integer.parseInt(extras
            .getString("increaseProgress")));

        if(progressAdapter.getDataSet().size() == 0){
          return;
        }
        // The total size of the adapter's first item forms the left side of the size text.
        long fileSize = ((DownAndUpLoadInfo) progressAdapter.getItem(0)).getDownOrUploadFileSize();

        // The field keeps isInBytes from the latest progress broadcast. A false value scales the bar
        // value, e.g. 250 becomes 250000.
        isInBytes = extras.getBoolean("flag");
        long updatedSize = 0;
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
    }
    
    // This check is not an else branch, so it runs for every broadcast and one intent can both
    // advance the bar and reload the list.
    if (extras.getString("datasetChanged") != null) {
      synchronized (extras) {
        List<DownAndUpLoadInfo> dataset = SMBUtil.getInstance().getmQueue();
        progressAdapter.setDataSet(dataset);
        progressAdapter.notifyDataSetChanged();
        if (dataset.size() == 0) {
          this.dismiss();
        }
      }
    }

  }

}
