/*
 * Keeps one row per video id in a single SQLite table, with an audio path column and a video path
 * column that are set and cleared separately. All instance methods go through the static mInstance
 * rather than this, so getInstance must have run before any of them is called. The two add methods
 * update the row for an id that is already there and insert one otherwise. The two delete methods
 * null one path column but keep the row, and the readers report which of the two paths are
 * present.
 */
package com.velmedex.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class DownloadDatabase extends SQLiteOpenHelper {

    /**
     * onUpgrade runs only when this number is higher than the version already stored on the
     * device.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String KEY_ID = DownloadConstants.strId;
    private static final String KEY_VIDEO_ID = DownloadConstants.strVideo_id;
    private static final String KEY_PATH = DownloadConstants.strPath;
    private static final String KEY_TITLE = DownloadConstants.strTitle;
    private static final String KEY_DATE = DownloadConstants.strDate;
    private static final String KEY_PATH_VIDEO = DownloadConstants.strPath_video;

    private static final String DATABASE_NAME = DownloadConstants.strYt3_database;
    private static final String DATABASE_TABLE_DOWNLOADS = DownloadConstants.strDownloads;

    /**
     * One instance for the whole process; the instance methods read the database through this
     * field.
     */
    private static DownloadDatabase mInstance = null;
    private final Context mContext;

    private DownloadDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    public static synchronized DownloadDatabase getInstance(Context context) {
        if (mInstance == null)
            mInstance = new DownloadDatabase(context.getApplicationContext());
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The template is filled with the table name, then six column names in this order;
        // reordering the arguments changes which name goes to which slot.
        sqLiteDatabase.execSQL(String.format(DownloadConstants.dbQueryCreateTable, DATABASE_TABLE_DOWNLOADS, KEY_ID, KEY_VIDEO_ID, KEY_TITLE, KEY_PATH, KEY_DATE, KEY_PATH_VIDEO));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Runs the SQL from the string resource after it passes through StringDecryptor, then
        // calls onCreate to build the table again from the current template.
        sqLiteDatabase.execSQL(StringDecryptor.getInstance().decryptedstr(mContext.getString(R.string.upgrade_sql)));
        onCreate(sqLiteDatabase);
    }

    /**
     * Rows come back sorted by title, and each row yields up to two items. For example, the row
     * (A, T, p, v) gives [(A, T, p, null), (A, T, null, v)], and a row with both paths null gives
     * nothing.
     */
    ArrayList<DownloadItem> getAllDownloadsAsTrack() {
        ArrayList<DownloadItem> data = new ArrayList<>();
        SQLiteDatabase db = mInstance.getReadableDatabase();
        {
            Cursor c = db.query(DATABASE_TABLE_DOWNLOADS, new String[]{KEY_VIDEO_ID, KEY_TITLE, KEY_PATH, KEY_PATH_VIDEO}, null, null, null, null, KEY_TITLE);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // The cursor indices follow the projection above: 0 is the video id, 1 the
                        // title, 2 the audio path and 3 the video path.
                        if (c.getString(2) != null) {
                            data.add(new DownloadItem(c.getString(0), c.getString(1), c.getString(2), null));
                        }
                        if (c.getString(3) != null) {
                            data.add(new DownloadItem(c.getString(0), c.getString(1), null, c.getString(3)));
                        }
                    } while (c.moveToNext());
                }
            }
            if (c != null)
                c.close();
        }

        return data;
    }

    // add a new entry or update the audio path of an existing one
    void addDownload(String video_id, String path, String title) {
        // The lookup by video id picks between update and insert. An update changes only the audio
        // path, so the title and date keep their first values. An insert stores the date in epoch
        // milliseconds and leaves the video path null.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.query(DATABASE_TABLE_DOWNLOADS, new String[]{KEY_ID}, KEY_VIDEO_ID + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark, new String[]{video_id}, null, null, null);
        if (c.getCount() > 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_PATH, path);
            c.close();
            mInstance.getWritableDatabase().update(DATABASE_TABLE_DOWNLOADS, initialValues, KEY_VIDEO_ID + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark, new String[]{video_id});
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_VIDEO_ID, video_id);
            initialValues.put(KEY_PATH, path);
            initialValues.put(KEY_TITLE, title);
            initialValues.put(KEY_DATE, System.currentTimeMillis());
            c.close();
            mInstance.getWritableDatabase().insert(DATABASE_TABLE_DOWNLOADS, null, initialValues);
        }
    }

    /**
     * Same as addDownload but for the video path column. A new row gets the id, video path, title
     * and current time, and its audio path stays null.
     */
    void addDownloadVideo(String video_id, String path, String title) {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.query(DATABASE_TABLE_DOWNLOADS, new String[]{KEY_ID}, KEY_VIDEO_ID + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark, new String[]{video_id}, null, null, null);
        if (c.getCount() > 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_PATH_VIDEO, path);
            c.close();
            mInstance.getWritableDatabase().update(DATABASE_TABLE_DOWNLOADS, initialValues, KEY_VIDEO_ID + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark, new String[]{video_id});
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_VIDEO_ID, video_id);
            initialValues.put(KEY_PATH_VIDEO, path);
            initialValues.put(KEY_TITLE, title);
            initialValues.put(KEY_DATE, System.currentTimeMillis());
            c.close();
            mInstance.getWritableDatabase().insert(DATABASE_TABLE_DOWNLOADS, null, initialValues);
        }
    }

    /**
     * Returns {has audio path, has video path} from the first matching row only. A row whose paths
     * were both cleared gives {false, false}, the same as an id that was never added.
     */
    boolean[] isDownloaded(String video_id) {
        boolean[] result = { false, false };
        SQLiteDatabase db = mInstance.getReadableDatabase();
        // The comparison and placeholder are appended after formatting, so video_id is passed as a
        // bound argument.
        Cursor cursor = db.rawQuery(String.format(DownloadConstants.dbQuerySelectSong, KEY_PATH, KEY_PATH_VIDEO, DATABASE_TABLE_DOWNLOADS, KEY_VIDEO_ID) + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark, new String[]{video_id});
        boolean exists = (cursor.getCount() > 0); //DB may has video_id but has no path(mp3) => exists is true and path is null
        if (exists) {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
                result[0] = true;
            if (cursor.getString(1) != null)
                result[1] = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Returns {audio path, video path}. Both are null when no row matches, and if several rows
     * share the id, the last row's values win. A read error is printed, and whatever was already
     * filled in is returned.
     */
    String[] getPath(String video_id) {
        String[] path = new String[2];

        SQLiteDatabase db = mInstance.getReadableDatabase();
        {
            Cursor c = db.query(DATABASE_TABLE_DOWNLOADS, new String[]{KEY_PATH, KEY_PATH_VIDEO}, KEY_VIDEO_ID + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark, new String[]{video_id}, null, null, null);
            if (c != null)
                try {
                    if (c.moveToFirst())
                        do {
                            path[0] = c.getString(0);
                            path[1] = c.getString(1);
                        } while (c.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    c.close();
                }
        }

        return path;
    }

    /**
     * Clears only the audio path, so a later addDownload for this id takes the update branch.
     * Returns true when at least one row matched, and false for an unknown id or when the update
     * throws.
     */
    boolean delete(String video_id) {
        boolean success = false;
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_PATH, (String) null);
            success = mInstance.getWritableDatabase().update(DATABASE_TABLE_DOWNLOADS, initialValues, KEY_VIDEO_ID + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark, new String[]{video_id}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Like delete, but it clears the video path column.
     */
    boolean deleteVideo(String video_id) {
        boolean success = false;
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_PATH_VIDEO, (String) null);
            success = mInstance.getWritableDatabase().update(DATABASE_TABLE_DOWNLOADS, initialValues, KEY_VIDEO_ID + DownloadConstants.strEquationMark + DownloadConstants.strQuestionMark, new String[]{video_id}) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

}
