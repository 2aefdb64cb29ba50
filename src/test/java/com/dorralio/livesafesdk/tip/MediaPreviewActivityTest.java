package com.dorralio.livesafesdk.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SessionRun;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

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
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        assertEquals(4, grid.getAdapter().getItemCount());

        View photoView = grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ivImage);
        photoView.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://welbemex.kurogo.provider/cache/photo.jpg", viewer.getData().toString());
        assertEquals("image/*", viewer.getType());

        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivImage).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(audio.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<Media> left = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("filesExtra");
        assertEquals(1, left.size());
        assertEquals(photo.getPath(), left.get(0).getFilePath());
    }
}
