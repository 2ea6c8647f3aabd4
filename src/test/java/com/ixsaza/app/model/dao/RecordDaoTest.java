package com.ixsaza.app.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixsaza.app.model.Record;
import com.ixsaza.app.model.dao.biz.IRecordDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RecordDaoTest {

    private IRecordDao dao;

    @Before
    public void setUp() {
        dao = DaoFactory.getRecordDao(RuntimeEnvironment.getApplication());
        dao.clearRecords();
    }

    private static Record record(String path, String name, long createdTime) {
        Record record = new Record();
        record.setPath(path);
        record.setName(name);
        record.setCreatedTime(createdTime);
        record.setOolaId(-1);
        record.setYoukuId("");
        return record;
    }

    @Test
    public void recordsComeBackNewestFirstAndAreChangedByTheirId() {
        Record old = record("/v/old.mp4", "old", 100);
        old.setDuration(5000);
        old.setWidth(720);
        old.setOolaId(42);
        old.setYoukuId("yk1");
        old.setId(dao.insertRecord(old));
        Record recent = record("/v/recent.mp4", "recent", 200);
        recent.setId(dao.insertRecord(recent));

        ArrayList<Record> records = dao.getRecords();
        assertEquals(2, records.size());
        assertEquals("recent", records.get(0).getName());
        Record read = records.get(1);
        assertEquals(old.getId(), read.getId());
        assertEquals("/v/old.mp4", read.getPath());
        assertEquals(5000, read.getDuration());
        assertEquals(720, read.getWidth());
        assertEquals(42, read.getOolaId());
        assertEquals("yk1", read.getYoukuId());

        old.setName("renamed");
        assertEquals(1, dao.updateRecord(old));
        assertEquals("renamed", dao.getRecords().get(1).getName());
        assertEquals("recent", dao.getRecords().get(0).getName());

        assertEquals(1, dao.deleteRecord(recent));
        assertEquals(1, dao.getRecordsCount());
        assertFalse(dao.isRecordExist("/v/recent.mp4"));
        assertTrue(dao.isRecordExist("/v/old.mp4"));
    }

    /** Names are stored without their extension, as the recorder, the import and the rename store them. */
    @Test
    public void aRecordNameIsFoundAsStored() {
        dao.insertRecord(record("/v/clip.mp4", "clip", 100));
        assertTrue(dao.isRecordNameExist("clip"));
        assertFalse(dao.isRecordNameExist("clip2"));
        assertFalse(dao.isRecordNameExist("cli"));
    }

    @Test
    public void reloadAddsNewPathsOnceAndDropsVanishedFilesOfTheVideoFolder() throws Exception {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Oola/Video/";
        assertTrue(new File(dir).mkdirs() || new File(dir).isDirectory());
        File kept = new File(dir, "kept.mp4");
        File added = new File(dir, "added.mp4");
        assertTrue(kept.createNewFile() || kept.exists());
        assertTrue(added.createNewFile() || added.exists());
        dao.insertRecord(record(kept.getAbsolutePath(), "kept", 100));
        dao.insertRecord(record(dir + "gone.mp4", "gone", 200));
        dao.insertRecord(record("/elsewhere/other.mp4", "other", 300));

        Record add = record(added.getAbsolutePath(), "added", 400);
        assertTrue(dao.reloadRecords(new ArrayList<>(Arrays.asList(
                record(kept.getAbsolutePath(), "kept", 100), add, add))));

        HashSet<String> paths = new HashSet<>();
        for (Record record : dao.getRecords()) {
            paths.add(record.getPath());
        }
        assertEquals(3, dao.getRecordsCount());
        assertEquals(new HashSet<>(Arrays.asList(kept.getAbsolutePath(), added.getAbsolutePath(),
                "/elsewhere/other.mp4")), paths);
    }
}
