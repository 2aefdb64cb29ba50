package com.dorralio.livesafesdk.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.SessionRun;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.UploadStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Robolectric tests of the media preview screen and its adapter. Each test runs in a session that
 * SessionRun sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {
    @Rule
    public final SessionRun run = new SessionRun();

    /**
     * Photo and audio show in the grid under their headers; a tap opens a viewer on the provider's
     * URI; a long press deletes the file and hands back the rest.
     */
    @Test
    public void opensAndDeletesMedia() throws Exception {
        Application app = run.app;
        File photo = new File(app.getCacheDir(), "photo.jpg");
        File audio = new File(app.getCacheDir(), "talk.aac");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Files.write(audio.toPath(), new byte[]{4, 5, 6});
        Intent intent = MediaPreviewActivity.createIntent(app, Arrays.asList(
                new Media(Media.MediaType.AUDIO, audio.getPath()), new Media(Media.MediaType.PHOTO, photo.getPath())), true);
        MediaPreviewActivity activity = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rvMedia);
        // The grid must be measured and laid out before findViewHolderForAdapterPosition can find
        // holders. Without this, the lookups below return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        // Two files plus one header per media type: audio header at 0, recording at 1, photo
        // header at 2, photo at 3. The audio-first launch order matches.
        assertEquals(4, grid.getAdapter().getItemCount());

        View photoView = grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ivImage);
        photoView.performClick();
        // The started intent wraps the viewer and carries it in EXTRA_INTENT.
        Intent viewer = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // A file in the cache directory maps to the provider's "cache" path under the same name.
        assertEquals("content://welbemex.kurogo.provider/cache/photo.jpg", viewer.getData().toString());
        assertEquals("image/*", viewer.getType());

        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivImage).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posts to the main thread. The file and the result are
        // checked only after it.
        ShadowLooper.idleMainLooper();
        assertFalse(audio.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result lists what is left after the delete: here only the photo.
        ArrayList<Media> left = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("filesExtra");
        assertEquals(1, left.size());
        assertEquals(photo.getPath(), left.get(0).getFilePath());
    }

    /** After a delete the screen is recreated, as on a rotation, from its launch list. */
    @Test
    public void recreatesAfterDelete() throws Exception {
        File talk = new File(run.app.getCacheDir(), "talk.aac");
        Files.write(talk.toPath(), new byte[]{4, 5, 6});
        ActivityController<MediaPreviewActivity> controller = Robolectric.buildActivity(MediaPreviewActivity.class,
                MediaPreviewActivity.createIntent(run.app, Collections.singletonList(new Media(Media.MediaType.AUDIO, talk.getPath())), true)).setup();
        // Index 1 is the recording, because index 0 of mediaList is its header.
        controller.get().mediaItemLongClicked(controller.get().mediaList.get(1));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The screen is rebuilt after a delete and must set up its grid again with an adapter.
        controller.recreate();
        assertNotNull(((RecyclerView) controller.get().findViewById(R.id.rvMedia)).getAdapter());
    }

    /** A recording whose file is not on the device is fetched and written while the main thread is still. */
    @Test
    public void downloadsMissingFileOffTheMainThread() throws Exception {
        byte[] data = {7, 8, 9, 10};
        Media recording = serverRecording(data);
        // Binding position 1 starts the fetch of the recording, whose file is not on the device.
        boundInTurn(new ArrayList<>(), recording, 1);

        File written = null;
        // Polls up to 200 times at 50 ms, about 10 s. The main looper is never run, so the write
        // must come from another thread.
        for (int i = 0; i < 200 && written == null; i++) {
            Thread.sleep(50);
            // Named "<millis>.<ext>"; the HTTP client's cache keeps its own copy under another name.
            for (File file : run.app.getCacheDir().listFiles()) {
                if (file.getName().matches("\\d+\\..*") && Arrays.equals(data, Files.readAllBytes(file.toPath()))) written = file;
            }
        }
        assertNotNull(written);
        SdkRun.waitFor(recording::getIsOnDevice);
    }

    /** A holder that showed a file on the device, bound to one being fetched, shows the spinner. */
    @Test
    public void recycledHolderShowsSpinnerWhileFetching() throws Exception {
        Media recording = serverRecording(new byte[]{7, 8, 9});
        MediaPreviewAdapter.ItemViewHolder holder = boundInTurn(new ArrayList<>(), recording, 2, 1);
        // Bound last to the recording (positions 2 then 1), the holder must drop the image it
        // showed for the device file.
        assertEquals(View.VISIBLE, holder.loadingIndicator.getVisibility());
        assertEquals(View.GONE, holder.ivImage.getVisibility());
        // Lets the fetch started by the bind finish within the test.
        SdkRun.waitFor(recording::getIsOnDevice);
    }

    /** A holder recycled for another item while its fetch runs keeps showing that other item. */
    @Test
    public void fetchedFileLeavesRecycledHolderAlone() throws Exception {
        Media recording = serverRecording(new byte[]{7, 8, 9});
        List<Media> clicked = new ArrayList<>();
        // Bound to the recording first, which starts its fetch, then to the device file at
        // position 2.
        MediaPreviewAdapter.ItemViewHolder holder = boundInTurn(clicked, recording, 1, 2);
        SdkRun.waitFor(recording::getIsOnDevice);
        holder.ivImage.performClick();
        // The finished fetch must not rebind the holder, so a tap still reports the device file.
        assertEquals("talk.aac", new File(clicked.get(0).getFilePath()).getName());
    }

    /** A recording kept on the stand-in for a new tip, as the preview gets it: its file not on the device. */
    private Media serverRecording(byte[] data) throws Exception {
        int tipId = run.tip(2, "shouting next door");
        // Puts the bytes on the server so the fetch has something to download.
        MediaRsp rsp = new TipWebService(run.app).getMediaService().addMediaAudio(ZensaRixSDK.getInstance().user.id, tipId,
                RequestBody.create(MediaType.parse("audio/aac"), data)).toBlocking().first();
        // The path names a cache file that is never written, so the recording is not on the
        // device. SUCCEEDED marks it as already uploaded.
        Media media = new Media(rsp.mediaList.get(0).mediaId, tipId, new File(run.app.getCacheDir(), "gone.aac").getPath(),
                Media.MediaType.AUDIO, UploadStatus.SUCCEEDED);
        media.contentType = "audio/aac";
        return media;
    }

    /**
     * One item holder of a grid over the recording (position 1) and a recording on the device
     * (position 2), bound to the positions in turn, as a scrolling grid recycles it.
     */
    private MediaPreviewAdapter.ItemViewHolder boundInTurn(List<Media> clicked, Media recording, int... positions) throws Exception {
        File talk = new File(run.app.getCacheDir(), "talk.aac");
        Files.write(talk.toPath(), new byte[]{4, 5, 6});
        MediaPreviewAdapter adapter = new MediaPreviewAdapter(run.app, new MediaPreviewAdapter.MediaItemClickedDelegate() {
            @Override
            public void mediaItemClicked(Media m) {
                clicked.add(m);
            }

            @Override
            public void mediaItemLongClicked(Media m) {
            }
        }, new ArrayList<>(Arrays.asList(recording, new Media(Media.MediaType.AUDIO, talk.getPath()))));
        // View type 1 yields an item holder. The FrameLayout only serves as the parent for
        // inflation.
        MediaPreviewAdapter.ItemViewHolder holder = (MediaPreviewAdapter.ItemViewHolder) adapter.onCreateViewHolder(new FrameLayout(run.app), 1);
        // Binding one holder to several positions in turn is how a scrolling grid recycles it.
        for (int position : positions) {
            adapter.onBindViewHolder(holder, position);
        }
        return holder;
    }
}
