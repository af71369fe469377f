/*
 * Drives a one-screen media-sharing client by swapping three inflated layouts: a category grid, a
 * contents list or photo grid, and an upload screen. showViewType records which layout is on
 * screen so the back key can act on it. contentsListType chooses the source: HTTP pages from a
 * media server (0), SMB or FTP shares picked by the static isFtpManager flag (1), or the local
 * workspace folder (2). Later server pages load on worker threads and come back to the UI thread
 * through the handler as messages 8 and 9. The same handler carries playback updates from the
 * media service, and the broadcast receiver finishes the server-address lookup that onCreate
 * starts.
 */
package com.lorderex.share.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorderex.share.base.Constants;
import com.lorderex.share.base.DownAndUpLoadInfo;
import com.lorderex.share.base.FtpDownAndUpLoadInfo;
import com.lorderex.share.base.MusicBean;
import com.lorderex.share.base.ServerFile;
import com.lorderex.share.base.Type;
import com.lorderex.share.custom.PullToRefreshView;
import com.lorderex.share.custom.adapter.DlnaContentsAdapter;
import com.lorderex.share.custom.adapter.FtpContentsAdapter;
import com.lorderex.share.custom.adapter.ImageGridAdapter;
import com.lorderex.share.custom.adapter.LocalContentsAdapter;
import com.lorderex.share.custom.adapter.SmbContentsAdapter;
import com.lorderex.share.custom.dialog.ErrorDialog;
import com.lorderex.share.db.ServerFileDBUtil;
import com.lorderex.share.listener.AsynCheckItravelVersion;
import com.lorderex.share.listener.AsynLoadContent;
import com.lorderex.share.listener.ControlBarListener;
import com.lorderex.share.listener.FtpMyOnItemLongClickListener;
import com.lorderex.share.listener.ListViewOnScrollListener;
import com.lorderex.share.listener.MyOnClickListener;
import com.lorderex.share.listener.MyOnItemClickListener;
import com.lorderex.share.listener.MyOnItemLongClickListener;
import com.lorderex.share.service.MediaPlayerService;
import com.lorderex.share.tools.FTPFileOperateUtil;
import com.lorderex.share.tools.FTPUtil;
import com.lorderex.share.tools.ImageUtil;
import com.lorderex.share.tools.SMBUtil;
import com.lorderex.share.tools.SmbFileOperateUtil;
import com.lanrefen.airmboiutils.asyn.AsynGetServerIp;
import com.lanrefen.airmboiutils.asyn.AsynRefreshListView;
import com.lanrefen.airmboiutils.base.DlnaItem;
import com.lanrefen.airmboiutils.utils.Util;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbFile;

public class DlnaActivity extends Activity {
	private ListView contentsListview;
	private View backup;
	private View download;
	private View help;
	private View music;
	private View video;
	private View image;
	private View folder;
	private View text;
	private View categoryView;
	private View contentsView;
	private View uploadView;
	private TextView folderName;
	private TextView back;
	private TextView selectFile;
	public TextView sync;
	private View statusBar;
	private LayoutInflater mInflater;
	private FTPClient ftpClient;
	private ServerFileDBUtil serverDBUtil;
	private FTPUtil ftpUtil;
	private SMBUtil smbUtil;
	private SmbFile smbFile;
	/**
	 * Static, so it is shared by every instance. It must be set before initContentsView runs,
	 * because that method reads it to pick the long-click listener.
	 */
	public static boolean isFtpManager = false;
	private Bitmap albumBitmap;
	private ImageView albumMini;
	private TextView playingMusicName;
	private Button prev;
	private Button next;
	private Button play;
	private SeekBar playingProgress;
	private File workSpace;
	private File cacheSpace;
	private File thumbnailSpace;
	/**
	 * Starts as "". changeFtpData appends to it or trims it, and toUp resets it to "" whenever FTP
	 * browsing returns to the categories.
	 */
	private String currentAbsolutePath="";
	private SmbContentsAdapter contentsAdapter;
	private FtpContentsAdapter ftpContentsAdapter;
	private LocalContentsAdapter localContentsAdapter;
	private DlnaContentsAdapter dlnaContentsAdapter;
	private GridView imageGrid;
	private ImageGridAdapter imageGridAdapter;
	private PullToRefreshView mPullToRefreshViewList;
	private PullToRefreshView mPullToRefreshView;
	private AsynRefreshListView asynRefreshListView;

