package com.ixsaza.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ixsaza.app.model.Record;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Files of the app: the recordings folder, names and extensions, sizes, checksums, upload slices
 * and the media store.
 */
public class FileUtils {

    /** Free space below which recording warns (bytes). */
    public static final long MIN_RECORD_FREE_SPACE = 100L * 1024 * 1024;

    private static final String RECORD_DIR = "/Oola/Video/";
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** "a/b/clip.mp4" gives "clip"; a name without a dot is returned whole. */
    public static String getNameWithoutExtension(String name) {
        String fileName = new File(name).getName();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The extension with its dot, e.g. ".mp4", or "" when the name has none. */
    public static String getExtension(String path) {
        String fileName = new File(path).getName();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot) : "";
    }

    /** The path with its file name replaced by name, keeping folder and extension. */
    public static String replacePathWithName(String path, String name) {
        File file = new File(path);
        String parent = file.getParent();
        String newName = name + getExtension(file.getName());
        return parent == null ? newName : parent + File.separator + newName;
    }

    /** Size for people: 1024 B make 1 KB, one decimal, e.g. 1536 gives "1.5 KB". */
    public static String getReadableFileSize(long size) {
        if (size <= 0) return "0 B";
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value)
                + " " + SIZE_UNITS[unit];
    }

    /** Lower-case hex MD5 of the file's bytes, or null when it can't be read. */
    public static String fileToMD5(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) > 0) {
                offset += read;
            }
            return data;
        } finally {
            closeQuietly(in);
        }
    }

    /** MIME type from the extension, e.g. "video/mp4"; "application/octet-stream" if unknown. */
    public static String getMimeType(File file) {
        String ext = getExtension(file.getName());
        String type = ext.length() > 1
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase(Locale.US))
                : null;
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Cuts the file into slices of sliceSizeMB megabytes named 1.dat, 2.dat, ... in the file's
     * own folder, the last one shorter. Returns the number of slices, or -1 on failure.
     */
    public static int splitFile(String path, int sliceSizeMB) {
        File file = new File(path);
        long sliceSize = sliceSizeMB * 1024L * 1024L;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[64 * 1024];
            int count = 0;
            long remaining = file.length();
            while (remaining > 0) {
                count++;
                OutputStream out = new FileOutputStream(new File(file.getParentFile(), count + ".dat"));
                try {
                    long left = Math.min(sliceSize, remaining);
                    while (left > 0) {
                        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                        if (read < 0) throw new IOException("unexpected end of " + path);
                        out.write(buffer, 0, read);
                        left -= read;
                        remaining -= read;
                    }
                } finally {
                    closeQuietly(out);
                }
            }
            return count;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            closeQuietly(in);
        }
    }

    /** Space the slices of the file take (bytes): as much as the file itself. */
    public static long enoughSizeToSplitFile(String path) {
        return new File(path).length();
    }

    /** True when the file's folder has room for its slices. */
    public static boolean isStorageEnoughToSplitFile(String path) {
        File dir = new File(path).getParentFile();
        return dir != null && getFreeSpace(dir) >= enoughSizeToSplitFile(path);
    }

    /** True while external storage has at least MIN_RECORD_FREE_SPACE free. */
    public static boolean enoughSizeToRecord() {
        return getFreeSpace(Environment.getExternalStorageDirectory()) >= MIN_RECORD_FREE_SPACE;
    }

    private static long getFreeSpace(File dir) {
        try {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return dir.getUsableSpace();
        }
    }

    /** Asks the media scanner to (re)read the file, so that the gallery and thumbnails follow. */
    public static void galleryScanMedia(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** The media store's video id for the file, or -1 when it isn't there. */
    public static long getMediaIdForMedia(String path, ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?",
                    new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst()) return cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return -1;
    }

    /** File path of a file:// or media content:// uri, or null. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }

    public static File getFile(Context context, Uri uri) {
        String path = getPath(context, uri);
        return path != null ? new File(path) : null;
    }

    /** Writes a JPEG frame of the video to thumbPath; false when none can be made. */
    public static boolean saveVideoThumb(Context context, String videoPath, String thumbPath) {
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumb == null) return false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(thumbPath);
            return thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
            thumb.recycle();
        }
    }

    /** Records for the videos in the app's recordings folder on external storage. */
    public static ArrayList<Record> loadRecords(Context context) {
        ArrayList<Record> records = new ArrayList<Record>();
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + RECORD_DIR).listFiles();
        if (files == null) return records;
        for (File f : files) {
            if (!f.isFile() || !getMimeType(f).startsWith("video/")) continue;
            Record record = new Record();
            record.setPath(f.getAbsolutePath());
            record.setName(getNameWithoutExtension(f.getName()));
            record.setMd5(fileToMD5(f.getAbsolutePath()));
            record.setSize(f.length());
            record.setCreatedTime(f.lastModified());
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(f.getAbsolutePath());
                record.setWidth(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                record.setHeight(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                record.setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            record.setOolaId(-1);
            record.setYoukuId("");
            record.setYoukuOolaId(-1);
            records.add(record);
        }
        return records;
    }

    public static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
