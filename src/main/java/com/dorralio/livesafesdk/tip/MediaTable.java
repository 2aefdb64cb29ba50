/*
 * Keeps each tip's media attachments in a private SQLite table so their upload status lasts across
 * app runs. init creates one process-wide instance from a Context, and getInstance returns it.
 * insert stores a Media and writes the new row id back into it. The upload hooks rewrite the
 * status column for a row id and then publish to the subjects inherited from UploadTable: start
 * and success re-read the row first, while fail publishes the object it was given. Reads rebuild
 * Media objects from the stored integer codes through MediaType.from and UploadStatus.from.
 */
package com.dorralio.livesafesdk.tip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.common.UploadTable;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.ArrayList;

final class MediaTable extends UploadTable<Media> {
  /**
   * Set by the first init call and never replaced, so Contexts passed to later init calls are
   * ignored.
   */
  private static MediaTable INSTANCE;
  private static final String TAG = "MediaTable";

  private static final String TABLE_NAME = "mediaTable";
  /**
   * Autoincrement primary key; this is the row id that insert returns and that get, delete and the
   * update methods match on.
   */
  private static final String _ID_COLUMN_NAME = "_id";
  private static final String MEDIA_FILE_PATH_COLUMN_NAME = "filePath";
  private static final String STATUS_COLUMN_NAME = "status";
  private static final String TYPE_COLUMN_NAME = "type";
  /**
   * Holds the tip id: insert writes media.tipId here, and reads pass it back as the second Media
   * constructor argument.
   */
  private static final String EVENT_ID_COLUMN_NAME = "eventId";
  /**
   * Separate from _id; it is set at insert and can be changed later through updateMediaId.
   */
  private static final String MEDIA_ID_COLUMN_NAME = "mediaId";

  /**
   * getWritableDatabase opens the database file, and DatabaseHelper.onCreate builds the table on
   * the first open.
   */
  private MediaTable(Context context) {
    database = new DatabaseHelper(context).getWritableDatabase();
  }

