package com.ixsaza.app.model.dao.biz;

import com.ixsaza.app.model.Record;

import java.util.ArrayList;

/**
 * Implemented by RecordDaoImpl; DaoFactory hands it out.
 */
public interface IRecordDao {
	long insertRecord(Record record);
	boolean insertRecords(ArrayList<Record> records);
	int updateRecord(Record record);
	int deleteRecord(Record record);
	ArrayList<Record> getRecords();
	int getRecordsCount();
	boolean isRecordNameExist(String name);
	boolean isRecordExist(String path);
	int clearRecords();
	boolean reloadRecords(ArrayList<Record> records);
}
