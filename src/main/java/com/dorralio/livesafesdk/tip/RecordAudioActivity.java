/*
 * Records microphone audio into an AAC file in the app's external music directory, lets the user
 * play it back, and returns the file path to the caller. onCreate creates an empty file with a
 * timestamp name up front. Clicks on record, stop and replay drive one MediaRecorder and one
 * MediaPlayer kept in fields, while a Chronometer shows recording time and a Handler task shows
 * the playback position. The add button returns the path as "filePathExtra" with RESULT_OK; cancel
 * leaves without setting a result. onPause releases both the recorder and the player.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.multipicker.utils.FileUtils;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.common.ThemedActivity;
import com.dorralio.livesafesdk.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This activity is used for recording audio
 *
 */
public final class RecordAudioActivity extends ThemedActivity implements View.OnClickListener{

  /**
   * Meant to be started for a result; the caller reads the recording's path from the
   * "filePathExtra" extra.
   */
  public static Intent createIntent(Context context) {
    return new Intent(context, RecordAudioActivity.class);
  }

  /**
   * Static, so the name and path are shared by all instances, and each onCreate overwrites them.
   */
  private static String mFileName;
  private static String mFilePath;
  /**
   * Non-null only between a successful or attempted start and the next stopRecording or onPause.
   */
  private MediaRecorder mRecorder = null;
  MediaPlayer mPlayer = null;
  ImageView mRecordAudio,mStopAudio;
  private Button mReplaybtn, mAddAudioBtn,mCancelBtn;
  TextView mAudioDuration;
  private Chronometer mChronometer;
  /**
   * Created with the activity, so the playback-position task it posts runs on that thread's
   * looper.
   */
  private Handler mHandler = new Handler();


  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ls_activity_record_audio);


    try {
      // The name has one-second resolution, so two recordings started in the same second get the
      // same file name, and createNewFile leaves the existing file in place.
      SimpleDateFormat mDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
      String currentDateandTime = mDate.format(new Date());
      mFileName = currentDateandTime + "zensarix.aac";
      File mFile = new File(FileUtils.getExternalFilesDirectory(Environment.DIRECTORY_MUSIC, this), mFileName);
      mFile.createNewFile();
      mFilePath = mFile.getAbsolutePath();
    }
    catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
      // If the file cannot be created, the error message is shown in a toast and the activity is
      // left.
      onBackPressed();
    }

    //assign to elements
    mRecordAudio = (ImageView) findViewById(R.id.record_audio);
    mStopAudio = (ImageView) findViewById(R.id.stop_audio);
    mReplaybtn = (Button) findViewById(R.id.replay_btn);
    mChronometer = (Chronometer) findViewById(R.id.chronometer_timer);
    mAudioDuration = (TextView) findViewById(R.id.audio_duration);
    mAddAudioBtn = (Button) findViewById(R.id.add_audio_btn);
    mCancelBtn = (Button)findViewById(R.id.cancel_btn);

    /*cancel button functions*/
    mCancelBtn.setOnClickListener(this);
    /*click listener for start recording button*/
    mRecordAudio.setOnClickListener(this);
    /**Click listener for stop button*/
    mStopAudio.setOnClickListener(this);

    //initialise chronometer
    mChronometer.setBase(SystemClock.elapsedRealtime());
  }

  /**
   * Starts the recording. Called when record button is clicked
   *
   */
  private boolean startRecording() {
    // MediaRecorder needs the source, then the output format, then the file and encoder, all
    // before prepare; if this order changes, the calls throw IllegalStateException.
    mRecorder = new MediaRecorder();
    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    mRecorder.setOutputFile(mFilePath);
    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

    try {
      mRecorder.prepare();
      mRecorder.start();
      // The chronometer starts only after the recorder has started, so a failed start leaves the
      // timer still.
      mChronometer.start();

      return true;
    }
    catch (IllegalStateException | IOException e) {
      e.printStackTrace();
      Log.e("", "prepare() failed");
      Toast.makeText(this, R.string.audio_record_error, Toast.LENGTH_LONG).show();

      // Returning false lets onClick keep the record button showing instead of switching to stop.
      return false;
    }
  }

  /**
   * Stops and releases the recorder, if recording, and enables the replay and add buttons
   *
   */
  private void stopRecording() {
    // Does nothing except clear the field when no recorder exists, so calling it during playback
    // is harmless.
    if (mRecorder != null) {
      mAudioDuration.setVisibility(View.GONE);
      mChronometer.setVisibility(View.VISIBLE);
      mChronometer.stop();
      // stop throws when no audio was captured yet, e.g. on a stop tapped right after the start.
      try {
        mRecorder.stop();
      }
      catch (RuntimeException e) {
        e.printStackTrace();
      }
      // Release runs even if stop threw, so the microphone is freed either way.
      mRecorder.release();

      // Replay and add get listeners only here or on the stop click, so they do nothing until a
      // recording has been attempted.
      mReplaybtn.setOnClickListener(this);
      mAddAudioBtn.setOnClickListener(this);
    }
    mRecorder = null;
  }

  @Override
  public final void onClick(View v) {
    int id = v.getId();
    if (id == R.id.record_audio) {
      //starting recording
      mChronometer.stop();
      // Resets the base so each new take counts from zero.
      mChronometer.setBase(SystemClock.elapsedRealtime());
      if (!startRecording()) {
        return;
      }
      mRecordAudio.setVisibility(View.GONE);
      mStopAudio.setVisibility(View.VISIBLE);
      mAudioDuration.setVisibility(View.GONE);
      mChronometer.setVisibility(View.VISIBLE);
    }
    else if (id == R.id.stop_audio) {
      // stopping recording
      mChronometer.stop();
      mStopAudio.setVisibility(View.GONE);
      mRecordAudio.setVisibility(View.VISIBLE);

      // The stop button ends either a recording or a playback: stopRecording handles the recorder,
      // and the block below releases any player.
      stopRecording();
      if (mPlayer != null) {
        mPlayer.release();
        mAudioDuration.setVisibility(View.GONE);
        mChronometer.setVisibility(View.VISIBLE);
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
      }
      mPlayer = null;

      mReplaybtn.setOnClickListener(this);
      mAddAudioBtn.setOnClickListener(this);
    }
    else if (id == R.id.replay_btn) {

      //replaying recording
      mStopAudio.setVisibility(View.VISIBLE);
      mRecordAudio.setVisibility(View.GONE);

      // Finishes any recording in progress first, so the file is complete before the player reads
      // it.
      stopRecording();

      if (mPlayer != null) {
        mPlayer.release();
      }
      // A fresh player is made for each replay because the previous one was released above.
      mPlayer = new MediaPlayer();
      try {
        mPlayer.setDataSource(mFilePath);
        mPlayer.prepare();
        mPlayer.start();
        // Starts polling the position every 100 ms; mUpdateTimeTask keeps rescheduling itself
        // while mPlayer is non-null.
        mHandler.postDelayed(mUpdateTimeTask, 100);

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

          @Override
          public void onCompletion(MediaPlayer mp) {
            // When playback ends, the total length is shown and the record button comes back.
            if (mPlayer != null) {
              long mTotalDuration = mPlayer.getDuration();
              mRecordAudio.setVisibility(View.VISIBLE);
              mStopAudio.setVisibility(View.GONE);
              mAudioDuration.setText("" + DateUtils.milliSecondsToTimer(mTotalDuration));

              mPlayer.stop();
            }
          }
        });
      }
      catch (IOException e) {
        // A failed prepare is only logged, so mPlayer stays set to an unprepared player.
        Log.e("Record Audio", "prepare() failed");
      }

      mChronometer.stop();
      mChronometer.setBase(SystemClock.elapsedRealtime());
      // During playback the position text takes the chronometer's place on screen.
      mAudioDuration.setVisibility(View.VISIBLE);
      mChronometer.setVisibility(View.GONE);
    }
    else if (id == R.id.add_audio_btn) {
      //return the recording path to the caller
      Intent intent = new Intent();
      intent.putExtra("filePathExtra", mFilePath);
      setResult(RESULT_OK, intent);
      onBackPressed();
    }
    else if (id == R.id.cancel_btn) {
      onBackPressed();
    }
  }

  /**
   * Runnable to run when the replay button is clicked, to update the playback position
   */
  private Runnable mUpdateTimeTask = new Runnable() {
    @Override
    public void run() {
      // Stops rescheduling once the stop button or onPause sets mPlayer to null.
      if (mPlayer != null) {
        long currentDuration = mPlayer.getCurrentPosition();
        mAudioDuration.setText("" + DateUtils.milliSecondsToTimer(currentDuration));

        mHandler.postDelayed(this, 100);
      }
    }
  };

  /**
   * Releases the recorder and player without calling stop, freeing the microphone and audio output
   * when the screen leaves the foreground.
   */
  @Override
  public final void onPause() {
    super.onPause();

    if (mRecorder != null) {
      mRecorder.release();
      mRecorder = null;
    }

    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
  }
}