	// 显示主界面的数据共享部分
	private int showViewType = Type.showCategoriesView;
	// 区分碎片界面类型 0是dlna 1是smb/ftp 2是本地下载
	private int contentsListType = 0;
	/**
	 * Cleared by showDataShare. Otherwise it is only read and written through its accessors.
	 */
	private boolean isInDocument = false;
	/**
	 * Armed by the first back press on the category screen and disarmed two seconds later by
	 * handler message 7.
	 */
	private boolean isExit = false;
	// 服务器版本为空时为true，此时不分页加载
	private boolean isUnpaged;
	/**
	 * Marks edit mode in the photo grid. While it is set, toUp leaves edit mode instead of leaving
	 * the screen.
	 */
	private boolean canDown;
	/**
	 * Counts the pages already fetched for categoryItem. changeDLNAData resets it to 0, and it
	 * goes up only after a page actually arrives, so a failed pull asks for the same page again.
	 */
	private int pageNum = 0;
	// 当前dlna的服务器目录
	private String categoryItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All three layouts are inflated once here and reused, so each later setContentView shows
		// the same view objects, and findViewById hands back the same widgets every time.
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		categoryView = mInflater.inflate(R.layout.activity_dlna, null);
		contentsView = mInflater.inflate(R.layout.contents_list, null);
		uploadView = mInflater.inflate(R.layout.view_upload, null);
		initCategoriesView();
		initData();
		// The lookup's result reaches this activity as the ON_GET_SERVER_IP broadcast, which the
		// receiver registered in initData handles.
		AsynGetServerIp asyn = new AsynGetServerIp(this, Util.getBSSIDString(DlnaActivity.this), -1);
		asyn.execute("");
	}

	@Override
	protected void onDestroy() {
		// Empties the cache and thumbnail folders one level deep, then unregisters the receiver
		// registered in initData and resets any running player.
		super.onDestroy();
		ftpUtil.destroy();
		for (File f : cacheSpace.listFiles())
			f.delete();
		for (File f : thumbnailSpace.listFiles())
			f.delete();
		unregisterReceiver(receiver);
		MediaPlayerService mediaService = MediaPlayerService.getInstance();
		if (mediaService != null) {
			mediaService.resetPlayer();
		}
	}

	void initCategoriesView() {
		// Lifting the thread policy lets network work run on the main thread, which
		// changeDLNAData, login and changeFtpData all do directly.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		setContentView(categoryView);
		backup = findViewById(R.id.backup);
		download = findViewById(R.id.download);
		help = findViewById(R.id.help);
		music = findViewById(R.id.music);
		video = findViewById(R.id.video);
		image = findViewById(R.id.image);
		folder = findViewById(R.id.folder);
		text = findViewById(R.id.text);
		// Every category button shares one click-listener type, built around this activity, which
		// dispatches on the clicked view.
		backup.setOnClickListener(new MyOnClickListener(this));
		download.setOnClickListener(new MyOnClickListener(this));
		help.setOnClickListener(new MyOnClickListener(this));
		music.setOnClickListener(new MyOnClickListener(this));
		video.setOnClickListener(new MyOnClickListener(this));
		image.setOnClickListener(new MyOnClickListener(this));
		folder.setOnClickListener(new MyOnClickListener(this));
		text.setOnClickListener(new MyOnClickListener(this));
	}

	void initUploadView() {
		setContentView(uploadView);
		back = (TextView) findViewById(R.id.back_);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDataShare();
			}
		});
		selectFile = (TextView) findViewById(R.id.select_file);
		selectFile.setOnClickListener(new MyOnClickListener(this));
	}

	/**
	 * Runs each time a contents screen opens, so listeners are rebound each time, and the
	 * long-click handler follows whatever isFtpManager holds at that moment.
	 */
	void initContentsView() {
		setContentView(contentsView);
		back = (TextView) findViewById(R.id.back_up);
		back.setOnClickListener(new MyOnClickListener(this));
		sync = (TextView) findViewById(R.id.sync);
		sync.setOnClickListener(new MyOnClickListener(this));
		statusBar = findViewById(R.id.statusbar);
		playingMusicName = (TextView) findViewById(R.id.music_name);
		playingProgress = (SeekBar) findViewById(R.id.play_progress);
		prev = (Button) findViewById(R.id.prev);
		next = (Button) findViewById(R.id.next);
		play = (Button) findViewById(R.id.play);
		albumMini = (ImageView) findViewById(R.id.album_picture_mini);
		playingProgress.setOnSeekBarChangeListener(new ControlBarListener(this, play));
		prev.setOnClickListener(new ControlBarListener(this, play));
		next.setOnClickListener(new ControlBarListener(this, play));
		play.setOnClickListener(new ControlBarListener(this, play));
		albumMini.setOnClickListener(new ControlBarListener(this, play));
		folderName = (TextView) findViewById(R.id.folder_name);
		contentsListview = (ListView) findViewById(R.id.contents_listview);
		// A transparent selector removes the default highlight drawn on the pressed row.
		contentsListview.setSelector(new ColorDrawable(0));
		contentsListview.setOnItemClickListener(new MyOnItemClickListener(this));
		if (isFtpManager) {
			contentsListview.setOnItemLongClickListener(new FtpMyOnItemLongClickListener(this, ftpUtil));
		} else {
			contentsListview.setOnItemLongClickListener(new MyOnItemLongClickListener(this));
		}
		mPullToRefreshViewList = (PullToRefreshView) findViewById(R.id.pull_refresh_view_list);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		imageGrid = (GridView) findViewById(R.id.image_grid);
		imageGrid.setSelector(new ColorDrawable(0));
		imageGrid.setOnItemClickListener(new MyOnItemClickListener(this));
		// The photo grid always gets the FTP long-click listener, whatever the value of
		// isFtpManager.
		imageGrid.setOnItemLongClickListener(new FtpMyOnItemLongClickListener(this, ftpUtil));
		// When isUnpaged is set the server does not page, so a footer pull only ends the refresh
		// animation. Otherwise it fetches the next photo page.
		mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				if (isUnpaged) {
					mPullToRefreshView.onFooterRefreshComplete();
				} else {
					loadimages();
				}
			}
		});
		mPullToRefreshViewList.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				if (isUnpaged) {
					mPullToRefreshViewList.onFooterRefreshComplete();
				} else {
					loadList();
				}
			}
		});
		// A header pull does not reload anything. It only ends the refresh animation at once.
		mPullToRefreshViewList.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				mPullToRefreshViewList.onHeaderRefreshComplete();
			}
		});
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		});
	}

	/**
	 * Fetches the next page off the UI thread; message 9 hands it to the UI thread, which adds it
	 * and advances pageNum. A failed fetch still ends the footer refresh.
	 */
	public void loadList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the server list pages. For the SMB, FTP and local lists an empty message 9
				// just ends the footer refresh, and the list stays as it is.
				if (contentsListType == 0) {
					List<DlnaItem> parseHtmlByUrl = null;
					try {
						// The page number is appended straight after the category path. For
						// example, with pageNum 2 the URL ends in the category text followed by
						// "2".
						parseHtmlByUrl = com.lorderex.share.tools.Util.parseHtmlByUrl("http://" + Util.info.getIp() + categoryItem + pageNum);
					} catch (IOException e) {
						e.printStackTrace();
					}
					handler.obtainMessage(9, parseHtmlByUrl).sendToTarget();
				} else {
					handler.sendEmptyMessage(9);
				}
			}
		}).start();
	}

	/**
	 * Works like loadList but for the photo category, and it reports through message 8 so the
	 * grid, not the list, receives the page.
	 */
	public void loadimages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<DlnaItem> images = null;
				try {
					images = com.lorderex.share.tools.Util.parseHtmlByUrl("http://" + Util.info.getIp() + Constants.THUMBNAIL_CATEGORY + pageNum);
				} catch (IOException e) {
					e.printStackTrace();
				}
				handler.obtainMessage(8, images).sendToTarget();
			}
		}).start();
	}

	/**
	 * Builds the SMB and FTP helper singletons (SMB gets the handler for messages 0, 1 and 3) and
	 * creates the three SD-card folders if they are missing. refreshDB then drops database rows
	 * whose local file is gone before any sync reads them.
	 */
	void initData() {
		serverDBUtil = new ServerFileDBUtil(this);
		smbUtil = SMBUtil.getInstance(this, serverDBUtil, handler);
		ftpUtil = FTPUtil.getInstance(this, serverDBUtil);
		workSpace = new File(com.lorderex.share.tools.Util.getSDCardPath() + Constants.workSpace);
		if (!this.workSpace.exists())
			this.workSpace.mkdirs();
		cacheSpace = new File(com.lorderex.share.tools.Util.getSDCardPath() + Constants.cacheSpace);
		if (!this.cacheSpace.exists())
			this.cacheSpace.mkdirs();
		this.thumbnailSpace = new File(com.lorderex.share.tools.Util.getSDCardPath() + Constants.thumbnailCacheSpace);
		if (!this.thumbnailSpace.exists())
			this.thumbnailSpace.mkdirs();
		refreshDB();
		Util.registerBroadCastReceiver(this, receiver);
	}

	/**
	 * The playback bar shows only for the two music categories. contentsListType is set to 0
	 * before the first page loads.
	 */
	public void showDlnaContentsListview(String media_type) {
		initContentsView();
		if (Constants.MUSIC_CATEGORY.equals(media_type) || Constants.MUSIC_CATEGORY1.equals(media_type)) {
			statusBar.setVisibility(View.VISIBLE);
		} else {
			statusBar.setVisibility(View.GONE);
		}
		this.showViewType = Type.showContentsListView;
		contentsListType = 0;
		changeDLNAData(media_type);
	}

	// DLNA服务端刷新
	public void refresh() {
		asynRefreshListView = new AsynRefreshListView(this, categoryItem);
		asynRefreshListView.execute("");
	}

	public void setTitleText(int resoureID) {
		folderName.setText(resoureID);
	}

	/**
	 * The sync button is relabelled as delete here, so in this view it triggers batchDelete.
	 */
	public void showSMBContentsListview() {
		initContentsView();
		statusBar.setVisibility(View.GONE);
		this.showViewType = Type.showContentsListView;
		sync.setVisibility(View.VISIBLE);
		sync.setText(R.string.delete1);
		if (!isFtpManager) {
			// changeSMBData with isFirst set builds a new adapter from the real listing and
			// installs it in place of the empty one set just below. If the root file is null, it
			// logs in first.
			smbFile = smbUtil.getRootFile();
			contentsAdapter = new SmbContentsAdapter(new ArrayList<>(), this, true);
			contentsListview.setAdapter(contentsAdapter);
			contentsListview.setOnScrollListener(new ListViewOnScrollListener(contentsAdapter));
			changeSMBData(smbFile, true);
		} else {
			ftpContentsAdapter = new FtpContentsAdapter(new ArrayList<>(), this, true);
			contentsListview.setAdapter(ftpContentsAdapter);
			contentsListview.setOnScrollListener(new ListViewOnScrollListener(ftpContentsAdapter));
			// The FTP login runs on the calling thread. If transfers are still queued, the
			// progress screen opens instead of the root listing.
			login();
			if (ftpUtil.getmQueue().size() == 0)
				changeFtpData("/", false);
			else
				com.lorderex.share.tools.Util.showFtpDownAndUploadProgress(this);
		}
		contentsListType = 1;
		setTitleText(R.string.folder);
	}

	/**
	 * Lists only the top level of the workspace folder, in the order listFiles gives. Sync stays
	 * visible with whatever label it last had.
	 */
	public void showLocalContentsListview() {
		initContentsView();
		statusBar.setVisibility(View.GONE);
		this.showViewType = Type.showContentsListView;
		File[] listFiles = workSpace.listFiles();
		localContentsAdapter = new LocalContentsAdapter(Arrays.asList(listFiles), this);
		contentsListview.setAdapter(localContentsAdapter);
		contentsListview.setOnScrollListener(new ListViewOnScrollListener(localContentsAdapter));
		localContentsAdapter.notifyDataSetChanged();
		this.contentsListType = 2;
		setTitleText(R.string.download);
		sync.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the first page on the calling thread and sets pageNum to 1, so a later footer pull
	 * asks for page 1. An IOException is only logged, which leaves the new, empty adapter on
	 * screen.
	 */
	public void changeDLNAData(String media_type) {
		try {
			categoryItem = media_type;
			pageNum = 0;
			// The photo category uses the grid inside mPullToRefreshView, and every other category
			// uses the list inside mPullToRefreshViewList. Only one of the two is visible at a
			// time.
			if (media_type.equals(Constants.THUMBNAIL_CATEGORY)) {
				sync.setVisibility(View.VISIBLE);
				sync.setText(R.string.edit);
				mPullToRefreshViewList.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.VISIBLE);
				imageGridAdapter = new ImageGridAdapter(new ArrayList<>(), this);
				imageGrid.setAdapter(imageGridAdapter);
				imageGrid.setOnScrollListener(new ListViewOnScrollListener(imageGridAdapter));
				List<DlnaItem> parseHtmlByUrl = com.lorderex.share.tools.Util.parseHtmlByUrl("http://" + Util.info.getIp() + media_type + pageNum);
				pageNum++;
				imageGridAdapter.setDataSet(parseHtmlByUrl);
				imageGridAdapter.notifyDataSetChanged();
			} else {
				mPullToRefreshViewList.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.GONE);
				dlnaContentsAdapter = new DlnaContentsAdapter(new ArrayList<>(), this);

				contentsListview.setAdapter(dlnaContentsAdapter);

				contentsListview.setOnScrollListener(new ListViewOnScrollListener(dlnaContentsAdapter));

				List<DlnaItem> parseHtmlByUrl = null;
				// An unpaged server returns the whole category from a URL with no page number, and
				// pageNum stays 0. This branch calls the library's Util, not the app's.
				if (isUnpaged) {
					sync.setVisibility(View.VISIBLE);
					sync.setText(R.string.refresh);
					parseHtmlByUrl = Util.parseHtmlByUrl("http://" + Util.info.getIp() + media_type);
				} else {
					parseHtmlByUrl = com.lorderex.share.tools.Util.parseHtmlByUrl("http://" + Util.info.getIp() + media_type + pageNum);
					pageNum++;
				}
				dlnaContentsAdapter.setDataSet(parseHtmlByUrl);
				dlnaContentsAdapter.notifyDataSetChanged();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When isFirst is set and folder is null, this logs in and lists the root. If login also
	 * returns null, it returns with the title and smbFile unchanged. Otherwise the existing
	 * adapter is reused. Names containing "$" are filtered only when the path, cut before its last
	 * "/", equals the root path. Any exception, such as a path with no "/", is logged and the
	 * listing stays as it was.
	 */
	public void changeSMBData(SmbFile folder, boolean isFirst) {
		try {
			if (isFirst) {
				if (folder == null) {
					folder = smbUtil.login();
					smbFile = folder;
				}
				if (folder == null) {
					return;
				}
				// On the first listing, names containing "$" are always removed, whatever folder
				// is being listed.
				SmbFile[] sortOutDataSet = sortOutDataSet(folder.listFiles());
				contentsAdapter = new SmbContentsAdapter(Arrays.asList(sortOutDataSet), DlnaActivity.this, true);
				contentsListview.setAdapter(contentsAdapter);
			} else {
				SmbFile[] listFiles = folder.listFiles();
				String path = folder.getPath();
				if (smbUtil.getRootFile().getPath()
						.equals(path.substring(0, path.lastIndexOf("/")))) {
					listFiles = sortOutDataSet(listFiles);
				}
				contentsAdapter.setDataSet(Arrays.asList(listFiles));
				contentsAdapter.notifyDataSetChanged();
			}
			folderName.setText(folder.getName());
			// smbFile keeps the folder now on screen. toUp climbs from it, and the no-argument
			// changeSMBData lists it again.
			this.smbFile = folder;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When isUp is set the last path segment is dropped. Otherwise the folder name is appended.
	 * Starting from "", entering "/" gives "//", which collapses to "/". Entering "docs" then gives
	 * "//docs", collapsed to "/docs".
	 */
	public void changeFtpData(String path, boolean isUp) {
		try {
			// The directory changes before anything else, so a failure here leaves the list, the
			// path and the title untouched.
			ftpClient.changeDirectory(path);

			FTPFile[] list = ftpClient.list();
			List<FTPFile> temp = new ArrayList<>();
			for (FTPFile ftpFile : list) {
				if (".".equals(ftpFile.getName()) || "..".equals(ftpFile.getName()))
					continue;
				temp.add(ftpFile);
			}
			ftpContentsAdapter.setDataSet(temp);
			ftpContentsAdapter.notifyDataSetChanged();
			// When going up, the path argument is not used for the path. For example, "/docs/sub"
			// becomes "/docs", and "/docs" becomes "".
			if (isUp) {
				currentAbsolutePath = currentAbsolutePath.substring(0, currentAbsolutePath.lastIndexOf("/"));
			} else {
				this.currentAbsolutePath += "/" + path;
			}
			if (currentAbsolutePath.startsWith("//")) {
				currentAbsolutePath = currentAbsolutePath.substring(1);
			}
			// The title shows the server's own idea of the current directory, not
			// currentAbsolutePath.
			folderName.setText(ftpClient.currentDirectory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new array, in the original order, that leaves out each entry whose name contains
	 * "$". For example, entries "C$/" and "music/" give just "music/". An empty input gives an
	 * empty array.
	 */
	public static SmbFile[] sortOutDataSet(SmbFile[] smbFiles) {
		List<SmbFile> smbFilesTemp = new ArrayList<>(Arrays.asList(smbFiles));
		List<SmbFile> remove = new ArrayList<>();
		for (SmbFile smbFile : smbFilesTemp) {
			if (smbFile.getName().contains("$")) {
				remove.add(smbFile);
			}
		}
		smbFilesTemp.removeAll(remove);
		return smbFilesTemp.toArray(new SmbFile[0]);
	}

	/**
	 * Lists the current smbFile again in place, with the same root-level "$" filter. batchDelete
	 * calls it after deleting.
	 */
	public void changeSMBData() {
		try {
			SmbFile[] listFiles = smbFile.listFiles();
			String path = smbFile.getPath();
			if (smbUtil.getRootFile().getPath()
					.equals(path.substring(0, path.lastIndexOf("/")))) {
				listFiles = sortOutDataSet(listFiles);
			}
			contentsAdapter.setDataSet(Arrays.asList(listFiles));
			contentsAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the FTP client's current directory again, leaving currentAbsolutePath and the title as
	 * they are.
	 */
	public void changeFtpData() {
		try {
			FTPFile[] list = ftpClient.list();
			List<FTPFile> temp = new ArrayList<>();
			for (FTPFile ftpFile : list) {
				if (".".equals(ftpFile.getName()) || "..".equals(ftpFile.getName()))
					continue;
				temp.add(ftpFile);
			}
			ftpContentsAdapter.setDataSet(temp);
			ftpContentsAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each row the null-path query returns, deletes that row from the database when its local
	 * file no longer exists.
	 */
	public void refreshDB() {
		List<ServerFile> queryByLocalPath = serverDBUtil.queryByLocalPath(null);
		for (ServerFile serverFile : queryByLocalPath) {
			File file = new File(serverFile.getLocalPath());
			if (!file.exists())
				serverDBUtil.deleteByLocalPath(serverFile.getLocalPath());
		}
	}

	/**
	 * Queues an upload for each workspace file whose first database row records a server
	 * modification time older than the file's lastModified. For example, stored 1000 against local
	 * 2000 uploads, but equal times are skipped. A stored time that is not numeric throws
	 * NumberFormatException out of this method. The progress screen opens even when nothing was
	 * queued.
	 */
	public void syncFile() throws MalformedURLException {
		File[] listFiles = workSpace.listFiles();
		if (!isFtpManager) {
			for (File f : listFiles) {
				List<ServerFile> filesByLocalPath = serverDBUtil.queryByLocalPath(f.getAbsolutePath());
				if (filesByLocalPath.size() != 0 && Long.parseLong(filesByLocalPath.get(0).getModificationOnServer()) < f.lastModified()) {
					// The SMB target is the stored server path followed by the file name. The FTP
					// branch below passes only the server path.
					DownAndUpLoadInfo info = new DownAndUpLoadInfo(Constants.TYPE_UPLOAD, new SmbFile(filesByLocalPath.get(0).getServerPath() + f.getName()), f, (int) f.length(), f.getName());
					smbUtil.addTask(info);
					smbUtil.startTask();
				}
			}
			com.lorderex.share.tools.Util.showDownAndUploadProgress(this);

		} else {
			for (File f : listFiles) {
				List<ServerFile> filesByLocalPath = serverDBUtil.queryByLocalPath(f.getAbsolutePath());
				System.out.println("size : " + filesByLocalPath.size() + " path : " + f.getAbsolutePath() + " modification : " + f.lastModified());
				if (filesByLocalPath.size() != 0 && Long.parseLong(filesByLocalPath.get(0).getModificationOnServer()) < f.lastModified()) {
					FtpDownAndUpLoadInfo info = new FtpDownAndUpLoadInfo(f.getName(), f.length(), Constants.TYPE_UPLOAD, filesByLocalPath.get(0).getServerPath(),
							f.getAbsolutePath(), null);
					ftpUtil.setFile(info);
					ftpUtil.preTransFile();
				}
			}
			com.lorderex.share.tools.Util.showFtpDownAndUploadProgress(this);
		}
	}

	/**
	 * Returns to the categories. It resets the sync label and restores the list container, so the
	 * next contents screen starts in list mode. The null checks cover the case where no contents
	 * screen has been built yet.
	 */
	public void showDataShare() {
		initCategoriesView();
		this.isInDocument = false;
		if (sync != null) {
			sync.setText(R.string.sync);
			sync.setVisibility(View.GONE);
		}
		if (this.mPullToRefreshViewList != null) {
			this.mPullToRefreshViewList.setVisibility(View.VISIBLE);
		}
		if (this.mPullToRefreshView != null) {
			this.mPullToRefreshView.setVisibility(View.GONE);
		}
		this.showViewType = Type.showCategoriesView;
	}

	public void showDataUpload() {
		initUploadView();
		this.showViewType = Type.showUploadView;
	}

	/**
	 * Does nothing once the activity is finishing. On confirm, login failures and interruptions
	 * retry through loginSMB, Type.isExit closes the activity, and any other type just closes the
	 * dialog.
	 */
	public void showErrorDialog(final int messageType, String title, String message) {
		if (isFinishing())
			return;
		final ErrorDialog dialog = new ErrorDialog(this, R.style.notitle);
		dialog.show();
		dialog.setWarningTitle(title);
		dialog.setWarningMessage(message);
		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setSureListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (messageType) {
				case Type.loginFtpError:
					loginSMB();
					break;
				case Type.isExit:
					DlnaActivity.this.finish();
					break;
				case Type.ftpInterrupt:
					loginSMB();
					break;
				default:
					break;
				}
				dialog.cancel();
			}
		});
	}

	/**
	 * Message codes: 0 resets smbFile to the SMB root. 1 and 3 show error dialogs whose confirm
	 * retries the login. 4 moves the seek bar and 5 refreshes the player bar; both are sent by the
	 * media service once onResume hands it this handler. 7 ends the exit window. 8 and 9 add the
	 * page they carry, if any, to the grid and the list and finish their page loads.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				smbFile = smbUtil.getRootFile();
				break;
			case 1:
				showErrorDialog(Type.loginFtpError, getString(R.string.error), getString(R.string.ftp_error_message));
				break;
			case 3:
				showErrorDialog(Type.ftpInterrupt, getString(R.string.error), getString(R.string.ftpInterrupt_error_message));
				break;
			case 4:
				// The seek bar exists only after a contents screen has been built, so progress is
				// applied only while one is showing.
				if (showViewType == Type.showContentsListView) {
					playingProgress.setProgress(msg.getData().getInt("currentPosition"));
				}
				break;
			case 5:
				setPlayingStatus();
				break;
			case 7:
				isExit = false;
				break;
			case 8:
				if (imageGridAdapter != null) {
					if (msg.obj != null) {
						// The page counter goes up only when a page arrived. The footer animation
						// ends either way, so a failed load can be pulled again.
						pageNum++;
						imageGridAdapter.addDataSet((List<DlnaItem>) msg.obj);
					}
					imageGridAdapter.notifyDataSetChanged();
				}
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 9:
				if (dlnaContentsAdapter != null) {
					if (msg.obj != null) {
						pageNum++;
						dlnaContentsAdapter.addDataSet((List<DlnaItem>) msg.obj);
					}
					dlnaContentsAdapter.notifyDataSetChanged();
				}
				mPullToRefreshViewList.onFooterRefreshComplete();
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context host, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.lanrefen.airmboiutils.ON_GET_SERVER_IP")) {
				// isUnpaged is true only when the server reports an empty version string, and from
				// then on paging is off.
				isUnpaged = "".equals(Util.info.getVersion());
				AsynCheckItravelVersion asyn = new AsynCheckItravelVersion(DlnaActivity.this);
				asyn.execute("");
			} else if (action.equals("com.lanrefen.airmboiutils.REFRESH_LISTVIEW")) {
				// asynRefreshListView is the task started by refresh().
				final List<DlnaItem> list = asynRefreshListView.getList();
				// Replaces the whole list with the refreshed data instead of appending, and keeps
				// the old list when the task returned none.
				if (list != null) {
					dlnaContentsAdapter.setDataSet(list);
					dlnaContentsAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Runs the login off the UI thread. The SMB branch stores the new root in smbFile, and the FTP
	 * branch replaces ftpClient.
	 */
	public void loginSMB() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isFtpManager) {
					smbFile = smbUtil.login();
				} else {
					login();
				}
			}
		}).start();
	}

	/**
	 * On any exception the old ftpClient is kept and the error is only logged. The port and
	 * credentials come from Constants.
	 */
	public void login() {
		try {
			System.out.println("logining ftp-----------------------");
			ftpClient = ftpUtil.login(Util.info.getIp(), Constants.ftpPort, Constants.ftpUserName, Constants.ftpPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks back one level according to contentsListType. In the photo grid's edit mode, the first
	 * press only leaves edit mode and clears the selection. For SMB, a null folder or a path
	 * ending at the server IP leaves for the categories; otherwise it opens the parent. Any
	 * exception also falls back to the categories.
	 */
	public void toUp() {
		switch (contentsListType) {
		case 0:
			if (canDown) {
				canDown = false;
				sync.setText(R.string.edit);
				imageGridAdapter.clearDownList();
				imageGridAdapter.notifyDataSetChanged();
			} else {
				showDataShare();
			}
			break;
		case 1:
			try {
				if (!isFtpManager) {
					if (smbFile == null || smbFile.getPath().endsWith(Util.info.getIp() + "/") || smbFile.getPath().endsWith(Util.info.getIp())) {
						showDataShare();
					} else {
						smbFile = new SmbFile(smbFile.getParent());
						changeSMBData(smbFile, false);
					}
				} else {
					if (!(ftpClient == null || !ftpClient.isConnected())) {
						if (ftpClient.currentDirectory().equals("/")) {
							this.currentAbsolutePath = "";
							showDataShare();
						} else {
							// The client moves up first, and changeFtpData then lists the new
							// directory with isUp set, so one segment is trimmed from
							// currentAbsolutePath.
							ftpClient.changeDirectoryUp();
							changeFtpData(ftpClient.currentDirectory(), true);
						}
					} else {
						// With no live FTP connection, the path is cleared, the categories are
						// shown and a reconnect starts in the background.
						currentAbsolutePath = "";
						showDataShare();
						loginSMB();
					}
				}
			} catch (Exception e) {
				showDataShare();
				e.printStackTrace();
			}
			break;
		case 2:
			showDataShare();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the category screen, the first back press shows a toast and arms isExit, and message
		// 7 disarms it after 2000 ms. A second press inside that window finishes the activity.
		// Other screens go up a level, and the upload screen returns to the categories.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showViewType == Type.showCategoriesView) {
				if (!isExit) {
					isExit = true;
					Toast.makeText(getApplicationContext(), R.string.press_exit, Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessageDelayed(7, 2000);
				} else {
					finish();
				}
			} else if (showViewType == Type.showUploadView) {
				showDataShare();
			} else {
				toUp();
			}

		}
		return false;
	}

	/**
	 * Sends the tapped address with every image in the current data set, picked by a MIME type
	 * that contains "image". Server items give their resource URLs and local files give absolute
	 * paths. SMB and FTP lists send an empty url list. For server content pageNum is passed as
	 * well.
	 */
	public void showImage(String address) {
		Intent intent = new Intent(this, ImageShowActivity.class);
		intent.putExtra("url", address);
		ArrayList<String> urls = new ArrayList<String>();
		if (contentsListType == 0) {
			intent.putExtra("pageNum", pageNum);
			List<DlnaItem> dataSet;
			// Images come from the photo grid's adapter when the grid is shown, else from the
			// list's.
			if (!Constants.THUMBNAIL_CATEGORY.equals(categoryItem)) {
				dataSet = dlnaContentsAdapter.getDataSet();
			} else {
				dataSet = imageGridAdapter.getDataSet();
			}
			for (DlnaItem dlnaItem : dataSet) {
				String mimeType = com.lorderex.share.tools.Util.getMimeTypeByFileName(dlnaItem.getFileName());
				if (mimeType != null && mimeType.contains("image")) {
					urls.add(dlnaItem.getResUrl());
				}
			}
		} else if (contentsListType == 2) {
			List<File> dataSet = localContentsAdapter.getDataSet();
			for (File f : dataSet) {
				String mimeType = com.lorderex.share.tools.Util.getMimeTypeByFileName(f.getName());
				if (mimeType != null && mimeType.contains("image")) {
					urls.add(f.getAbsolutePath());
				}
			}
		}
		intent.putStringArrayListExtra("urls", urls);
		startActivity(intent);
	}

	public void playMusic(String playURI) {
		Intent intent = new Intent(this, MusicPlayerActivity.class);
		intent.putExtra("playURI", playURI);
		intent.putExtra("isUriFromLocal", !playURI.startsWith("http"));
		startActivity(intent);
	}

	/**
	 * Updates the playback bar from the service and returns early outside a contents screen or
	 * when no service exists. Local tracks with a media-store entry get artwork and a title from
	 * it; otherwise the file name is taken from the service's local list. Remote tracks take the
	 * name of the server item at the current position.
	 */
	public void setPlayingStatus() {
		MediaPlayerService mediaService = MediaPlayerService.getInstance();
		if (showViewType != Type.showContentsListView || mediaService == null)
			return;
		playingProgress.setMax(mediaService.getDuration());
		int id;
		// While playing, the button shows play_selector, and while paused it shows pause_selector.
		if (mediaService.isPlaying()) {
			id = R.drawable.play_selector;
		} else {
			id = R.drawable.pause_selector;
		}
		play.setBackgroundResource(id);
		if (mediaService.isUriFromLocal()) {
			MusicBean musicBean = com.lorderex.share.tools.Util.getMusicBean(this, mediaService);
			if (musicBean != null) {
				setAlbumBitmap(Long.parseLong(musicBean.getId()), Long.parseLong(musicBean.getAlbum_id()));
				playingMusicName.setText(musicBean.getName());
			} else {
				albumMini.setImageResource(R.drawable.album_picture);
				List<File> list = mediaService.getLocalMusics();
				playingMusicName.setText(list.get(mediaService.getPosition()).getName());
			}
		} else {
			albumMini.setImageResource(R.drawable.album_picture);
			List<DlnaItem> list = mediaService.getContents();
			DlnaItem dlnaItem = list.get(mediaService.getServerContentPosition());
			playingMusicName.setText(dlnaItem.getFileName());
		}
	}

	/**
	 * Deletes each selected entry, clears the selection, then lists the current folder again. An
	 * exception stops the loop where it happened, and the exception is only logged.
	 */
	public void batchDelete() {
		try {
			if (!isFtpManager) {
				List<SmbFile> selectedList = contentsAdapter.getSelectedList();
				if (contentsAdapter == null || selectedList.size() == 0)
					return;
				for (SmbFile smbFile : selectedList) {
					SmbFileOperateUtil.deleteFile(smbFile);
				}
				contentsAdapter.setSelectedList(new ArrayList<SmbFile>());
				changeSMBData();
			} else {
				List<String> selectedList = ftpContentsAdapter.getSelectedList();
				if (ftpContentsAdapter == null || selectedList.size() == 0)
					return;
				for (String ftpFileName : selectedList) {
					FTPFileOperateUtil.removeFTPFile(ftpUtil.getFtpClient(), ftpFileName, false);
				}
				ftpContentsAdapter.setSelectedList(new ArrayList<String>());
				changeFtpData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		// Handing the handler to the service makes its progress and status messages (4 and 5)
		// reach this activity. The bar is refreshed once straight away.
		MediaPlayerService mediaService = MediaPlayerService.getInstance();
		if (mediaService != null) {
			mediaService.setHandler(handler);
			setPlayingStatus();
		}
		super.onResume();
	}

	/**
	 * Recycles the previous artwork before loading the next, so at most one artwork bitmap is
	 * held. If no artwork is found, the default picture is shown.
	 */
	public void setAlbumBitmap(long songId, long albumId) {
		if (albumBitmap != null) {
			albumBitmap.recycle();
			albumBitmap = null;
		}
		albumBitmap = ImageUtil.getArtwork(this, songId, albumId, true);
		if (albumBitmap != null) {
			albumMini.setImageBitmap(albumBitmap);
		} else {
			albumMini.setImageResource(R.drawable.album_picture);
		}
	}

	/**
	 * Hands the chosen item to AsynLoadContent, with a true flag and a limit of 10 * 1024 * 1024.
	 */
	public void togoDocument(DlnaItem item) {
		AsynLoadContent asyn = new AsynLoadContent(DlnaActivity.this, true, 10 * 1024 * 1024);
		asyn.execute(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0 and 1 are the values that onOptionsItemSelected switches on.
		menu.add(0, 0, 0, R.string.about);
		menu.add(0, 1, 1, R.string.exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Util.showVersion(DlnaActivity.this, getString(R.string.app_name), R.drawable.ic_launcher);
			break;
		case 1:
			finish();
			break;
		default:
			break;
		}
		return false;
	}

	public int getContentsListType() {
		return contentsListType;
	}

	public void setContentsListType(int contentsListType) {
		this.contentsListType = contentsListType;
	}

	/**
	 * The FTP path built up by changeFtpData, for example "/docs" after entering "docs" from the
	 * root.
	 */
	public String getCurrentAbsolutePath() {
		return currentAbsolutePath;
	}

	/**
	 * Replaces the path that the next changeFtpData call will append to or trim.
	 */
	public void setCurrentAbsolutePath(String currentAbsolutePath) {
		this.currentAbsolutePath = currentAbsolutePath;
	}

	public boolean isInDocument() {
		return isInDocument;
	}

	public void setInDocument(boolean isInDocument) {
		this.isInDocument = isInDocument;
	}

	public ImageGridAdapter getImageGridAdapter() {
		return imageGridAdapter;
	}

	public void setImageGridAdapter(ImageGridAdapter imageGridAdapter) {
		this.imageGridAdapter = imageGridAdapter;
	}

	public boolean isCanDown() {
		return canDown;
	}

	/**
	 * Turning this on puts the photo grid in edit mode, which the next toUp ends by clearing the
	 * adapter's download list.
	 */
	public void setCanDown(boolean canDown) {
		this.canDown = canDown;
	}

	/**
	 * A header click goes up one level, the same as the back key does on a contents screen.
	 */
	class listHeaderListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			toUp();
		}
	}

	public String getCategoryItem() {
		return categoryItem;
	}

	/**
	 * Changes the category used to build page URLs, to create refresh tasks and, in showImage, to
	 * choose between the grid and the list.
	 */
	public void setCategoryItem(String categoryItem) {
		this.categoryItem = categoryItem;
	}

}
