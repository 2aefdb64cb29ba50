/*
 * Shows media items handed in by another screen as a three-column grid, grouped under type
 * headers. Tapping an item opens it in an outside viewer, and a long press can delete it.
 * createIntent writes the list to the intent as a JSON string under "filesExtra". onCreate reads
 * it back, swaps path-less entries for their MediaTable copies, and then builds the adapter and
 * grid. mediaList is the same list instance the adapter sorts, adds headers to and displays, so
 * removals here show up in the grid. The result stays RESULT_CANCELED until a delete sets
 * RESULT_OK with the remaining items.
 */
package com.dorralio.livesafesdk.tip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.common.ThemedActivity;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.functions.Action0;

public class MediaPreviewActivity extends ThemedActivity implements MediaPreviewAdapter.MediaItemClickedDelegate {
        RecyclerView rvMedia;

        MediaPreviewAdapter mediaPreviewAdapter;
        ArrayList<Media> mediaList;

        private boolean deleteEnabled = true;

        /**
         * The list travels as a Gson JSON string rather than as parcelables, and onCreate decodes
         * it with a matching TypeToken. The delete flag goes under "deleteExtra", and onCreate
         * falls back to false when it is absent.
         */
        public static Intent createIntent(Context context, List<Media> mediaList, boolean deleteEnabled) {
            Intent intent = new Intent(context, MediaPreviewActivity.class);
            intent.putExtra("filesExtra", new Gson().toJson(mediaList));
            intent.putExtra("deleteExtra", deleteEnabled);
            return intent;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ls_activity_media_preview);

            rvMedia = findViewById(R.id.rvMedia);

            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Media objects rather than untyped maps.
            Type listType = new TypeToken<List<Media>>() { }.getType();
            mediaList = new Gson().fromJson(getIntent().getStringExtra("filesExtra"), listType);

            deleteEnabled = getIntent().getBooleanExtra("deleteExtra", false);

            // The table is used only by the lookup step below, for entries that arrive without a
            // file path.
            final MediaTable mediaTable = MediaTable.init(MediaPreviewActivity.this);

            // Entries without a file path are replaced by their stored version from the media table
            Observable<Media> observable = Observable.from(new ArrayList<>(mediaList))
                    .filter(media -> TextUtils.isEmpty(media.getFilePath()))
                    .doOnNext(media -> {
                        // The copy wrapped by Observable.from is what gets iterated, so changing
                        // mediaList here does not disturb the loop. The stored replacement is
                        // appended at the end, and the adapter's sort later puts it back within
                        // its type group.
                        mediaList.remove(media);
                        mediaList.add(mediaTable.getByMediaId(media.getMediaId()));
                    });

            // Builds the grid once the swap pass ends. doOnCompleted and doOnError both call it,
            // so the grid appears even when a table lookup throws. The adapter constructor sorts
            // mediaList in place and inserts header entries, so mediaList holds headers from here
            // on.
            Action0 onAfterTerminate = () -> {
                mediaPreviewAdapter = new MediaPreviewAdapter(MediaPreviewActivity.this,
                        MediaPreviewActivity.this,
                        mediaList);

                GridLayoutManager manager = new GridLayoutManager(MediaPreviewActivity.this, 3);

                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // A header takes all three columns and an item takes one. For example, a
                        // header at position 0 fills row one, and photos at positions 1 to 3 share
                        // row two.
                        return mediaPreviewAdapter.isPositionHeader(position)
                                ? manager.getSpanCount() : 1;
                    }
                });

                rvMedia.setLayoutManager(manager);
                rvMedia.setAdapter(mediaPreviewAdapter);
            };

            // No scheduler is given, so the lookups and the grid setup run synchronously on the
            // main thread inside onCreate.
            observable.doOnCompleted(onAfterTerminate)
                    .doOnError(throwable -> {
                        onAfterTerminate.call();
                    })
                    .subscribe(media -> {}, Throwable::printStackTrace);


            // The default result, which a confirmed delete later replaces.
            setResult(RESULT_CANCELED);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // The key is the same as the launch extra, but the value here is a parcelable list. It
            // is the current list and includes any header entries the adapter inserted.
            outState.putParcelableArrayList("filesExtra", mediaList);
            super.onSaveInstanceState(outState);
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            // Runs after onCreate has already rebuilt the list from the intent. It swaps only this
            // field, while the adapter keeps the list it was constructed with.
            if(savedInstanceState != null)
                mediaList = savedInstanceState.getParcelableArrayList("filesExtra");
            super.onRestoreInstanceState(savedInstanceState);
        }

        @Override
        public final void mediaItemClicked(Media media) {
            // The ACTION_VIEW intent gets a content URI from MediaContentProvider under the
            // authority "<package>.provider", plus a wildcard MIME type chosen by media type. A
            // type outside the three cases leaves the intent with no data.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(media.getFilePath());

            switch (media.getMediaType()) {
                case VIDEO:
                    intent.setDataAndType(MediaContentProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider",
                            file), "video/*");
                    break;

                case AUDIO:
                    intent.setDataAndType(MediaContentProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider",
                            file), "audio/*");
                    break;

                case PHOTO:
                    intent.setDataAndType(MediaContentProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider",
                            file), "image/*");
                    break;

                default:
                    break;
            }

            // Lets whichever app the user picks read the content URI. setFlags replaces any flags
            // already set on the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The system chooser is shown with no title.
            this.startActivity(Intent.createChooser(intent, null));

        }

        @Override
        public final void mediaItemLongClicked(final Media media) {
            // With deletion disabled, a long press does nothing.
            if (deleteEnabled) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The message reads as the delete label, then the media type description, then a
                // question mark.
                builder.setMessage(String.format("%s %s?",
                        getString(R.string.activity_media_preview_delete),
                        media.getMediaTypeDesc()))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.activity_media_preview_delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int id) {
                                // Removes the file from disk. The boolean result is ignored, so
                                // the entry is dropped from the list even if the file could not be
                                // deleted.
                                new File(media.getFilePath()).delete();
                                // Removal uses Media.equals on the list the adapter is showing.
                                mediaList.remove(media);
                                // Header entries have a null filePath and are stripped from this
                                // copy, so the result carries only real media while the grid keeps
                                // its headers.
                                ArrayList<Media> mediaCopy = (ArrayList<Media>) mediaList.clone();
                                Iterator<Media> iterator = mediaCopy.iterator();
                                while(iterator.hasNext()) {
                                    if(iterator.next().filePath == null) {
                                        iterator.remove();
                                    }
                                }
                                // Rebinds the whole grid, because positions after the removed item
                                // have all shifted.
                                mediaPreviewAdapter.notifyDataSetChanged();
                                // The result is a new intent, so the launch intent keeps its JSON
                                // string under "filesExtra" for a recreated activity.
                                final Intent intent = new Intent();
                                intent.putParcelableArrayListExtra("filesExtra", mediaCopy);
                                setResult(RESULT_OK, intent);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Dismisses the dialog and leaves the list and the result unchanged.
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
