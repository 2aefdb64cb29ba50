/*
 * Drives a RecyclerView grid of media grouped by type. A header row comes before each group. The
 * constructor sorts the caller's list in place by MediaType order and inserts a header entry with
 * no file path before the first item of each type. Headers and items are told apart only by that
 * empty path, both here for view types and in the host's span lookup. An item whose file is
 * missing shows a spinner and is downloaded into the cache directory, after which it is bound
 * again with its thumbnail. Taps and long presses go to the delegate as the entry found at the
 * bound position at click time.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.schedulers.Schedulers;

final class MediaPreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        /**
         * Callbacks the host implements for taps and long presses on item thumbnails. Headers
         * never call them.
         */
        public interface MediaItemClickedDelegate {
            void mediaItemClicked(final Media media);

            void mediaItemLongClicked(final Media media);
        }

        private Context mContext;
        private MediaItemClickedDelegate delegate;
        /**
         * The caller's own list instance, not a copy. It is sorted and gains header entries in the
         * constructor, and the host can remove entries from it later.
         */
        private ArrayList<Media> mediaList;

        /**
         * Per-type flags that make sure each header is inserted only once. They are read and set
         * only during the constructor's pass.
         */
        private boolean vidAdded = false;
        private boolean picAdded = false;
        private boolean audioAdded = false;

        public MediaPreviewAdapter(Context context,
                                     MediaItemClickedDelegate delegate,
                                     ArrayList<Media> mediaList) {
            this.mContext = context;
            this.delegate = delegate;
            this.mediaList = mediaList;

            // Collections.sort is stable, so items keep their incoming order inside each type
            // group. The groups follow MediaType declaration order.
            Collections.sort(this.mediaList, new MediaTypeSort());

            // Insert a header entry (no file path) before the first item of each media type
            final ListIterator<Media> mediaListIterator = mediaList.listIterator();
            // After next() returns an item, previous() moves the cursor back before it. add() then
            // puts the header there, and next() steps over the item again, so the loop never
            // visits the header. For example, [P1, P2, V1] becomes [H(photo), P1, P2, H(video),
            // V1].
            while(mediaListIterator.hasNext()) {
                final Media media = mediaListIterator.next();
                final Media header;
                switch(media.mediaType) {
                    case PHOTO:
                        if (!picAdded) {
                            header = new Media(Media.MediaType.PHOTO, null);
                            picAdded = true;
                            mediaListIterator.previous();
                            mediaListIterator.add(header);
                            mediaListIterator.next();
                        }
                        break;
                    case VIDEO:
                        if (!vidAdded) {
                            header = new Media(Media.MediaType.VIDEO, null);
                            vidAdded = true;
                            mediaListIterator.previous();
                            mediaListIterator.add(header);
                            mediaListIterator.next();
                        }
                        break;
                    case AUDIO:
                        if (!audioAdded) {
                            header = new Media(Media.MediaType.AUDIO, null);
                            audioAdded = true;
                            mediaListIterator.previous();
                            mediaListIterator.add(header);
                            mediaListIterator.next();
                        }
                        break;
                }
            }
        }


        @Override
        public
        final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {

            // view type 0 is a header, 1 is a media item
            if(viewType == 0) {
                final View view
                        = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ls_view_media_header,
                                parent,
                                false);

                return new HeaderViewHolder(view);

            } else if (viewType == 1) {
                final View view =
                        LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ls_view_media_grid_item,
                                parent,
                                false);

                return new ItemViewHolder(view);
            } else {
                return null;
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Media media = mediaList.get(position);

            if(holder instanceof HeaderViewHolder) {
                final HeaderViewHolder headerVH = (HeaderViewHolder) holder;
                headerVH.tvTitle.setText(media.getMediaTypeDesc());
            } else if(holder instanceof ItemViewHolder){
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // A file counts as missing when it has no path or when nothing exists at that
                // path. Headers also have empty paths, but they are bound as HeaderViewHolders and
                // never reach this branch.
                if(TextUtils.isEmpty(media.getFilePath()) || !new File(media.getFilePath()).exists()) {
                    // With the flag false, populateItemView shows the spinner until the download
                    // finishes.
                    media.setIsOnDevice(false);
                    populateItemView(itemViewHolder, position, media);

                    // The cache file is named after the current millisecond time, with an
                    // extension FileUtils derives from the content type, so repeated downloads get
                    // distinct files.
                    final File file = new File(mContext.getCacheDir(), String.format("%d.%s",
                            System.currentTimeMillis(),
                            FileUtils.getFileExtFromMimeType(media.contentType)));
                    // Each bind that finds the file missing starts its own download, keyed by the
                    // current user's id, the tip id and the media id.
                    new TipWebService(mContext).getMediaService().downloadFile(ZensaRixSDK.getInstance().user.id,
                            media.tipId, media.mediaId)
                            .doOnNext(res -> {
                                // The body is read and written here, on the io thread.
                                final ResponseBody body = res;
                                try {
                                    final BufferedSource bufferedSource = body.source();
                                    final BufferedSink bufferedSink
                                            = Okio.buffer(Okio.sink(file));
                                    // writeAll drains the whole response body into the cache file
                                    // before the sink is closed.
                                    bufferedSink.writeAll(bufferedSource);
                                    bufferedSink.close();
                                } catch (IOException e) {
                                    // The IOException is rethrown unchecked so it ends the stream
                                    // and reaches the printStackTrace error handler.
                                    throw Exceptions.propagate(e);
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(res -> {
                                // The path is set once the file is written; a failed write leaves
                                // the item as it was, with isOnDevice false.
                                media.filePath = file.getPath();
                                media.setIsOnDevice(true);
                                // The item is bound again, into whichever holder shows its
                                // position now, since this holder may have been recycled.
                                notifyItemChanged(position);
                            }, Throwable::printStackTrace);
                } else {
                    // The file is already on disk, so the thumbnail is drawn straight away.
                    media.setIsOnDevice(true);
                    populateItemView(itemViewHolder, position, media);
                }


            }

        }

        /**
         * Shows either the spinner (not on device) or the image view with a thumbnail for the
         * type. Click listeners look up mediaList at position when tapped, so they report whatever
         * entry sits at that position by then, not necessarily this media.
         */
        private void populateItemView(ItemViewHolder itemViewHolder, int position, final Media media) {
            if(media.getIsOnDevice()) {
                itemViewHolder.loadingIndicator.setVisibility(View.GONE);
                itemViewHolder.ivImage.setVisibility(View.VISIBLE);
                switch (media.getMediaType()) {
                    case PHOTO:
                        // Photos are decoded as a centre-cropped square of pic_preview_size
                        // pixels, and Glide's memory cache is skipped.
                        int dimension = mContext.getResources().getDimensionPixelSize(R.dimen.pic_preview_size);
                        Glide.with(mContext)
                                .load(new File(media.getFilePath()))
                                .apply(new RequestOptions()
                                        .override(dimension, dimension)
                                        .skipMemoryCache(true)
                                        .centerCrop())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false in both callbacks leaves Glide's default
                                        // handling in place, so the target still gets the image or
                                        // the failure.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(itemViewHolder.ivImage);
                        break;

                    case VIDEO:
                        // The frame is extracted synchronously during the bind. A null bitmap,
                        // when no frame can be read, falls back to the static video icon.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(media.getFilePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                        if (bitmap != null) {
                            itemViewHolder.ivImage.setImageBitmap(bitmap);
                        } else {
                            itemViewHolder.ivImage.setImageResource(R.drawable.ls_video_added);
                        }
                        break;

                    case AUDIO:
                        // Audio has no preview, so a fixed icon is used.
                        itemViewHolder.ivImage.setImageDrawable(ContextCompat
                                .getDrawable(
                                        mContext, R.drawable.ls_audio_added));
                        break;

                    default: break;
                }

                // Setting the listeners on each bind replaces those left on a recycled view.
                itemViewHolder.ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delegate.mediaItemClicked(mediaList.get(position));
                    }
                });

                itemViewHolder.ivImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        delegate.mediaItemLongClicked(mediaList.get(position));
                        // Returning true consumes the long press, so a click does not also fire.
                        return true;
                    }
                });
            } else {
                // The image view is GONE, so it cannot receive the listeners' touches while
                // loading.
                itemViewHolder.loadingIndicator.setVisibility(View.VISIBLE);
                itemViewHolder.ivImage.setVisibility(View.GONE);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            ProgressBar loadingIndicator;
            ImageView ivImage;
            public ItemViewHolder(View itemView) {
                super(itemView);
                loadingIndicator = itemView.findViewById(R.id.image_loading_unique);
                ivImage = itemView.findViewById(R.id.ivImage);
            }
        }

        /**
         * A header is any entry whose file path is null or empty. getItemViewType and the host's
         * span lookup both rely on this, so an item with an empty path is also shown as a header.
         */
        public final boolean isPositionHeader(int position) {
            return TextUtils.isEmpty(mediaList.get(position).getFilePath());
        }

        @Override
        public final int getItemViewType(int position) {
            // 0 selects the header layout and 1 the grid item, matching onCreateViewHolder.
            if(isPositionHeader(position)) {
                return 0;
            }
            return 1;
        }

        @Override
        public
        final int getItemCount() {
            return mediaList.size();
        }

        public class MediaTypeSort implements Comparator<Media> {

            @Override
            public int compare(final Media lhs,
                               final Media rhs) {
                // Enum compareTo orders by declaration position, which sets the order of the type
                // groups in the grid.
                return lhs.mediaType.compareTo(rhs.mediaType);
            }
        }
}
