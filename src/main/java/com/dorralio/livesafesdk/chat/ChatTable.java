/*
 * Stores chats and their upload status in a SQLite table, behind one shared instance. Changes are
 * also published through subjects that come from UploadTable. insert writes a row and emits the
 * stored chat. onUploadStart, onUploadSuccess and onUploadFail update the status column and emit
 * on the matching subject, which Chat.send and ChatAdapter listen to. get rebuilds a Chat, with a
 * Tip looked up by tip type id, from a row, and find finds a row by sender, message and time.
 */
package com.dorralio.livesafesdk.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorralio.livesafesdk.base.TipTypeTable;
import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.common.UploadTable;
import com.dorralio.livesafesdk.tip.Tip;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.Date;

/**
 * Local table of chats and their upload status.
 */

public final class ChatTable extends UploadTable<Chat> {
    private Context context;
    private static ChatTable INSTANCE;
    private static final String TAG = "ChatTable";

    private static final String CHAT_TABLE = "chatTable";
    private static final String CHAT_ID = "_id";
    private static final String TIP_ID = "tipId";
    private static final String USER_ID = "userId";
    private static final String CHAT = "chat";
    private static final String DATE_CREATED = "dateCreated";
    private static final String USERNAME = "username";
    private static final String UPLOAD_STATUS = "uploadStatus";
    private static final String CHAT_TYPE = "chatType";
    private static final String TIP_TYPE_ID = "tipTypeId";


