/*
 * Models a chat message whose fields map to the server's JSON names through Gson, along with its
 * local upload state. send stores the chat once in ChatTable and subscribes to the table's upload
 * success and fail streams. It then starts ChatUploadService with the row id and tip id. When the
 * first matching event for this row arrives, the matching callback runs and both subscriptions
 * end. Builder sets fields directly, including the transient ones Gson skips, and
 * createChatFromNotification turns a push payload into a chat with its tip.
 */
package com.dorralio.livesafesdk.chat;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.base.TipTypeTable;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.tip.Tip;
import com.dorralio.livesafesdk.tip.TipType;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

public class Chat {
    @SerializedName("messageId")
    int id;

    @SerializedName("text")
    protected String message;

    @SerializedName("userId")
    protected int senderId;

    @SerializedName("senderUserName")
    protected String senderName;

    /**
     * Stored in whole seconds, so 5,500 ms of epoch time is kept as 5 and read back as 5,000 ms.
     */
    @SerializedName("dateCreated")
    protected long dateCreatedInSeconds = new Date().getTime() / 1000;

    @SerializedName("chatType")
    protected ChatType chatType = ChatType.USER;

    /**
     * These fields are transient, so Gson neither reads nor writes them; they exist only on the
     * device.
     */
    protected transient Tip tip;

    protected transient Subscription onChatUploadSuccessSubscription, onChatUploadFailSubscription;

    protected transient UploadStatus uploadStatus = UploadStatus.SUCCEEDED;
    /**
     * -1 means the chat has no ChatTable row yet; send checks for it before inserting.
     */
    protected transient long chatTableId = -1l;

    /**
     * Queues this chat in the chat table if needed and starts the upload service.
     *
     * @param tipId Id of the tip the chat belongs to, passed on to the upload service.
     */
    public final void send(final int tipId, final Result<Chat> onChatUploadSuccess, final Result<Chat> onChatUploadFail) {
        // A chat that already has a row, for example one being sent again, reuses that row instead
        // of adding a second one.
        final boolean isInserted = this.chatTableId != -1;
        if (!isInserted) {
            /**
             * Insert into Chat Table.
             */
            ChatTable chatTable = ChatTable.init(ZensaRixSDK.getInstance().getContext());
            // Receives the new row id, or -1 if the insert failed, in which case the next send
            // tries to insert again.
            this.chatTableId = chatTable.insert(this, UploadStatus.QUEUED);
        }

        /**
         * Validate that the parameters are initialized and not null.
         */
        Validate.notNull(onChatUploadSuccess, "onChatUploadSuccess");
        Validate.notNull(onChatUploadFail, "onChatUploadFail");

        // The stream carries events for every chat, so each event is filtered by row id. Both
        // subscriptions are made before the service starts.
        this.onChatUploadSuccessSubscription = ChatTable.getInstance().getUploadSuccessObservable().subscribe(new Action1() {
                @Override
                public void call(Object o) {
                    Chat completeChat = ((Chat) o);
                    // Only the row this send created or reused matches. Events for other chats
                    // pass through without effect.
                    if (completeChat.chatTableId == Chat.this.chatTableId) {
                        // notify, then unsubscribe from both upload observables
                        onChatUploadSuccess.call(completeChat);
    
                        // Both subscriptions end here, so each send reports once. The null checks
                        // cover the case where a subscription has not been assigned yet.
                        if (Chat.this.onChatUploadFailSubscription != null && !Chat.this.onChatUploadFailSubscription.isUnsubscribed())
                        Chat.this.onChatUploadFailSubscription.unsubscribe();
                        if (Chat.this.onChatUploadSuccessSubscription != null && !Chat.this.onChatUploadSuccessSubscription.isUnsubscribed()) Chat.this.onChatUploadSuccessSubscription.unsubscribe();
                    }
                }
            }, new Action1() {
            // A stream error is only printed; neither callback is called.
            @Override
            public void call(Object o) {
                ((Throwable) o).printStackTrace();
            }
        });
        
        // Mirrors the success subscription, for failures of the same row.
        onChatUploadFailSubscription = ChatTable.getInstance().getUploadFailObservable().subscribe(new Action1() {
                @Override
                public void call(Object o) {
                    Chat failedChat = ((Chat) o);
                    if (failedChat.chatTableId == Chat.this.chatTableId) {      
                        // notify, then unsubscribe from both upload observables
                        onChatUploadFail.call(failedChat);
    
                        if (Chat.this.onChatUploadFailSubscription != null && !Chat.this.onChatUploadFailSubscription.isUnsubscribed())
                        Chat.this.onChatUploadFailSubscription.unsubscribe();
                        if (Chat.this.onChatUploadSuccessSubscription != null && !Chat.this.onChatUploadSuccessSubscription.isUnsubscribed()) Chat.this.onChatUploadSuccessSubscription.unsubscribe();
                    }
                }
            }, new Action1() {
            @Override
            public void call(Object o) {
                ((Throwable) o).printStackTrace();
            }
        });
        
        /**
         * Start upload service
         */
        Intent chatUploadServiceIntent = ChatUploadService.createIntent(ZensaRixSDK.getInstance().getContext(), this.chatTableId, tipId);
        // Starts the service with the SDK's stored context, so the caller's own context is not
        // used here.
        ZensaRixSDK.getInstance().getContext().startService(chatUploadServiceIntent);
    }

    public static String scrubMessage(String message) {
        Validate.notNull(message, "message");
        // Removes carriage returns, line feeds and tabs, so "a\nb\tc" becomes "abc"; a null
        // message fails the check above.
        return message.replaceAll("(\\r|\\n|\\t)", "");
    }
    
    /********************************************************
     *                         Util                         *
     ********************************************************/

