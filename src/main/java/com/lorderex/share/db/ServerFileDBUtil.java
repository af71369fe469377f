/*
 * SQLite store mapping each downloaded file's local path to its server path and server
 * modification time. Each method opens the database through the helper. Rows convert to ServerFile
 * by the COLUMNS order and back through toValues.
 */
package com.lorderex.share.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorderex.share.base.ServerFile;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载文件的服务器记录, 每个本地路径一条
 */
public class ServerFileDBUtil extends SQLiteOpenHelper {
	private static final String TABLE = "server_file";
	/**
	 * Order matters: queryByLocalPath reads the columns by index 0, 1, 2 in this order.
	 */
	private static final String[] COLUMNS = { "local_path", "server_path", "modification" };

	public ServerFileDBUtil(Context context) {
		super(context, "server_file.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// local_path as the primary key keeps one row per local file, which is what replace relies
		// on.
		db.execSQL("CREATE TABLE " + TABLE + " (local_path TEXT PRIMARY KEY, server_path TEXT, modification TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * localPath 为 null 时返回全部记录
	 */
	public List<ServerFile> queryByLocalPath(String localPath) {
		// A null selection with null arguments selects every row.
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, localPath == null ? null : "local_path=?",
				localPath == null ? null : new String[] { localPath }, null, null, null);
		List<ServerFile> list = new ArrayList<ServerFile>();
		while (cursor.moveToNext()) {
			list.add(new ServerFile(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		return list;
	}

	public void deleteByLocalPath(String localPath) {
		getWritableDatabase().delete(TABLE, "local_path=?", new String[] { localPath });
	}

	/**
	 * 同一本地路径再次下载时替换旧记录
	 */
	public void insertData(ServerFile serverFile) {
		getWritableDatabase().replace(TABLE, null, toValues(serverFile));
	}

	public void updateServerFileInfo(String localPath, ServerFile serverFile) {
		// Matches on the old path, so a record can move to a new local path; nothing changes if no
		// row has that path.
		getWritableDatabase().update(TABLE, toValues(serverFile), "local_path=?", new String[] { localPath });
	}

	private ContentValues toValues(ServerFile serverFile) {
		ContentValues values = new ContentValues();
		values.put("local_path", serverFile.getLocalPath());
		values.put("server_path", serverFile.getServerPath());
		values.put("modification", serverFile.getModificationOnServer());
		return values;
	}
}
