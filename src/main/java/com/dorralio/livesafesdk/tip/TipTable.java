package com.dorralio.livesafesdk.tip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorralio.livesafesdk.base.TipTypeTable;
import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.common.UploadTable;
import com.dorralio.livesafesdk.location.LatLng;
import com.dorralio.livesafesdk.utils.Validate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Interfaces with the {@link DatabaseHelper} to manage storage/retrieval of Tips based on their
 * {@link UploadStatus}.
 *
 * To init this table, call {@link #init(Context)}.
 */
public final class TipTable extends UploadTable<Tip> {

    /**
     * The table keeps the first Context it is given for its whole life, so callers should pass one
     * that lives as long as the process.
     */
    private static final String TAG = "TipTable";

    private Context context;
    private static TipTable INSTANCE;

    private TipTable(Context context) {
        this.context = context;
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Only the first call builds the table; later calls return the same instance and ignore their
     * Context argument.
     */
    public static TipTable init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TipTable(context);
        }
        return INSTANCE;
    }

    /**
     * Throws through Validate when init has not been called yet, so init must run before any
     * package code asks for the table.
     */
    static TipTable getInstance() {
        Validate.notNull(INSTANCE, "TipTable INSTANCE");
        return INSTANCE;
    }

    /**
     * Single transaction bulk replace operation.
     *
     * @param tipList Entries to replace/insert.
     * @return True if successful, false if a DB error occurs.
     */
    final boolean bulkReplace(List<Tip> tipList) {
        // Each tip is updated by its server tipId first and inserted only when no row matched, so
        // rows are keyed on tipId rather than _id.
        try {
            database.beginTransaction();
            for (Tip tip : tipList) {
                ContentValues values = tipToContentValues(tip);
                int result = database.update("tipTable",
                        values,
                        String.format("%s = ?", "tipId"),
                        new String[]{String.valueOf(tip.id)});
                // A tip with id 0 or less never gets a tipId value, so its update matches nothing
                // and a new row is inserted on every call.
                if (result == 0) {
                    database.insert("tipTable", null, values);
                }
            }
            // endTransaction runs in the finally block, so a failed step rolls the transaction back
            // and the method returns false.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Retrieves all {@link Tip} entries in descending time order.
     *
     * @return A list of the retrieved tips.
     */
    final List<Tip> getAll() {
        List<Tip> tips = new ArrayList<>();

        Cursor cursor = database.query("tipTable",
                null,
                null,
                null,
                null,
                null,
                String.format("%s DESC", "dateCreated"));
        // An empty cursor leaves isAfterLast true after moveToFirst, so the loop does not run and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // only tips that have a server-supplied ID are returned
            if (getInt(cursor, "tipId") > 0) {
                tips.add(cursorToTip(cursor));
            }
            cursor.moveToNext();
        }
        cursor.close();

        return tips;
    }

    /**
     * Converts a Cursor object to a {@link Tip} object.
     *
     * @param cursor The Cursor object.
     * @return A new Tip object.
     */
    private Tip cursorToTip(Cursor cursor) {
        LatLng latLng = new LatLng(getDouble(cursor, "latitude"), getDouble(cursor, "longitude"));
        // A stored point of exactly 0,0 is read as no location, since rows without a location also
        // read back as 0.0 for both columns.
        if (latLng.latitude == 0 && latLng.longitude == 0) {
            latLng = null;
        }

        // Looks up the TipType object in the TipTypeTable by its value.
        TipType type = TipTypeTable.init(context).get(getInt(cursor, "type"));

        // Create the media list
        List<Media> mediaList = null;
        String mediaJson = getString(cursor, "mediaFiles");
        // mediaFiles is written only when a tip has media, so a null column means the tip has no
        // media list at all.
        if (mediaJson != null) {
            Type listType = new TypeToken<List<Media>>(){}.getType();
            mediaList = new Gson().fromJson(mediaJson, listType);
        }

        return buildTip(getInt(cursor, "_id"),
                getString(cursor, "description"),
                type,
                getBoolean(cursor, "isAnonymous"),
                latLng,
                getInt(cursor, "tipId"),
                mediaList,
                getInt(cursor, "orgId"),
                getLong(cursor, "dateCreated"));
    }

    /**
     * Converts a {@link Tip} object to a {@link ContentValues} instance
     */
    private static ContentValues tipToContentValues(Tip tip) {
        ContentValues values = new ContentValues();
        values.put("description", tip.description);
        // Only columns present in the returned values are touched by update, so uploadStatus and
        // mediaFiles survive a bulkReplace; dateCreated is written once the tip has one.
        values.put("isAnonymous", tip.isAnonymous);
        values.put("orgId", tip.orgId);

        if (tip.type != null) {
            values.put("type", tip.type.value);
            values.put("typeName", tip.type.name);
            values.put("typeIcon", tip.type.icon);
            values.put("typeMapIcon", tip.type.mapIcon);
        }

        // tipId is left out while the server has not assigned an id, which keeps the column null
        // for getAll to skip.
        if (tip.id > 0) {
            values.put("tipId", tip.id);
        }

        if (tip.getDateCreated().getTime() > 0) {
            values.put("dateCreated", tip.getDateCreated().getTime() / 1000);
        }

        if (tip.latLng != null) {
            values.put("latitude", tip.latLng.latitude);
            values.put("longitude", tip.latLng.longitude);
        }

        return values;
    }

    /**
     * Inserts a tip into the DB.
     *
     * @param tip The tip to be inserted
     * @return The table ID of the inserted row, or -1 if an error has occurred
     */
    final long insert(Tip tip) {
        Validate.notNull(tip, "tip");
        ContentValues values = tipToContentValues(tip);

        // we don't have a tip ID until this tip is posted to the server
        values.put("uploadStatus", UploadStatus.QUEUED.value);

        if (tip.media != null && !tip.media.isEmpty()) {
            Gson gson = new Gson();
            String s = gson.toJson(tip.media);
            values.put("mediaFiles", s);
        }

        long result = database.insert("tipTable", null, values);

        return result;
    }

    /**
     * Finds a Tip in the database corresponding to the {@param tipTableId}. Note that this is not
     * the same as the {@link Tip#id} field, which is generated by the server after submitting a
     * tip to it.
     *
     * @param tipTableId Row ID corresponding to the desired tip to be retrieved.
     * @return A Tip if the entry was found, null otherwise.
     */
    final Tip get(long tipTableId) {
        String[] selectionArgs = new String[]{Long.toString(tipTableId)};
        Cursor cursor = database.query("tipTable",
                null,
                "_id = ?",
                selectionArgs,
                null,
                null,
                null,
                null);

        // With _id as primary key the count is 0 or 1; 0 means no such row and gives null.
        if (cursor.getCount() != 1) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        Tip tip = cursorToTip(cursor);
        cursor.close();
        return tip;
    }

    /**
     * Updates the {@link UploadStatus} field of the corresponding {@link Tip} entry in the table
     * to {@link UploadStatus#IN_PROGRESS}.
     *
     * @param tipTableId Row ID of the Tip to be updated
     */
    final void onUploadStart(long tipTableId) {
        updateStatus(tipTableId, null, UploadStatus.IN_PROGRESS);
        // The row is read again so listeners see the status just written.
        uploadStartSubject.onNext(get(tipTableId));
    }

    /**
     * Updates the {@link UploadStatus} and server-generated {@link Tip#id} of the corresponding
     * {@link Tip} entry in the table to {@link UploadStatus#SUCCEEDED}.
     *
     * @param tipTableId Row ID of the Tip to be updated
     */
    final void onUploadSuccess(Tip serverTip, long tipTableId) {
        updateStatus(tipTableId, serverTip, UploadStatus.SUCCEEDED);
        uploadSuccessSubject.onNext(get(tipTableId));
    }

    /**
     * Updates the {@link UploadStatus} of the corresponding {@link Tip} entry in the table to
     * {@link UploadStatus#FAILED}.
     *
     * @param tipTableId Row ID of the Tip to be updated
     */
    final void onUploadFail(Tip serverTip, long tipTableId) {
        updateStatus(tipTableId, null, UploadStatus.FAILED);
        // Listeners get the caller's tip, not a fresh read of the row.
        uploadFailSubject.onNext(serverTip);
    }

    /**
     * Updates the status (and server-generated {@link Tip#id} and {@link Tip#dateCreated}, if
     * provided) of an existing entry in the {@link DatabaseHelper}.
     *
     * @param tipTableId Row ID of the Tip to be updated
     * @param tip The Tip object that contains the server-generated ID and dateCreated fields
     *            (nullable)
     * @param status The new {@link UploadStatus} of the Tip
     * @return True if the update was successful, false otherwise.
     */
    private boolean updateStatus(long tipTableId, Tip tip, UploadStatus status) {
        ContentValues values = new ContentValues();
        values.put("uploadStatus", status.value);

        if (tip != null) {
            values.put("tipId", tip.id);
            // Stored in whole seconds, matching setDateCreatedInSeconds on read; 1,500,000,000,123
            // ms becomes 1,500,000,000.
            values.put("dateCreated", (long) (tip.getDateCreated().getTime() / 1000));
        }

        // SQLiteDatabase.update returns the number of rows changed, so a missing row gives 0 and
        // still counts as success here.
        return database.update("tipTable",
                values,
                String.format("%s = ?", "_id"),
                new String[]{Long.toString(tipTableId)}) != -1;
    }

    /**
     * Creates a basic Tip object from the params.
     */
    private static Tip buildTip(long tipTableId,
                                String description,
                                TipType tipType,
                                boolean isAnonymous,
                                LatLng latLng,
                                int serverId,
                                List<Media> media,
                                int orgId,
                                long dateCreated) {
        Tip.Builder builder = new Tip.Builder()
                .setDescription(description)
                .setTipTableId(tipTableId)
                .setType(tipType)
                .setAnonymous(isAnonymous)
                .setId(serverId)
                .setOrgId(orgId)
                .setDateCreatedInSeconds(dateCreated);
        if (media != null) {
            builder.addMedia(media);
        }
        if (latLng != null) {
            builder.setLatLng(latLng);
        }
        // Media and location are added only when present, so the builder keeps its own defaults
        // otherwise.
        return builder.tip;
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        private final static String DATABASE_NAME = "com.dorralio.livesafesdk.tip.db";
        /**
         * Raising this version drops and recreates the table in onUpgrade, which deletes all
         * stored tips, including those not yet uploaded.
         */
        private final static int DATABASE_VERSION = 5;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // The column order here must stay in step with the format arguments below; each %s is
            // filled by position.
            String CREATE_TABLE = String.format("CREATE TABLE %s (%s integer PRIMARY KEY AUTOINCREMENT, %s string, %s " +
                            "integer, %s string, %s string, %s string, %s boolean, %s double, %s double, %s integer, " +
                            "%s string, %s integer, %s integer, %s long" +
                            ");",
                    "tipTable",
                    "_id",
                    "description",
                    "type",
                    "typeName",
                    "typeIcon",
                    "typeMapIcon",
                    "isAnonymous",
                    "latitude",
                    "longitude",
                    "uploadStatus",
                    "mediaFiles",
                    "tipId",
                    "orgId",
                    "dateCreated");
            database.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Upgrades do not migrate data; the old table and its rows are discarded.
            database.execSQL(String.format("DROP TABLE IF EXISTS %s", "tipTable"));
            onCreate(database);
        }
    }
}
