package com.dorralio.livesafesdk.chat;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.base.User;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.push.PushObservable;
import com.dorralio.livesafesdk.rest.helpers.RetryRequestHandler;
import com.dorralio.livesafesdk.tip.Tip;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import rx.Subscription;
import rx.functions.Action1;

/**
 * ZensaRix's implementation of the chat View.
 * This View asynchronously uploads new messages to a Tip.
 *
 * <br>
 * <h2>How to Use</h2>
 *
 * add this view to your layout xml
 * <pre>
 * <code>
    &lt;com.dorralio.livesafesdk.chat.ChatView
         android:id="@+id/chat_view"
         android:layout_width="match_parent"
         android:layout_height="match_parent"/&gt;
         </code>
 * </pre>
 *
 * add the view to your activity
 * <pre>
 * <code>
         final ChatView view = (ChatView) findViewById(R.id.chat_view);
         view.addTip(tip);

         //if needed, get messages now. Otherwise, this is done automatically.
         view.refreshChats();
 * </code>
 * </pre>
 *
 * Chats received by push notification for this view's Tip are stored in the ChatTable.
 *
 * @see #refreshChats()
 */
public class ChatView extends RelativeLayout
        implements PushObservable.ChatPushObserver {
    //list
    ChatAdapter chatAdapter = null;

    RecyclerView chatListView;

    //subviews
    ImageView bSendChat; //button to send user input chat
    private View chatInputView;
    protected EditText etInputChat;

    ProgressBar progressBar; //progressbar for loading chat view

    //contains web service
    protected RetryRequestHandler retryRequestHandler;

    //contains tip data
    protected Tip tip;

    // The table subscriptions made in the constructor, ended when the view leaves its window.
    private Subscription uploadStartSubscription, insertSubscription;

    /**
     * Base constructor initializes fields
     * @param context context
     * @param attrs attributeSet
     */
    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //inflate XML layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Subscriptions to the shared ChatTable are made in the constructor; ChatTable.init must
        // run first so getInstance below returns the table.
        inflater.inflate(R.layout.ls_chat_view_zensarix, this, true);

        //upload started - scroll to bottom
        uploadStartSubscription = ChatTable.init(context).getUploadStartObservable()
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Any upload start, for any tip, scrolls this list and hides the progress
                        // bar.
                        scrollToBottomAndHideProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        //chat inserted - scroll to bottom and hide progress
        insertSubscription = ChatTable.getInstance().getInsertObservable()
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        scrollToBottomAndHideProgress();
                    }
                }, new Action1<Throwable>() {
                    @Override
        public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        // The button starts disabled in onFinishInflate and is enabled only while the input has
        // text.
        findViewById(R.id.bSendChat).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PushObservable.Companion.getInstance().getChatObservers().add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PushObservable.Companion.getInstance().getChatObservers().remove(this);
        uploadStartSubscription.unsubscribe();
        insertSubscription.unsubscribe();
        // Taking the adapter off the list ends the adapter's own table subscriptions.
        chatListView.setAdapter(null);
    }

    /**
     * Send a new chat
     */
    protected final void sendChat() {
        Chat newChat = getChat();
        if (newChat != null) {
            // Requires addTip to have been called with a non-null tip; otherwise tip.id throws.
            newChat.send(tip.id,
                    new Result() {
                        @Override
                        public final void call(Object obj) {
                            //if success
                            Toast.makeText(getContext(), "Chat Added", Toast.LENGTH_LONG).show();
                        }
                    },
                    new Result() {
                        @Override
                        public final void call(Object obj) {
                            //if failure
                            Toast.makeText(getContext(), "Error adding chat", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //binds xml resource IDs to Java data structures.
        //binds user input views
        chatListView = (RecyclerView) findViewById(R.id.chat_message_historyList);

        bSendChat = (ImageView) findViewById(R.id.bSendChat);
        chatInputView = findViewById(R.id.lluserInput);


        //tint the send button icon
        ColorStateList chatButtonSenderColorList = ContextCompat.getColorStateList(
                getContext(),
                R.color.selector_chat_send_icon);
        Drawable chatButtonSenderDrawable = DrawableCompat.wrap(bSendChat.getDrawable());
        DrawableCompat.setTintList(chatButtonSenderDrawable, chatButtonSenderColorList);
        bSendChat.setImageDrawable(chatButtonSenderDrawable);
        //End creates tinted icon.

        etInputChat = (EditText) findViewById(R.id.etInputChat);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        setClickable(true);

        // Disabled until the text watcher sees at least one character.
        bSendChat.setEnabled(false);
        etInputChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                bSendChat.setEnabled(s.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //focus on the userinput field; allow typing
        etInputChat.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A view that has just gained focus asks again for focus on the input field.
                if (hasFocus && etInputChat != null) {
                    etInputChat.requestFocus();
                }
            }
        });

        //setup chat history view: vertical list
        chatListView.setClickable(false);
        chatListView.setVerticalScrollBarEnabled(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        chatListView.setLayoutManager(mLayoutManager);

        //setup retryRequestHandler and adapter. No tip yet, the user must invoke addTip()
        Activity activity = (Activity) getContext();
        retryRequestHandler = new RetryRequestHandler(activity);
        chatAdapter = new ChatAdapter(getContext(), new ArrayList<Chat>());
        chatListView.setAdapter(chatAdapter);

        //when view bottom decreases (eg soft keyboard makes screen smaller) scroll to bottom to keep eveything visible
        chatListView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Only a shrinking bottom, as when the soft keyboard opens, scrolls to the bottom;
                // growth is ignored.
                if (bottom < oldBottom) {
                    scrollToBottomAndHideProgress();
                }
            }
        });
    }

    /**
     * Stop the progress bar from loading and show the chat view
     */
    public final void hideProgress() {
        progressBar.setVisibility(GONE);
        chatListView.setVisibility(VISIBLE);
    }

    /**
     * Set the Tip associated with this ChatView
     *
     * @param tip the tip
     */
    public final void addTip(Tip tip) {
        // A null tip clears the adapter's tip, leaves the input as it was, and makes refreshChats
        // do nothing.
        this.tip = tip;
        chatAdapter.setTip(tip);
        if (tip != null) {
            chatInputView.setVisibility(VISIBLE);
        }
        refreshChats();
    }


    /**
     * Fetches the Tip's chats from the server and shows them in the list.
     */
    public final void refreshChats() {
        //refresh the chat list
        if (tip != null) {
            // Errors are handled by the retry handler, which shows the fetch error string.
            retryRequestHandler.make(
                    new ChatWebService(getContext()).getChats(tip.id),

                    new Action1<List<Chat>>() {
                        @Override
                        public void call(final List<Chat> chats) {
                            //add all the messages to the chat view
                            Validate.notNull(chats, "chats");
                            chatAdapter.insertChats(chats);
                            scrollToBottomAndHideProgress();
                        }
                    },

                    getContext().getString(R.string.activity_chat_fetch_error)
            );
        }
    }

    /**
     * Scrolls the chat view to the very bottom.
     */
    final void scrollToBottomAndHideProgress() {
        // Posting defers the scroll until after the current layout pass, so newly inserted rows
        // exist; the Handler uses the calling thread's looper.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty list has no row to scroll to, but the progress bar is hidden all the
                // same.
                if (chatAdapter != null && chatAdapter.getItemCount() > 0)
                {
                    //chatAdapter.getItemCount returns an int, need to subtract 1 to make it an index for the
                    //scroll to position method which takes an index.
                    chatListView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
                hideProgress();
            }
        });

    }

    /**
     * Gets a Chat object containing whatever user input was in the chat box.
     * @return Chat with current message in data field
     */
    public Chat getChat() {
        // Whitespace only input is rejected, but accepted input is sent untrimmed and with
        // scrubMessage applied.
        if (etInputChat.getText().toString().trim().length() > 0) {
            String userMessage = etInputChat.getText().toString();

            //clear the chat field
            etInputChat.setText("");

            //scrub message, create a new chat, and return the ready-to-send bundled chat
            Chat.Builder chatBuilder =
                    new Chat.Builder(tip).setMessage(Chat.scrubMessage(userMessage));
            User user = ZensaRixSDK.getInstance().user;
            // With an empty last name only the first name is used, so "Ann" and "" give "Ann".
            return chatBuilder.setSender(
                    ZensaRixSDK.getInstance().user.id,
                    !TextUtils.isEmpty(user.lastName) ? user.firstName + " " + user.lastName : user.firstName)
                    .setDateCreated(new Date()).chat;
        } else {
            Toast.makeText(getContext(), "PLACEHOLDER: No chat to add", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Allows client to retrieve the reference edit text
     * @return this ChatView's EditText, where the user inputs their chat
     */
    public EditText getEditText() {
        return etInputChat;
    }

    //observers

    @Override
    public final void onChatReceived(JSONObject chatJson) {
        Chat chat = Chat.createChatFromNotification(getContext(), chatJson.toString());
        // Chats from push are stored as already succeeded; the table insert event then scrolls the
        // list.
        ChatTable.init(getContext()).insert(chat, UploadStatus.SUCCEEDED);
    }

    @Override
    public final boolean canHandleChat(int tipId) {
        // Only pushes for this view's tip are handled; with no tip set none are.
        return tip != null && tipId == tip.id;
    }
}
