/*
 * A RecyclerView adapter for a chat thread, backed by a ChatMap that orders chats by id. It loads
 * an initial list and then keeps up with ChatTable through its insert, upload-start,
 * upload-success and upload-fail streams. Each of these streams puts the chat into the map,
 * replacing any entry with the same id, and redraws the whole list. A row's view type picks one of
 * four layouts, and its upload status decides dimming and the error marker. All four subscriptions
 * end in onDetachedFromRecyclerView.
 */
package com.dorralio.livesafesdk.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.tip.Tip;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Contains the preloaded chats;
     */
    private ChatMap chatMap = new ChatMap();
    private Tip tip;
    
    /**
     * RxJava
     */
    private Subscription chatUploadStartSubscription, chatUploadSuccessSubscription, chatUploadFailSubscription, chatInsertedSubscription;

    ChatAdapter(Context context, List<Chat> chats) {
        super();
        
        Validate.notNull(context, "context");
        Validate.notNull(chats, "chats");
        this.context = context;
        // The tip is still null here, so insertChats adds no tip chat during construction.
        insertChats(chats);

        /**
         * Subscribe to upload start.
         */
        this.chatUploadStartSubscription = ChatTable.init(context).getUploadStartObservable().subscribe(new Action1<Chat>() {
            @Override
            public void call(Chat chat) {
                // Putting the chat by id replaces an entry that has the same id, so a status
                // change redraws the existing row instead of adding a new one.
                chatMap.put(chat);
                notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        /**
         * Subscribe to upload success.
         */
        this.chatUploadSuccessSubscription = ChatTable.getInstance().getUploadSuccessObservable().subscribe(new Action1<Chat>() {
            @Override
            public void call(Chat chat) {
                chatMap.put(chat);
                notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        /**
         * Subscribe to upload fail.
         */
        this.chatUploadFailSubscription = ChatTable.getInstance().getUploadFailObservable().subscribe(new Action1<Chat>() {
            @Override
            public void call(Chat chat) {
                chatMap.put(chat);
                notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        /**
         * Subscribe to chat inserted into [chatTable]
         */
        this.chatInsertedSubscription = ChatTable.getInstance().getInsertObservable().subscribe(new Action1<Chat>() {
            @Override
            public void call(Chat chat) {
                chatMap.put(chat);
                notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    final void setTip(Tip tip) {
        this.tip = tip;
        // Safewalk tips get no tip chat. Other tips are added under id 0, so calling setTip again
        // replaces the previous tip chat.
        if(this.tip != null && this.tip.type.value != context.getResources().getInteger(R.integer.tip_type_safewalk)) chatMap.put(Chat.createChatForTip(this.tip)); // put the tip into the chat list
        notifyDataSetChanged();
    }

    /**
     * Replaces the chats in the map with the given ones.
     */
    final void insertChats(List<Chat> chats) {
        chatMap.clear();
        for (Chat chat : chats) {
            chatMap.put(chat);
        }
        
        // The map was cleared, so add the tip chat again if a tip is set.
        if(this.tip != null){
            // clear() removed the tip chat, so it is put back before the final notify.
            setTip(this.tip);
        }
        
        notifyDataSetChanged();
    }
    
    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // All four subscriptions are assigned in the constructor, so none is null here.
        chatUploadFailSubscription.unsubscribe();
        chatUploadStartSubscription.unsubscribe();
        chatUploadSuccessSubscription.unsubscribe();
        chatInsertedSubscription.unsubscribe();
    }

    @Override
    public final int getItemViewType(int position) {
        Chat chat = chatMap.get(position);
        // The checks run in this order: tip chats first, then the user's own USER chats go right,
        // then SYSTEM chats go centre, and everything else, including ADMIN, goes left.
        if(chat.getChatType() == Chat.ChatType.TIP) return 3; // tip_details
        // A chat from the current SDK user counts as self only when it is a USER chat.
        if(chat.getSenderId() == ZensaRixSDK.getInstance().user.id && chat.getChatType() == Chat.ChatType.USER) return 2; // sender is self
        if(chat.getChatType() == Chat.ChatType.SYSTEM) return 0; // system style chat
        return 1; // normal chat
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch(viewType){
            case 0:
                View centerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ls_chat_center, parent, false);
                return new ChatViewHolder.Center(centerView);

            case 1:
                View leftView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ls_chat_left, parent, false);
                return new ChatViewHolder.Left(leftView);

            case 2:
                View rightView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ls_chat_right, parent, false);
                return new ChatViewHolder.Right(rightView);

            case 3:
                View tipView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ls_chat_right_tip_details, parent, false);
                return new ChatViewHolder.TipDetails(tipView);
                
            // getItemViewType returns only 0 to 3, so this branch is a fallback to the left
            // layout.
            default:
                View defaultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ls_chat_left, parent, false);
                return new ChatViewHolder.Left(defaultView);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Chat chat = chatMap.get(position);
        Validate.bool(holder instanceof ChatViewHolder, "invalid view holder!");
        ChatViewHolder chatViewHolder = (ChatViewHolder) holder;
        chatViewHolder.onBind(chat);

        // Queued and in-progress chats are drawn at half opacity. Both branches set alpha because
        // recycled holders keep the alpha from their last bind.
        if (chat.getUploadStatus().equals(UploadStatus.QUEUED) || chat.getUploadStatus().equals(UploadStatus.IN_PROGRESS))
            holder.itemView.setAlpha(0.5f);
        else holder.itemView.setAlpha(1.0f);

        // The error marker is set or cleared on every bind, for the same recycling reason.
        if (chat.getUploadStatus().equals(UploadStatus.FAILED))
            chatViewHolder.showError();
        else chatViewHolder.hideError();
    }

    @Override
    public final int getItemCount() {
        return this.chatMap.chatTreeMap.size();
    }

    @Override
    public final long getItemId(int position) {
        // Every position returns the same -1.
        return -1l;
    }

}
