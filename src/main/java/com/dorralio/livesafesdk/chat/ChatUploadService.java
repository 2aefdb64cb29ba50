package com.dorralio.livesafesdk.chat;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.rest.helpers.RetryWithDelay;
import com.dorralio.livesafesdk.utils.Validate;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Asynchronous chat object uploader.
 * Adds a chat object to the server in the background.
 */
public final class ChatUploadService extends IntentService {
    /**
     * Creates an Intent for this Service.
     *
     * @param context      application context
     * @param chatTableId  row id of the chat to upload
     * @param chatTipId      enveloping tipId of the chat to upload
     * @return an Intent to start the upload Service with
     */
    static Intent createIntent(final Context context, long chatTableId, long chatTipId) {
        // The extra keys must match those read by getTableId and getTipId; a missing extra reads
        // as -1 and is rejected in onHandleIntent.
        Intent intent = new Intent(context, ChatUploadService.class);
        intent.putExtra("chatTableIdExtra", chatTableId);
        intent.putExtra("tipIdExtra", chatTipId);
        return intent;
    }

    public ChatUploadService() {
        super(ChatUploadService.class.getSimpleName());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        //validate the intent extras
        if (getTableId(intent) == -1 || getTipId(intent) == -1) {
            // Both extras are required; -1 is the default for a missing extra, so an Intent not
            // built by createIntent fails here.
            throw new IllegalArgumentException("invalid intent! Did you forget to call createIntent()?");
        }

        ChatWebService chatWebService;
        ChatTable chatTable;
        Chat chat;
        boolean isWalk;

        //create table and get chat
        chatTable = ChatTable.init(this);

        long tableId = getTableId(intent);
        chat = chatTable.get(tableId);
        // Safewalk tips are not uploaded by this service; the chat is handed off by broadcast and
        // the method returns.
        isWalk = chat.getTip().type.value == getResources().getInteger(R.integer.tip_type_safewalk);

        //safewalk broadcast branch
        if (isWalk) {
            //create broadcast intent
            Intent chatIntent = new Intent();
            //add all relevant information for sending a chat
            chatIntent.putExtra("chatTableIdExtra", getTableId(intent));
            // The broadcast carries the same two extras under the same keys, so the receiver can
            // read them the same way.
            chatIntent.putExtra("tipIdExtra", getTipId(intent));
            //add action
            chatIntent.setAction("com.dorralio.livesafesdk.safewalk.chat");
            //add component
            chatIntent.setComponent(new ComponentName("com.zensarix.controller.pushmanager", "com.zensarix.controller.pushmanager.SafeWalkSendChatReceiver"));
            //send broadcast
            sendBroadcast(chatIntent);
            // The chat is not marked as started, succeeded or failed here for safewalk tips.
            return;
        }
        //otherwise upload the chat directly to the server
        else {
            chatWebService = new ChatWebService(this);
            //notify chat sending started
            chatTable.onUploadStart(chat, tableId);
            //get tip's id
            int tipId = chat.getTip().id;
            // The server call needs a positive tip id; a chat whose tip was never saved stops here
            // before the upload starts.
            Validate.bool(tipId > 0, "invalid tipId: ".concat(String.valueOf(tipId)));
            // This check comes after chat has already been used above, so it cannot guard those
            // earlier calls.
            Validate.notNull(chat, "chat");

            //upload chat to server
            chatWebService.webService.addChat(ZensaRixSDK.getInstance().user.id, tipId, chat)
                    //retry if failure
                    .retryWhen(new RetryWithDelay((byte) 0))

                    //perform callbacks on main thread
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())

                    .subscribe(new Action1<Chat>() {
                        @Override
                        public void call(Chat chat) {
                            //mark upload as complete in the local chat database
                            chatTable.onUploadSuccess(chat, tableId);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On final failure the row is marked failed so the list can show the
                            // error state.
                            throwable.printStackTrace();
                            //mark upload as failed in the local chat database
                            chatTable.onUploadFail(tableId);
                        }
                    });
        }


    }

    /**
     * Gets table id from Intent extra.
     * @param intent intentParam
     * @return row id
     */
    private static long getTableId(Intent intent) {
        return intent.getLongExtra("chatTableIdExtra", -1);
    }

    /**
     * Gets tipId from Intent extra.
     * @param intent intent
     * @return tipId
     */
    private static long getTipId(Intent intent) {
        return intent.getLongExtra("tipIdExtra", -1);
    }
}
