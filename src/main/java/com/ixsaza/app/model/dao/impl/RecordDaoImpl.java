/*
 * Keeps the local table of video records in SQLite, mapping each Record to one row of eleven data
 * columns plus the _id key. One shared instance, obtained through getInstance, owns a
 * DatabaseHelper and asks it for the database on every call, so callers never hold a connection
 * themselves. Batch writes run inside one transaction and report the outcome as a boolean.
 * reloadRecords first adds newly found files and then drops rows under the app's video folder
 * whose files have gone. Reads build fresh Record lists ordered by created_time, newest first.
 */
package com.ixsaza.app.model.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.dao.DatabaseHelper;
import com.ixsaza.app.model.dao.biz.IRecordDao;

import java.io.File;
import java.util.ArrayList;

public class RecordDaoImpl implements IRecordDao {
	/**
	 * Set on the first getInstance call; later calls get the same object and their Context
	 * argument is not used.
	 */
	private static RecordDaoImpl instance;
	private DatabaseHelper helper;

	private RecordDaoImpl(Context context) {
		helper = new DatabaseHelper(context);
	}

    /**
     * Synchronized so that two threads arriving together cannot both see null and build two
     * helpers.
     */
    public static synchronized RecordDaoImpl getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDaoImpl(context);
        }
        return instance;
    }

    /**
     * Writes one row from the record's fields and leaves _id to the database; returns the new row
     * id, or -1 if SQLite rejects the insert.
     */
    @Override
	public long insertRecord(Record record) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("path", record.getPath());
		values.put("name", record.getName());
		values.put("md5", record.getMd5());
		values.put("size", record.getSize());
		values.put("created_time", record.getCreatedTime());
		values.put("width", record.getWidth());
		values.put("height", record.getHeight());
		values.put("duration", record.getDuration());
		values.put("oola_id", record.getOolaId());
		values.put("youku_id", record.getYoukuId());
		values.put("youku_oola_id", record.getYoukuOolaId());
		return db.insert("record", null, values);
	}

	/**
	 * Inserts every record in one transaction. SQLiteDatabase.insert reports a rejected row as -1
	 * rather than throwing, so only an exception from the loop itself, such as a null element,
	 * makes this return false and roll back. An empty list commits nothing and returns true.
	 */
	@Override
	public boolean insertRecords(ArrayList<Record> records) {
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean result = false;
		db.beginTransaction();
		try {
			for (Record record : records) {
				ContentValues values = new ContentValues();
				values.put("path", record.getPath());
				values.put("name", record.getName());
				values.put("md5", record.getMd5());
				values.put("size", record.getSize());
				values.put("created_time", record.getCreatedTime());
				values.put("width", record.getWidth());
				values.put("height", record.getHeight());
				values.put("duration", record.getDuration());
				values.put("oola_id", record.getOolaId());
				values.put("youku_id", record.getYoukuId());
				values.put("youku_oola_id", record.getYoukuOolaId());
				
				db.insert("record", null, values);
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Overwrites all eleven columns of the row whose _id equals record.getId() and returns the
	 * number of rows changed, which is 0 when no row has that id.
	 */
	@Override
	public int updateRecord(Record record) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("path", record.getPath());
		values.put("name", record.getName());
		values.put("md5", record.getMd5());
		values.put("size", record.getSize());
		values.put("created_time", record.getCreatedTime());
		values.put("width", record.getWidth());
		values.put("height", record.getHeight());
		values.put("duration", record.getDuration());
		values.put("oola_id", record.getOolaId());
		values.put("youku_id", record.getYoukuId());
		values.put("youku_oola_id", record.getYoukuOolaId());
		return db.update("record", values, "_id=" + record.getId(), null);
	}

	/**
	 * Removes the row with the record's _id and returns how many rows went, 0 or 1.
	 */
	@Override
	public int deleteRecord(Record record) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("record", "_id=" + record.getId(), null);
	}

	/**
	 * Reads every row into new Record objects, newest created_time first. On an empty cursor,
	 * moveToFirst leaves isAfterLast true, so an empty table yields an empty list.
	 */
	@Override
	public ArrayList<Record> getRecords() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("record", null, null, null, null, null, "created_time DESC");
		ArrayList<Record> records = new ArrayList<Record>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Record record = new Record();
			record.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			record.setPath(cursor.getString(cursor.getColumnIndex("path")));
			record.setName(cursor.getString(cursor.getColumnIndex("name")));
			record.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
			record.setSize(cursor.getLong(cursor.getColumnIndex("size")));
			record.setCreatedTime(cursor.getLong(cursor.getColumnIndex("created_time")));
			record.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
			record.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
			record.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
			record.setOolaId(cursor.getInt(cursor.getColumnIndex("oola_id")));
			record.setYoukuId(cursor.getString(cursor.getColumnIndex("youku_id")));
			record.setYoukuOolaId(cursor.getInt(cursor.getColumnIndex("youku_oola_id")));
			records.add(record);
			cursor.moveToNext();
		}
		cursor.close();
		return records;
	}
	
	/**
	 * Gets the count by opening a cursor over all rows and taking its size.
	 */
	@Override
	public int getRecordsCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("record", null, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * No '%' is added, so the pattern must cover the whole stored name: "clip" finds "CLIP" but
	 * not "clip2".
	 */
	@Override
	public boolean isRecordNameExist(String name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		boolean result = false;
		// Names are stored without extension. SQLite LIKE ignores ASCII case, and "%" or "_"
		// inside name act as wildcards.
		Cursor cursor = db.query("record", null, "name LIKE ?", new String[]{name}, null, null, null);
		if (cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns true when a stored path equals the given one exactly; reloadRecords uses this to
	 * skip files it has already stored.
	 */
	@Override
	public boolean isRecordExist(String path) {
		SQLiteDatabase db = helper.getReadableDatabase();
		boolean result = false;
		Cursor cursor = db.query("record", null, "path=?", new String[]{path}, null, null, null);
		if (cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Removes every row in the table.
	 */
	@Override
	public int clearRecords() {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete("record", null, null);
	}

	/**
	 * Syncs the table with a fresh list in one transaction. It first inserts the records whose
	 * path is not stored yet, then prunes rows that point into the app's video folder but no
	 * longer match a file there. If anything throws, it returns false and both steps are rolled
	 * back.
	 */
	@Override
	public boolean reloadRecords(ArrayList<Record> records) {
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean result = false;
		Cursor cursor = null;
		db.beginTransaction();
		try {
			for (Record record : records) {
				if (!this.isRecordExist(record.getPath())) {
					ContentValues values = new ContentValues();
					values.put("path", record.getPath());
					values.put("name", record.getName());
					values.put("md5", record.getMd5());
					values.put("size", record.getSize());
					values.put("created_time", record.getCreatedTime());
					values.put("width", record.getWidth());
					values.put("height", record.getHeight());
					values.put("duration", record.getDuration());
					values.put("oola_id", record.getOolaId());
					values.put("youku_id", record.getYoukuId());
					values.put("youku_oola_id", record.getYoukuOolaId());
					db.insert("record", null, values);
				}
			}
			
			// 删除重后不存在的oola制作的视频
			String recordDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Oola/Video/";
			File recordDir = new File(recordDirPath);
			if (recordDir.exists()) {
				// The rows are scanned newest first, and each one is checked against the folder's
				// current listing.
				cursor = db.query("record", null, null, null, null, null, "created_time DESC");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String recordPath = cursor.getString(cursor.getColumnIndex("path"));
					boolean isRecordExist = false;
					// Only direct entries of the folder count, matched by absolute path. If
					// listFiles returns null, this loop throws, the catch returns false, and the
					// inserts above are rolled back too.
					for (File file : recordDir.listFiles()) {
						if (recordPath.equals(file.getAbsolutePath())) {
							isRecordExist = true;
						}
					}
					// Rows outside the folder are kept even when their file is missing. For
					// example, <storage>/Oola/Video/a.mp4 with no a.mp4 on disk is deleted, while
					// <storage>/DCIM/b.mp4 stays.
					if (!isRecordExist && recordPath.startsWith(recordDirPath)) {
						long id = cursor.getLong(cursor.getColumnIndex("_id"));
						db.delete("record", "_id=" + id, null);
					}

					cursor.moveToNext();
				}
				cursor.close();
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			// Closes the cursor when an exception skipped the close inside the try.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.endTransaction();
		}
		return result;
	}
}
