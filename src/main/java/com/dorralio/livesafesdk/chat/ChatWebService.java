package com.dorralio.livesafesdk.chat;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter;
import com.dorralio.livesafesdk.rest.helpers.RetryWithDelay;
import com.dorralio.livesafesdk.tip.Tip;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Retrofit-backed access to a tip's chat messages; all calls are scoped to the SDK's current user
 * id and the given event (tip) id.
 */
final class ChatWebService {

  /**
   * Wrapper for the plain message-list response, whose list sits under the "messages" key.
   */
  class ChatRsp {
    @SerializedName("messages")
    private List<Chat> chatList;
  }

  public interface ChatService {
    @GET("users/{userId}/events/{eventId}/messages")
    Observable<ChatRsp> getChats(@Path("userId") int userId, @Path("eventId") int eventId);
    /**
     * Same path as getChats, but the response body is a bare list rather than the wrapper object.
     */
    @GET("users/{userId}/events/{eventId}/messages")
    Observable<List<Chat>> getChatsAfter(@Path("userId") int userId, @Path("eventId") int eventId, @Query("fromDate") long fromDate);
    @GET("users/{userId}/events/{eventId}/messages/{chatId}")
    Observable<Chat> getSingleChat(@Path("userId") int userId, @Path("eventId") int eventId, @Path("chatId") int chatId);
    @POST("users/{userId}/events/{eventId}/messages")
    Observable<Chat> addChat(@Path("userId") int userId, @Path("eventId") int eventId, @Body Chat chat);
    @GET("users/{userId}/events/{eventId}")
    Observable<Tip> getTip(@Path("userId") int userId, @Path("eventId") int eventId);
  }

  ChatService webService;

  public ChatWebService(Context context){
    ZensaRixRestAdapter adapter = new ZensaRixRestAdapter();

    webService = adapter.build(context).create(ChatService.class);

  }

  /**
   * Loads the chats of a tip, sorted by creation date, and stores them locally
   * @param tipId
   * @return The stored chats
   */

  public final Observable<List<Chat>> getChats( int tipId) {
    // Ids must be positive; zero or a negative id fails here, before any request is made.
    Validate.bool(tipId>0,"invalid tipId: "+tipId);

    // Failed requests are retried through RetryWithDelay; the sort, status update and local insert
    // all run after the download, once per emitted response, on the io thread; the stored list is
    // delivered on the main thread.
    return webService.getChats(ZensaRixSDK.getInstance().user.id, tipId)
        .retryWhen(new RetryWithDelay((byte) 0))
        .subscribeOn(Schedulers.io())
        .concatMap(new Func1<ChatRsp, Observable<Chat>>() {
          @Override
          public Observable<Chat> call(ChatRsp chatRsp) {
            return Observable.from(chatRsp.chatList);

          }
        })
        .toSortedList(new Func2<Chat, Chat, Integer>() {
          @Override public Integer call(Chat chat, Chat chat2) {
            // Oldest first, compared by creation time in milliseconds; each chat must have a
            // non-null creation date or this throws.
            return Long.compare(chat.getDateCreated().getTime(), chat2.getDateCreated().getTime());
          }
        })
        .flatMap(new Func1<List<Chat>, Observable<Chat>>() {
          @Override public Observable<Chat> call(List<Chat> chats) {
            return Observable.from(chats);
          }
        })
        .doOnNext(new Action1<Chat>() {
          @Override public void call(Chat chat) {
            // Downloaded chats are marked as already uploaded so they are not queued for sending
            // again.
            chat.setUploadStatus(UploadStatus.SUCCEEDED);
          }
        })
        .doOnNext(new Action1<Chat>() {
          @Override public void call(Chat chat) {
            // The local row id replaces the chat's id; the long row id is narrowed to int. A chat
            // stored before keeps its row.
            long chatTableId = ChatTable.getInstance().find(chat);
            chat.id = (int) (chatTableId != -1 ? chatTableId : ChatTable.getInstance().insert(chat, UploadStatus.SUCCEEDED));
          }
        })
        .toList()
        .observeOn(AndroidSchedulers.mainThread());
  }


}