    static Chat createChatForTip(Tip tip) {
        Validate.notNull(tip, "tip");
        // The tip chat's id is never set, so it stays 0 and sorts ahead of any positive id in
        // ChatMap. Its date is the epoch, stored as 0 seconds.
        Builder chatBuilder = new Builder(tip).setChatType(ChatType.TIP).setStatus(UploadStatus.SUCCEEDED).setDateCreated(new Date(0));
        return chatBuilder.chat;
    }

    /********************************************************
     *                        Getters                       *
     ********************************************************/
    /**
     * @return the content of the message.
     */
    public final String getMessage() {
        return this.message;
    } 

    /**
     * @return the time the message was composed.
     */
    public final Date getDateCreated() {
        // Converts seconds back to milliseconds, so a value of 5 gives 5,000 ms with no sub-second
        // part.
        return new Date(dateCreatedInSeconds * 1000l);
    }

    /**
     * @return the id of the person who composed the message.
     */
    public final int getSenderId() {
        return this.senderId;
    }

    /**
     * @return the name of the person who composed the message
     */
    public final String getSenderName() {
        return this.senderName;
    }

    public final void setUploadStatus(UploadStatus uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public final ChatType getChatType() {
        return this.chatType;
    }

    public enum ChatType {
        @SerializedName("System")
        SYSTEM("System"),

        @SerializedName("User")
        USER("User"),

        @SerializedName("Admin")
        ADMIN("Admin"),

        @SerializedName("Tip")
        TIP("Tip");

        final String value;

        ChatType(String value) {
            this.value = value;
        }
        
        /**
         * Any string other than the three names, such as "Tip" or "", maps to TIP; a null value
         * throws NullPointerException in the string switch.
         */
        public static ChatType from(String value) {
            switch (value) {
                case "System": return SYSTEM;
                case "User": return USER;
                case "Admin": return ADMIN;
                default: return TIP;
            }
        }
        
    }

    final UploadStatus getUploadStatus() {
        return this.uploadStatus;
    }
    
    final String getReadableDate() {
        // This check uses Android's DateUtils, which is why the SDK's own DateUtils is written out
        // in full. A chat from today shows only its time, and older chats also show the date.
        if(DateUtils.isToday(getDateCreated().getTime())){
            return com.dorralio.livesafesdk.utils.DateUtils.dateToString(getDateCreated(), "hh:mm aa");
        }

        return com.dorralio.livesafesdk.utils.DateUtils.dateToString(getDateCreated(), "MM/dd/yyyy hh:mm aa");
    }

    public final Tip getTip() {
        return tip;
    }


    /**
     * Builder changes the chat it wraps, so Builder(Chat) edits the given instance. Package code
     * reads the result from the chat field.
     */
    public static class Builder {
        Chat chat;

        public Builder() {
            this.chat = new Chat();
        }

        public Builder(Chat chat) {
            this.chat = chat;
        }

        public Builder(Tip tip) {
            Validate.notNull(tip, "tip");
            this.chat = new Chat();
            this.chat.tip = tip;
        }

        final Builder setStatus(UploadStatus uploadStatus) {
            this.chat.uploadStatus = uploadStatus;
            return this;
        }

        /**
         * Sets the sender; a null username is stored as an empty string.
         */
        public final Builder setSender(int userId, String username) {
            if (username != null) {
                chat.senderName = username;
            } else {
                chat.senderName = "";
            }
            chat.senderId = userId;
            return this;
        }

        public final Builder setId(int id) {
            chat.id = id;
            return this;
        }

        public final Builder setMessage(String message) {
            Validate.notNull(message, "message");
            this.chat.message = message;
            return this;
        }

        public final Builder setChatType(ChatType chatType) {
            this.chat.chatType = chatType;
            return this;
        }

        public final Builder setDateCreated(Date dateCreated) {
            Validate.notNull(dateCreated, "dateCreated");
            this.chat.dateCreatedInSeconds = dateCreated.getTime() / 1000l;
            return this;
        }
    }

    public static Chat createChatFromNotification(Context context, String notification){
        try {
            JSONObject jsonObject = new JSONObject(notification);
            int eventId = jsonObject.getInt("eventid");
            // If etid is missing, tip type 1002 is looked up.
            int tipTypeId = jsonObject.optInt("etid", 1002);
            TipType tipType = TipTypeTable.init(context).get(tipTypeId);
            Tip tip = new Tip.Builder()
                    .setId(eventId)
                    .setType(tipType)
                    .tip;

            Builder chatBuilder = new Builder(tip);
            // A missing chatType counts as User; only then does a source of "zensarix" turn it
            // into Admin.
            chatBuilder.setChatType(ChatType.from(jsonObject.optString("chatType", ChatType.USER.value)));
            // Admin is chosen only when chatType is absent and source is exactly "zensarix"; an
            // explicit chatType is never overridden.
            if (!jsonObject.has("chatType") && jsonObject.has("source") && jsonObject.optString("source").equals("zensarix")) {
                chatBuilder.setChatType(ChatType.ADMIN);
            }
            // A missing userid gives 0, and a missing username gives "".
            chatBuilder.setSender(jsonObject.optInt("userid"), jsonObject.optString("senderusername", ""));
            // getString, getLong and getInt throw JSONException when a key is missing. That
            // exception is caught below, so the method returns null.
            chatBuilder.setMessage(jsonObject.getString("message"));
            // edatecreated is in seconds and is multiplied to milliseconds here, because
            // setDateCreated divides by 1000 again.
            chatBuilder.setDateCreated(new Date(jsonObject.getLong("edatecreated") * 1000l));
            chatBuilder.setId(jsonObject.getInt("eventchatid"));            
            return chatBuilder.chat;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
