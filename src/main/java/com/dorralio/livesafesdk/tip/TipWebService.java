/*
 * Wraps two Retrofit services, all addressed under the current user's id: one built from the JSON
 * REST adapter for posting tips, and one from the media adapter for multipart file uploads and
 * downloads. submit serializes a Tip with custom TipType adapters and posts it, while addMedia
 * picks an upload route from the file's mime type. Both return Observables that do their network
 * work on the io scheduler and deliver results on the Android main thread.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter;
import com.dorralio.livesafesdk.rest.MediaRestAdapter;
import com.dorralio.livesafesdk.rest.converters.TipTypeDeserializer;
import com.dorralio.livesafesdk.rest.converters.TipTypeSerializer;
import com.dorralio.livesafesdk.utils.FileUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

final class TipWebService {

    private TipService tipService;
    MediaService mediaService;

    interface TipService {
        @POST("users/{userId}/events")
        Observable<Tip> submit(@Path("userId") int userId,
                               @Body RequestBody body);

    }

    interface MediaService {
        @Multipart
        @POST("users/{userId}/events/{eventId}/media")
        Observable<MediaRsp> addMediaImage(@Path("userId") int userId, @Path("eventId") int eventId,
                                           @Part("file\"; filename=\"image.jpg") RequestBody file);

        @Multipart
        @POST("users/{userId}/events/{eventId}/media")
        Observable<MediaRsp> addMediaVideo(@Path("userId") int userId, @Path("eventId") int eventId,
                                           @Part("file\"; filename=\"ls_video.mp4") RequestBody file);

        @Multipart
        @POST("users/{userId}/events/{eventId}/media")
        Observable<MediaRsp> addMediaAudio(@Path("userId") int userId, @Path("eventId") int eventId,
                                           @Part("file\"; filename=\"ls_audio.aac") RequestBody file);

        @GET("users/{userId}/events/{eventId}/media/{mediaId}/data")
        Observable<ResponseBody> downloadFile(@Path("userId") int userId,
                                              @Path("eventId") int eventId,
                                              @Path("mediaId") int mediaId);

    }

    TipWebService(Context context) {
        // Both services are built here for each TipWebService, and TipUploadService creates a new
        // instance for every intent it handles.
        tipService = new ZensaRixRestAdapter().build(context).create(TipService.class);
        mediaService = new MediaRestAdapter().build(context).create(MediaService.class);
    }

    final MediaService getMediaService() {
        return mediaService;
    }

    /**
     * Submits a tip to the server for the current user.
     */
    final Observable<Tip> submit(Tip tip) {

        // The registered adapters control how the tip's TipType is written into the request JSON,
        // in place of Gson's default field mapping.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(TipType.class, new TipTypeSerializer())
                .registerTypeAdapter(TipType.class, new TipTypeDeserializer());
        Gson gson = gsonBuilder.create();
        String s = gson.toJson(tip, Tip.class);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), s);
        // The user id is read from the SDK singleton at call time, so a user must be set before a
        // tip is submitted.
        return tipService.submit(ZensaRixSDK.getInstance().user.id, body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Uploads media file to server.
     *
     * @param media The media whose file is uploaded
     * @return                    The rest response object
     */
    final Observable<MediaRsp> addMedia(Media media) {
        String mimeType = FileUtils.getMimeType(media.filePath);
        // OkHttp reads the file from media.filePath when the request body is written. The mime
        // type from FileUtils sets the part's content type and also chooses the route below.
        final RequestBody mediaFile = RequestBody.create(MediaType.parse(mimeType), new File(media.filePath));
        Observable<MediaRsp> mediaObservable;
        // The upload route is chosen by the mime type text; anything without video or audio
        // is sent as an image.
        if (mimeType.contains("video")) {
            // media.tipId must already hold the server event id, which TipUploadService sets
            // through updateMediaTipId before it uploads any media.
            mediaObservable = mediaService.addMediaVideo(ZensaRixSDK.getInstance().user.id, media
                    .tipId, mediaFile);
        } else if (mimeType.contains("audio")) {
            mediaObservable = mediaService.addMediaAudio(ZensaRixSDK.getInstance().user.id, media
                    .tipId, mediaFile);
        } else {
            mediaObservable = mediaService.addMediaImage(ZensaRixSDK.getInstance().user.id, media
                    .tipId, mediaFile);
        }
        // Same threading as submit: the request runs on the io scheduler and the response arrives
        // on the main thread.
        return mediaObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }

}