    class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Schema version 2; on a version change onUpgrade runs and drops every stored chat.
            super(context, "com.dorralio.livesafesdk.chat.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The AUTOINCREMENT _id column is the row id that every other method takes as
            // chatTableId.
            final String CREATE_TABLE = String.format("CREATE TABLE %s (%s integer PRIMARY KEY AUTOINCREMENT, %s integer, %s integer, %s string, %s long, %s string, %s integer, %s string, %s integer);", 
                    CHAT_TABLE,
                    CHAT_ID,
                    TIP_ID,
                    USER_ID,
                    CHAT,
                    DATE_CREATED,
                    USERNAME,
                    UPLOAD_STATUS,
                    CHAT_TYPE,
                    TIP_TYPE_ID);
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // All rows are lost on upgrade, and onCreate then rebuilds the empty table.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", CHAT_TABLE));
            onCreate(db);
        }
    }
    
    private ChatTable(Context context) {
        // The writable database opens at construction time and is kept in the database field
        // inherited from UploadTable.
        database = new ChatTable.DatabaseHelper(context).getWritableDatabase();
        this.context = context;
    }

    /**
     * Instantiates the object without making a call to return the object immediately.
     * You can call ChatTable.init(context) at the beginning of your app start to instantiate the object.
     * To Get, you can call getInstance later on when you need it.
     * @return chatTable object
     */
    public static ChatTable init(Context context) {
        // Only the first call's context is used; later calls return the existing instance.
        if (INSTANCE == null) INSTANCE = new ChatTable(context);
        return INSTANCE;
    }

    public static ChatTable getInstance() {
        // Fails until init has run at least once.
        Validate.notNull(INSTANCE, "ChatTable INSTANCE");
        return INSTANCE;
    }

    /**
     * Inserts a new row.
     *
     * @return row id
     */
    public final long insert(Chat chat, UploadStatus uploadStatus) {
        Validate.notNull(chat, "chat");
        Validate.notNull(uploadStatus, "status");
        ContentValues initialValues = new ContentValues();
        // Tip columns are written only when the chat has a tip; otherwise they are left empty.
        if (chat.getTip() != null) {
            initialValues.put(TIP_ID, chat.getTip().id);
            initialValues.put(TIP_TYPE_ID, chat.getTip().type.value);
        }
        
        initialValues.put(USER_ID, chat.getSenderId());
        
        if (chat.getSenderName() != null)
            initialValues.put(USERNAME, chat.getSenderName());
        
        initialValues.put(CHAT, chat.getMessage());
        // The date is stored in milliseconds, while Chat keeps seconds, so the stored value is
        // always a multiple of 1000.
        initialValues.put(DATE_CREATED, chat.getDateCreated().getTime());
        initialValues.put(UPLOAD_STATUS, uploadStatus.value);
        initialValues.put(CHAT_TYPE, chat.getChatType().value);

        // SQLiteDatabase.insert returns -1 on failure, and in that case nothing is emitted.
        long chatId = this.database.insert(CHAT_TABLE, null, initialValues);
        if (chatId == -1) {
            new StringBuilder("error inserting chat: ").append(chat.toString());
        } else {
            new StringBuilder("inserted chat: ").append(chat.toString());
            // The row is read back before it is emitted, so subscribers get a chat with
            // chatTableId and the stored status set.
            onInsertSubject.onNext(get(chatId));
        }
        return chatId;
    }

    /**
     * @return the Chat stored in the given row.
     */
    public final Chat get(long chatTableId) {
        String[] param = {Long.toString(chatTableId)};
        Cursor cursor = this.database.query(CHAT_TABLE, null, CHAT_ID + " = ?", param, null, null, null, null);
        // Throws when no row has this id, for example -1 after a failed insert.
        if (cursor.getCount() != 1) {
            cursor.close();
            throw new IllegalStateException("invalid row id: " + chatTableId);
        }
        cursor.moveToFirst();
        Chat chat = buildChat(getInt(cursor, CHAT_ID),
                getString(cursor, CHAT),
                getInt(cursor, TIP_ID),
                getInt(cursor, TIP_TYPE_ID),
                getInt(cursor, USER_ID),
                getString(cursor, USERNAME),
                getLong(cursor, DATE_CREATED),
                UploadStatus.from(getInt(cursor, UPLOAD_STATUS)), 
                Chat.ChatType.from(getString(cursor, CHAT_TYPE)));
        // The builder does not set chatTableId, so it is set here so that Chat.send can match
        // events by row.
        chat.chatTableId = chatTableId;
        cursor.close();
        return chat;
    }

    /**
     * @return the row id of a stored chat with the same sender, message and date, or -1.
     */
    public final long find(Chat chat) {
        // The date matches exactly in milliseconds. Because both sides come from whole seconds, a
        // chat rebuilt from the same data matches its row.
        String[] params = {String.valueOf(chat.getSenderId()), chat.getMessage(), String.valueOf(chat.getDateCreated().getTime())};
        Cursor cursor = this.database.query(CHAT_TABLE, new String[]{CHAT_ID},
                USER_ID + " = ? AND " + CHAT + " = ? AND " + DATE_CREATED + " = ?", params, null, null, null);
        // If several rows match, only the first row id is returned.
        long chatTableId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return chatTableId;
    }

    /**
     * Marks the row as in progress.
     */
    public final void onUploadStart(final Chat chat, final long chatTableId) {
        // Builder(chat) edits the passed chat, so that same object is marked IN_PROGRESS and
        // emitted after the row is updated.
        Chat uploadingChat = new Chat.Builder(chat).setStatus(UploadStatus.IN_PROGRESS).chat;
        updateStatus(chatTableId, UploadStatus.IN_PROGRESS);
        this.uploadStartSubject.onNext(uploadingChat);
    }

    /**
     * Marks the row as succeeded and stores the chat's dateCreated.
     */
    public final void onUploadSuccess(Chat chat, long chatTableId) {
        long dateCreated = chat.getDateCreated().getTime();
        UploadStatus uploadStatus = UploadStatus.SUCCEEDED;
        ContentValues initialValues = new ContentValues();
        initialValues.put(UPLOAD_STATUS, uploadStatus.value);
        // The stored date is replaced with the passed chat's date, in milliseconds.
        initialValues.put(DATE_CREATED, dateCreated);
        String whereClause = String.format("%s = ?", CHAT_ID);
        String[] whereArgs = {Long.toString(chatTableId)};
        this.database.update(CHAT_TABLE, initialValues, whereClause, whereArgs);
        // The row read back is emitted, not the passed chat, so subscribers see the stored values
        // and chatTableId.
        this.uploadSuccessSubject.onNext(get(chatTableId));
    }

    /**
     * Marks the row as failed.
     */
    public final void onUploadFail(long chatTableId) {
        updateStatus(chatTableId, UploadStatus.FAILED);
        // Emits the stored row after it is marked FAILED; get throws if the row does not exist.
        this.uploadFailSubject.onNext(get(chatTableId));
    }

    private boolean updateStatus(long chatTableId, UploadStatus uploadStatus) {
        ContentValues newValues = new ContentValues();
        newValues.put(UPLOAD_STATUS, uploadStatus.value);
        String whereClause = String.format("%s = ?", CHAT_ID);
        String[] whereParam = {Long.toString(chatTableId)};
        long updateStatus = this.database.update(CHAT_TABLE, newValues, whereClause, whereParam);
        return updateStatus != -1;
    }
    
    private Chat buildChat(int chatId, String chatString, int tipId, int tipTypeId, int senderId, String username, long dateCreated, UploadStatus uploadStatus, Chat.ChatType chatType) {
        // The tip is rebuilt from the stored ids, and its type is looked up in TipTypeTable.
        Tip tip = new Tip.Builder().setId(tipId).setType(TipTypeTable.init(context).get(tipTypeId)).tip;
        Chat chat = new Chat.Builder(tip)
                .setMessage(chatString)
                .setDateCreated(new Date(dateCreated))
                .setId(chatId)
                .setChatType(chatType)
                .setStatus(uploadStatus)
                .setSender(senderId, username)
                .chat;

        return chat;
    }
}
