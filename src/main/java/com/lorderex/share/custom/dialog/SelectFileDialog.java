/*
 * Shows a narrow list dialog whose content comes from outside. onCreate inflates the layout, sizes
 * the window and sets the title to the window's width. After that, callers attach an adapter and a
 * click listener.
 */
package com.lorderex.share.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderex.share.activity.R;

public class SelectFileDialog extends Dialog {

  private Context context;
  private ListView listview;
  private TextView operateTitle;
  public SelectFileDialog(Context context, int theme) {
    super(context, theme);
    this.context = context;
  }
 
  /** 
   * 创建对话框
   * @param savedInstanceState
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.dialog_select);
      listview = (ListView) findViewById(R.id.operate_list);
      // A fully transparent selector hides the default row highlight.
      listview.setSelector(new ColorDrawable(0));
      operateTitle = (TextView) findViewById(R.id.operate_title);
      float density = context.getResources().getDisplayMetrics().density;
      Window window = getWindow();
      WindowManager.LayoutParams layoutParams = window.getAttributes();
      // Converts 174 by 400 dp to pixels with rounding: at density 1.5 the width is (int)(261.5) =
      // 261 and the height is (int)(600.5) = 600.
      layoutParams.width = (int) (174 * density + 0.5f);
      layoutParams.height = (int) (400 * density + 0.5f);
      layoutParams.dimAmount = 0.f;
      operateTitle.setWidth(layoutParams.width);
      window.setAttributes(layoutParams);
  }

  /** 
   * 事件监听器
   * @param onItemClickListener
   */
  public void setListener(AdapterView.OnItemClickListener onItemClickListener){
    // The list view is set only in onCreate, so call this and setAdapter after the dialog has been
    // created.
    listview.setOnItemClickListener(onItemClickListener);
  }

  /** 
   * 设置适配器
   * @param baseAdapter
   */
  public void setAdapter(BaseAdapter baseAdapter){
    listview.setAdapter(baseAdapter);
  }
}
