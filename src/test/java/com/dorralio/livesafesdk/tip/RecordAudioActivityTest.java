/*
 * Drives the audio recording screen under Robolectric: each test grants the recording and storage
 * permissions, makes the shadow media player report a 2500 ms clip, then clicks record, stop and
 * replay in that order. The first test runs the main looper past the clip's end, checks the shown
 * duration, and checks that the add button finishes with RESULT_OK and the path of a file that
 * exists. The second presses replay twice and checks that the player from the first press has
 * ended.
 */
package com.dorralio.livesafesdk.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SessionRun;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioActivityTest {
    /**
     * Supplies run.app, the application each test grants permissions on and builds the activity
     * for.
     */
    @Rule
    public final SessionRun run = new SessionRun();

    /**
     * Records with the host's recorder, plays the recording back to its end and hands its path
     * back.
     */
    @Test
    public void recordsPlaysAndReturnsFile() {
        Application app = run.app;
        // Granted before the activity is built, so they are already in place when setup() starts
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host's player: the recording lasts 2.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        // setup() takes the activity through create, start and resume, so its buttons exist before
        // the clicks below.
        RecordAudioActivity activity = Robolectric.buildActivity(RecordAudioActivity.class).setup().get();

        activity.findViewById(R.id.record_audio).performClick();
        // The stop button is checked as visible only after record has been clicked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_audio).getVisibility());
        activity.findViewById(R.id.stop_audio).performClick();
        activity.findViewById(R.id.replay_btn).performClick();
        // Three seconds of main-looper time run past the 2.5 s clip's end; the label then reads
        // 0:02, the 2500 ms shown in whole seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.audio_duration)).getText().toString());

        activity.findViewById(R.id.add_audio_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The recording comes back as a plain path string under filePathExtra.
        File file = new File(shadowOf(activity).getResultIntent().getStringExtra("filePathExtra"));
        assertTrue(file.exists());
        assertTrue(file.getName().endsWith("zensarix.aac"));
    }

    /** A second replay lets go of the first replay's player. */
    @Test
    public void replayAgainReleasesEarlierPlayer() {
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        RecordAudioActivity activity = Robolectric.buildActivity(RecordAudioActivity.class).setup().get();
        activity.findViewById(R.id.record_audio).performClick();
        activity.findViewById(R.id.stop_audio).performClick();

        activity.findViewById(R.id.replay_btn).performClick();
        // Read from the activity's field before the second click, which is expected to replace it.
        MediaPlayer first = activity.mPlayer;
        activity.findViewById(R.id.replay_btn).performClick();
        // END is the shadow state a MediaPlayer reaches once it is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }
}