  static MediaTable init(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new MediaTable(context);
    }
    return INSTANCE;
  }

  /**
   * Validate.notNull checks INSTANCE before it is returned, so init must have run once before any
   * caller uses this.
   */
  static MediaTable getInstance() {
    Validate.notNull(INSTANCE, "TipTable INSTANCE");

    return INSTANCE;
  }

  /**
   * Status and type are stored as their integer value codes, not as names, so the read paths must
   * decode them with the matching from methods.
   */
  final long insert(Media media) {
    Validate.notNull(media, "media");

    ContentValues values = new ContentValues();
    values.put(MEDIA_FILE_PATH_COLUMN_NAME, media.filePath);
    values.put(STATUS_COLUMN_NAME, media.status.value);
    values.put(TYPE_COLUMN_NAME, media.mediaType.value);
    values.put(EVENT_ID_COLUMN_NAME, media.tipId);
    values.put(MEDIA_ID_COLUMN_NAME, media.mediaId);

    long rowId = database.insert(TABLE_NAME, null, values);

    // Written back before the result is checked, so on failure media.rowId is -1, the value
    // SQLiteDatabase.insert returns when the insert fails.
    media.rowId = rowId;

    if (rowId == -1) {
      StringBuilder sb = new StringBuilder();
      sb.append("error inserting media: ").append(media.toString());
    }
    else {
      StringBuilder sb = new StringBuilder();
      sb.append("inserted media: ").append(media.toString());
    }

    return rowId;
  }

  /**
   * Looks a row up by primary key so the upload hooks can publish the stored state after they
   * change it.
   */
  private Media get(long rowId) {
    String[] columns = {
            _ID_COLUMN_NAME,
            MEDIA_FILE_PATH_COLUMN_NAME,
            STATUS_COLUMN_NAME,
            TYPE_COLUMN_NAME,
            EVENT_ID_COLUMN_NAME,
            MEDIA_ID_COLUMN_NAME
    };
    String selection = String.format("%s = ?", _ID_COLUMN_NAME);
    String[] selectionArgs = {Long.toString(rowId)};

    Cursor cursor = database.query(
            TABLE_NAME,
            columns,
            selection,
            selectionArgs,
            null, // don't group the rows
            null, // don't filter by row groups
            null, // The sort order
            null // limit
    );

    // The cursor is closed before throwing, so a missing row id does not leave it open.
    if (cursor.getCount() != 1) {
      cursor.close();
      throw new IllegalStateException("invalid row id: " + rowId);
    }

    // A new cursor sits before the first row, so it must be moved before any column is read.
    cursor.moveToFirst();

    // Constructor order is mediaId, tipId (from eventId), file path, type, status; every read path
    // in this class uses this same order.
    Media media = new Media(getInt(cursor, MEDIA_ID_COLUMN_NAME),
                     getInt(cursor, EVENT_ID_COLUMN_NAME),
                     getString(cursor, MEDIA_FILE_PATH_COLUMN_NAME),
                     Media.MediaType.from(getInt(cursor, TYPE_COLUMN_NAME)),
                     UploadStatus.from(getInt(cursor, STATUS_COLUMN_NAME))
                    );
    cursor.close();
    return media;
  }

  /**
   * Works like get but matches the mediaId column, so it throws if no row, or more than one row,
   * holds that id.
   */
  final Media getByMediaId(int mediaId) {
    String[] columns = {
            _ID_COLUMN_NAME,
            MEDIA_FILE_PATH_COLUMN_NAME,
            STATUS_COLUMN_NAME,
            TYPE_COLUMN_NAME,
            EVENT_ID_COLUMN_NAME,
            MEDIA_ID_COLUMN_NAME
    };
    String selection = MEDIA_ID_COLUMN_NAME + " = ?";
    String[] selectionArgs = {Long.toString(mediaId)};

    Cursor cursor = database.query(
            TABLE_NAME,
            columns,
            selection,
            selectionArgs,
            null, // don't group the rows
            null, // don't filter by row groups
            null, // The sort order
            null // limit
    );

    if (cursor.getCount() != 1) {
      cursor.close();
      throw new IllegalStateException("invalid mediaid: " + mediaId);
    }

    cursor.moveToFirst();

    Media media = new Media(getInt(cursor, MEDIA_ID_COLUMN_NAME),
                     getInt(cursor, EVENT_ID_COLUMN_NAME),
                     getString(cursor, MEDIA_FILE_PATH_COLUMN_NAME),
                     Media.MediaType.from(getInt(cursor, TYPE_COLUMN_NAME)),
                     UploadStatus.from(getInt(cursor, STATUS_COLUMN_NAME))
    );
    cursor.close();
    return media;
  }

  /**
   * Returns every row that matches both the tip id and the status code. For tipId 7 and FAILED the
   * arguments are "7" and FAILED.value as a string.
   */
  final ArrayList<Media> getByTipIdAndStatus(int tipId, UploadStatus status) {
    String[] projection = {
            _ID_COLUMN_NAME,
            MEDIA_FILE_PATH_COLUMN_NAME,
            STATUS_COLUMN_NAME,
            TYPE_COLUMN_NAME,
            EVENT_ID_COLUMN_NAME,
            MEDIA_ID_COLUMN_NAME
    };
    String whereClause = String.format("%s = ? AND %s = ?", EVENT_ID_COLUMN_NAME, STATUS_COLUMN_NAME);
    String[] selectionArgs = {Integer.toString(tipId), Integer.toString(status.value)};

    Cursor cursor = database.query(TABLE_NAME,
                                   projection,
                                   whereClause,
                                   selectionArgs,
                                   null, // don't group the rows
                                   null, // don't filter by row groups
                                   null // The sort order
                                   );

    // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is skipped
    // and an empty list is returned, not null.
    cursor.moveToFirst();
    ArrayList<Media> mediaList = new ArrayList<>();
    while (!cursor.isAfterLast()) {
      mediaList.add(new Media(getInt(cursor, MEDIA_ID_COLUMN_NAME),
                              getInt(cursor, EVENT_ID_COLUMN_NAME),
                              getString(cursor, MEDIA_FILE_PATH_COLUMN_NAME),
                              Media.MediaType.from(getInt(cursor, TYPE_COLUMN_NAME)),
                              UploadStatus.from(getInt(cursor, STATUS_COLUMN_NAME))
                             )
      );
      cursor.moveToNext();
    }
    cursor.close();

    return mediaList;
  }

  /**
   * Returns the number of rows removed, which is 0 when no row has that id.
   */
  final int delete(long rowId) {
    String[] columns = {
            _ID_COLUMN_NAME,
            MEDIA_FILE_PATH_COLUMN_NAME,
            STATUS_COLUMN_NAME,
            TYPE_COLUMN_NAME,
            EVENT_ID_COLUMN_NAME,
            MEDIA_ID_COLUMN_NAME
    };
    String selection = String.format("%s = ?", _ID_COLUMN_NAME);
    String[] selectionArgs = {Long.toString(rowId)};

    return database.delete(
            TABLE_NAME,
            selection,
            selectionArgs
    );
  }

  /**
   * Marks the row IN_PROGRESS, then re-reads it so subscribers receive what is stored; get throws
   * if the row id does not exist.
   */
  final void onUploadStart(long rowId) {
    updateStatus(rowId, null, UploadStatus.IN_PROGRESS);
    uploadStartSubject.onNext(get(rowId));
  }

  /**
   * Because a Media is passed, updateStatus also writes media.rowId into the _id column of the
   * matched row during this update.
   */
  final void onUploadSuccess(Media media, long rowId) {
    updateStatus(rowId, media, UploadStatus.SUCCEEDED);
    Media updated = get(rowId);
    uploadSuccessSubject.onNext(updated);
  }

  /**
   * Publishes the caller's Media object, not a re-read row, so subscribers see that object's
   * fields rather than the FAILED status just stored.
   */
  final void onUploadFail(Media media, long rowId) {
    updateStatus(rowId, null, UploadStatus.FAILED);
    uploadFailSubject.onNext(media);
  }

  public final boolean updateMediaId(long rowId, int mediaId) {
    ContentValues values = new ContentValues();
    values.put(MEDIA_ID_COLUMN_NAME, mediaId);

    String whereClause = String.format("%s = ?", _ID_COLUMN_NAME);
    String[] selectionArgs = {Long.toString(rowId)};

    return database.update(TABLE_NAME, values, whereClause, selectionArgs) != -1;
  }


  /**
   * Builds a single UPDATE for the row matching rowId. With a non-null media it also sets _id to
   * media.rowId; with null it changes only the status.
   */
  private boolean updateStatus(long rowId, Media media , UploadStatus status) {
    ContentValues values = new ContentValues();
    values.put(STATUS_COLUMN_NAME, status.value);
    if (media != null) {
      values.put(_ID_COLUMN_NAME, media.rowId);
    }

    String whereClause = String.format("%s = ?", _ID_COLUMN_NAME);
    String[] selectionArgs = {Long.toString(rowId)};

    return database.update(TABLE_NAME, values, whereClause, selectionArgs) != -1;
  }

  /**
   * Owns a separate database file at schema version 1; raising the version makes the helper call
   * onUpgrade.
   */
  class DatabaseHelper extends SQLiteOpenHelper {
    private static final int CURRENT_DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "com.dorralio.livesafesdk.media.db";

    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
    }

    /**
     * Runs only when the database file is first created; the column list must match the constants
     * the queries use.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
      database.execSQL(String.format("CREATE TABLE %s (" +
                                     "%s integer PRIMARY KEY AUTOINCREMENT, " +
                                     "%s string, %s integer, %s integer, %s integer, %s integer" +
                                     ");",
                                     TABLE_NAME,
                                     _ID_COLUMN_NAME,
                                     MEDIA_FILE_PATH_COLUMN_NAME,
                                     STATUS_COLUMN_NAME,
                                     TYPE_COLUMN_NAME,
                                     EVENT_ID_COLUMN_NAME,
                                     MEDIA_ID_COLUMN_NAME
                                    )
      );
    }

    /**
     * Handles a version change by dropping the table and recreating it, which discards every
     * stored media row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      database.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_NAME));
      database.execSQL(String.format("CREATE TABLE %s (" +
                                     "%s integer PRIMARY KEY AUTOINCREMENT, " +
                                     "%s string, %s integer, %s integer, %s integer, %s integer" +
                                     ");",
                                     TABLE_NAME,
                                     _ID_COLUMN_NAME,
                                     MEDIA_FILE_PATH_COLUMN_NAME,
                                     STATUS_COLUMN_NAME,
                                     TYPE_COLUMN_NAME,
                                     EVENT_ID_COLUMN_NAME,
                                     MEDIA_ID_COLUMN_NAME
                                    )
      );
    }
  }
}
