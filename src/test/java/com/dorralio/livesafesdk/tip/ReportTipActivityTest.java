/*
 * Runs tip reporting end to end under Robolectric against a REST server that SdkRun starts per
 * test, whose JSON state the tests read back. Before each test the SDK singletons are cleared, the
 * server started and a session opened with location, camera, storage and audio permissions
 * granted; afterwards RxJava hooks are reset and the server stopped. Tips are submitted through
 * ReportTipActivity, and because Robolectric only records started services, runUploadService
 * builds and starts RetryingTipUploadService by hand. The tests then poll with SdkRun.waitFor for
 * tips, media, notifications, tracking state and MediaTable statuses, covering attachments,
 * abandon analytics, emergency tracking and failed uploads with retry and cancel.
 */
package com.dorralio.livesafesdk.tip;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.UploadStatus;
import com.dorralio.livesafesdk.emergency.TrackedEvents;
import com.dorralio.livesafesdk.utils.Prefs;
import com.dorralio.livesafesdk.view.dialog.TipSubmitSuccessDialog;
import com.dorralio.locationtracker.LocationRequestHelper;
import com.dorralio.locationtracker.RequestingType;
import com.google.gson.JsonArray;
import com.welbemex.zensarix.ZensaRixWrapperActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.zensarix.analytics.AnalyticsManager;
import com.zensarix.analytics.AnalyticsWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import rx.subjects.PublishSubject;
import standin.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTipActivityTest {

    /**
     * Set in startSession and stopped in stopServer; the null check there covers a setup that
     * threw before the assignment.
     */
    private RestServer server;
    private Application app;

    @Before
    public void startSession() throws Exception {
        // Clearing here and again in stopServer keeps SDK state from one test out of the next.
        SdkRun.clearSingletons();
        server = SdkRun.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        // Opened last, once the server is running and the permissions are granted.
        SdkRun.startSession(app);
    }

    @After
    public void stopServer() {
        // Undoes the TestScheduler hook set in failedUploadNotifiesAndRetryUploadsAgain, so later
        // tests get the normal computation scheduler.
        RxJavaHooks.reset();
        if (server != null) server.stop();
        SdkRun.clearSingletons();
    }

    /**
     * A tip of the first type, with a gallery photo and a recording, reaches the stand-in with
     * its location, anonymous, and each file with its type; the success dialog shows.
     */
    @Test
    public void reportsTipWithPhotoAndAudio() throws Exception {
        // The first event type of the session's organization; its value is checked as eventTypeId
        // in the uploaded tip.
        TipType type = ZensaRixSDK.getInstance().organization.eventTypes.get(0);
        ReportTipActivity activity = Robolectric.buildActivity(ReportTipActivity.class,
                ReportTipActivity.createIntent(app, type)).setup().get();
        ((EditText) activity.findViewById(R.id.etDescription)).setText("Broken window at the library");
        // Sends a GPS fix through the shadow LocationManager; its latitude must show up in the
        // tip's location.
        simulateFix(LocationManager.GPS_PROVIDER, 40.7128, -74.0060);

        // The gallery hands back the photo the user chose, the recorder its file.
        activity.onChoosePhoto(null);
        // onChoosePhoto starts a picker for a result; the test answers it with a file URI to an
        // 8x8 JPEG written by photo().
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo(new File(app.getFilesDir(), "window.jpg")))));
        activity.onRecordAudio(null);
        ShadowActivity.IntentForResult record = shadowOf(activity).getNextStartedActivityForResult();
        // The recorder must be started as RecordAudioActivity, the screen whose result extra the
        // test then sends back.
        assertEquals(RecordAudioActivity.class.getName(), record.intent.getComponent().getClassName());
        File audio = new File(app.getFilesDir(), "voice.aac");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[]{0x21, 0x10, 0x05, 0x20});
        }
        shadowOf(activity).receiveResult(record.intent, Activity.RESULT_OK,
                new Intent().putExtra("filePathExtra", audio.getPath()));
        // Files are attached asynchronously, so the test waits until mediaList holds both before
        // submitting.
        SdkRun.waitFor(() -> attached(activity) == 2);

        activity.onSubmit(null);
        // onSubmit only starts the upload service; the test has to run it itself.
        runUploadService();
        // Waits until the tip and both its media entries are on the server, since the tip can be
        // there before its files.
        SdkRun.waitFor(() -> tips().size() == 1 && tips().get(0).getAsJsonObject().getAsJsonArray("media").size() == 2);

        JsonObject tip = tips().get(0).getAsJsonObject();
        assertEquals("Broken window at the library", tip.get("description").getAsString());
        assertEquals(type.value, tip.get("eventTypeId").getAsInt());
        // A tip from createIntent goes up anonymous; the emergency message test checks that its
        // tip does not.
        assertTrue(tip.get("anonymous").getAsBoolean());
        assertEquals(40.7128, tip.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-6);
        List<String> types = new ArrayList<>();
        for (JsonElement m : tip.getAsJsonArray("media")) {
            types.add(m.getAsJsonObject().get("fileName").getAsString() + " " + m.getAsJsonObject().get("contentType").getAsString());
        }
        // The server holds fixed names per type, not the local names window.jpg and voice.aac;
        // passing types.toString() shows the whole list if either is missing.
        assertTrue(types.toString(), types.contains("image.jpg image/jpeg") && types.contains("ls_audio.aac audio/aac"));
        // The success dialog appears asynchronously after the upload.
        SdkRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipSubmitSuccessDialog);
    }

    /** Leaving a half-written tip asks first; leaving reports the abandon label. */
    @Test
    public void leavingHalfWrittenTipAsksAndReportsAbandon() {
        List<String> events = new ArrayList<>();
        // Collects each reported event as "action label" so the abandon label can be matched
        // whole.
        AnalyticsManager.Companion.getAnalyticsManager().addWrapper(new AnalyticsWrapper() {
            @Override
            public void reportEvent(String action, String label, String category) {
                events.add(action + " " + label);
            }

            @Override
            public void reportScreen(String screenName) {
            }
        });
        ReportTipActivity activity = Robolectric.buildActivity(ReportTipActivity.class,
                ReportTipActivity.createIntent(app, ZensaRixSDK.getInstance().organization.eventTypes.get(0))).setup().get();
        ((EditText) activity.findViewById(R.id.etDescription)).setText("Someone is");

        // With text in the description, back shows a warning instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.activity_report_tip_popup_exit_msg), shadowOf(warning).getMessage());
        // The positive button confirms leaving, which finishes the activity and reports the event.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SdkRun.waitFor(activity::isFinishing);
        // The label carries userEntry, translateAttempts and missedTip in this order for a tip
        // left with text typed and no translation tried.
        assertTrue(events.contains("tipAbandon userEntry:true translateAttempts:0 missedTip:true"));
    }

    /**
     * The emergency message reaches the stand-in and switches tracking to ACTIVE for its event,
     * with notification 600; its Stop brings tracking back to passive.
     */
    @Test
    public void emergencyMessageTracksUntilStopped() throws Exception {
        ReportTipActivity activity = Robolectric.buildActivity(ReportTipActivity.class,
                ReportTipActivity.createEmergencyMessageIntent(app, "I need help at the north gate")).setup().get();
        activity.onSubmit(null);
        runUploadService();
        // Tracking is switched on asynchronously once the upload has gone through.
        SdkRun.waitFor(() -> ZensaRixSDK.getInstance().isEmergencyTracking());

        JsonObject tip = tips().get(0).getAsJsonObject();
        assertEquals("I need help at the north gate", tip.get("description").getAsString());
        assertFalse(tip.get("anonymous").getAsBoolean());
        Prefs.with(app);
        // Prefs.with sets the context Prefs.read uses; the tracked ids are stored as one pref
        // string that TrackedEvents.fromPrefString turns into a map keyed by event id.
        assertTrue(TrackedEvents.fromPrefString(Prefs.read("preferencesTrackedEventIds")).containsKey(tip.get("eventId").getAsInt()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification tracking = shadowOf(notifications).getNotification(600);
        assertNotNull(tracking);

        // The tracking notification's first action is Stop; sending it should empty the stored ids
        // and remove notification 600.
        tracking.actions[0].actionIntent.send();
        SdkRun.waitFor(() -> LocationRequestHelper.getRequestingType(app) == RequestingType.PASSIVE);
        assertEquals("", Prefs.read("preferencesTrackedEventIds"));
        assertNull(shadowOf(notifications).getNotification(600));
    }

    /**
     * With notifications off the wrapper opens the emergency message under request 6; its
     * RESULT_OK brings tracking back to passive.
     */
    @Test
    public void emergencyResultSixStopsTracking() {
        // Notifications are disabled so the wrapper opens the emergency message screen for a
        // result.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ZensaRixWrapperActivity wrapper = Robolectric.buildActivity(ZensaRixWrapperActivity.class,
                new Intent().putExtra("emergencyMessage", "")).setup().get();
        ShadowActivity.IntentForResult emergency = shadowOf(wrapper).getNextStartedActivityForResult();
        assertEquals(6, emergency.requestCode);
        // Set to ACTIVE by hand so the change to PASSIVE can only come from the result.
        LocationRequestHelper.setRequestingType(app, RequestingType.ACTIVE);

        // The result is sent with no data intent; only the request code and RESULT_OK matter here.
        shadowOf(wrapper).receiveResult(emergency.intent, Activity.RESULT_OK, null);
        SdkRun.waitFor(() -> LocationRequestHelper.getRequestingType(app) == RequestingType.PASSIVE);
    }

    /**
     * A refused tip is retried, then the failed-upload notification shows; its Retry uploads the
     * tip again.
     */
    @Test
    public void failedUploadNotifiesAndRetryUploadsAgain() throws Exception {
        // Retry delays on the computation scheduler now pass only when this clock is advanced.
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        String token = ZensaRixSDK.getInstance().user.authToken;
        // The saved token is restored before Retry; until then the server refuses the tip.
        ZensaRixSDK.getInstance().user.authToken = "expired";
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ReportTipActivity activity = Robolectric.buildActivity(ReportTipActivity.class,
                ReportTipActivity.createIntent(app, ZensaRixSDK.getInstance().organization.eventTypes.get(0))).setup().get();
        ((EditText) activity.findViewById(R.id.etDescription)).setText("Car alarm all night");

        activity.onSubmit(null);
        runUploadService();
        // Each poll moves virtual time on by 30 s, stepping through the retry delays until the
        // failure notification is shown.
        SdkRun.waitFor(() -> {
            clock.advanceTimeBy(30, TimeUnit.SECONDS);
            return shadowOf(notifications).getNotification(2147483644) != null;
        });
        // Nothing reached the server while the token was expired.
        assertEquals(0, tips().size());

        ZensaRixSDK.getInstance().user.authToken = token;
        // The token is valid again, so the upload started by Retry is accepted.
        shadowOf(notifications).getNotification(2147483644).actions[0].actionIntent.send();
        // Retry starts the service asynchronously; the test waits for the start and then runs it.
        SdkRun.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runUploadService();
        SdkRun.waitFor(() -> tips().size() == 1);
        assertEquals("Car alarm all night", tips().get(0).getAsJsonObject().get("description").getAsString());
    }

    /**
     * Photos chosen in the gallery reach the activity on the main thread, which their compression
     * leaves free: they are attached once compressed.
     */
    @Test
    public void choosingPhotosLeavesMainThreadFree() throws Exception {
        ReportTipActivity activity = Robolectric.buildActivity(ReportTipActivity.class,
                ReportTipActivity.createIntent(app, ZensaRixSDK.getInstance().organization.eventTypes.get(0))).setup().get();
        List<ChosenImage> chosen = new ArrayList<>();
        for (String name : new String[]{"door.jpg", "car.jpg"}) {
            ChosenImage image = new ChosenImage();
            image.setOriginalPath(photo(new File(app.getFilesDir(), name)).getPath());
            chosen.add(image);
        }
        // The picker callback is read by reflection so its result can be delivered directly on the
        // test's main thread.
        ImagePickerCallback picker = org.robolectric.util.ReflectionHelpers.getField(activity, "imagePickerCallback");
        picker.onImagesChosen(chosen);
        // Zero right after the call shows compression did not run on the calling thread.
        assertEquals(0, attached(activity));
        SdkRun.waitFor(() -> attached(activity) == 2);
    }

    /**
     * Of two recordings the first is refused by the server (its upload goes with an expired
     * sign-in): it is marked failed, and the second still reaches the stand-in.
     */
    @Test
    public void failedFileLetsLaterFilesUpload() throws Exception {
        File refused = new File(app.getFilesDir(), "first.aac");
        // Only the first recording goes up with the expired token.
        int tipId = reportRecordings(Arrays.asList(refused), refused, new File(app.getFilesDir(), "second.aac"));
        // The tip ends with one media entry, the second recording.
        SdkRun.waitFor(() -> tips().get(0).getAsJsonObject().getAsJsonArray("media").size() == 1);
        // The refused file is kept in MediaTable under FAILED rather than dropped.
        SdkRun.waitFor(() -> MediaTable.getInstance().getByTipIdAndStatus(tipId, UploadStatus.FAILED).size() == 1);
        assertEquals(refused.getPath(), MediaTable.getInstance().getByTipIdAndStatus(tipId, UploadStatus.FAILED).get(0).getFilePath());
    }

    /**
     * Both recordings are refused: each failure notification cancels its own file's upload, the
     * older one the first file.
     */
    @Test
    public void eachFailedFileKeepsItsOwnNotification() throws Exception {
        File first = new File(app.getFilesDir(), "first.aac");
        File second = new File(app.getFilesDir(), "second.aac");
        int tipId = reportRecordings(Arrays.asList(first, second), first, second);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for both FAILED rows and both Cancel actions, since the notifications can appear
        // after the statuses change.
        SdkRun.waitFor(() -> MediaTable.getInstance().getByTipIdAndStatus(tipId, UploadStatus.FAILED).size() == 2
                && cancels(notifications).size() == 2);

        List<String> files = new ArrayList<>();
        for (PendingIntent cancel : cancels(notifications)) {
            // Each Cancel action's saved intent carries its Media under EXTRA_MEDIA.
            files.add(((Media) shadowOf(cancel).getSavedIntent().getParcelableExtra(MediaActionIntentReceiver.EXTRA_MEDIA)).getFilePath());
        }
        // cancels() sorts by notification id, so the first file's notification must have the lower
        // id.
        assertEquals(Arrays.asList(first.getPath(), second.getPath()), files);
        // Cancelling the first file's upload leaves only the second one failed.
        cancels(notifications).get(0).send();
        SdkRun.waitFor(() -> MediaTable.getInstance().getByTipIdAndStatus(tipId, UploadStatus.FAILED).size() == 1);
        assertEquals(second.getPath(), MediaTable.getInstance().getByTipIdAndStatus(tipId, UploadStatus.FAILED).get(0).getFilePath());
    }

    /**
     * Reports a tip with these recordings; the upload of each refused one goes with an expired
     * sign-in. Answers the tip's event id once the tip is on the stand-in.
     */
    private int reportRecordings(List<File> refused, File... recordings) throws Exception {
        ReportTipActivity activity = Robolectric.buildActivity(ReportTipActivity.class,
                ReportTipActivity.createIntent(app, ZensaRixSDK.getInstance().organization.eventTypes.get(0))).setup().get();
        ((EditText) activity.findViewById(R.id.etDescription)).setText("Loud fight upstairs");
        // Each file is written and then returned as a recorder result, one request per recording.
        for (File audio : recordings) {
            try (FileOutputStream out = new FileOutputStream(audio)) {
                out.write(new byte[]{0x21, 0x10, 0x05, 0x20});
            }
            activity.onRecordAudio(null);
            ShadowActivity.IntentForResult record = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(record.intent, Activity.RESULT_OK,
                    new Intent().putExtra("filePathExtra", audio.getPath()));
        }
        // All recordings must be attached before submitting, or some would be left out of the
        // upload.
        SdkRun.waitFor(() -> attached(activity) == recordings.length);
        // Each upload announces its start just before its request.
        String token = ZensaRixSDK.getInstance().user.authToken;
        // The subject is read by reflection from MediaTable.init(app); each upload start swaps the
        // token, so only files in refused go up with "expired".
        PublishSubject<Media> starts = org.robolectric.util.ReflectionHelpers.getField(
                MediaTable.init(app), "uploadStartSubject");
        starts.subscribe(media -> ZensaRixSDK.getInstance().user.authToken
                = refused.contains(new File(media.getFilePath())) ? "expired" : token);

        activity.onSubmit(null);
        runUploadService();
        SdkRun.waitFor(() -> tips().size() == 1);
        // The event id is the tip id that the MediaTable status queries use.
        return tips().get(0).getAsJsonObject().get("eventId").getAsInt();
    }

    /** The Cancel actions of the failed-file notifications, oldest first. */
    private static List<PendingIntent> cancels(NotificationManager notifications) {
        // Keyed by notification id, so values() come back in ascending id order.
        TreeMap<Integer, PendingIntent> cancels = new TreeMap<>();
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            Notification.Action[] actions = shown.getNotification().actions;
            // Notifications without actions, or whose first action is not a cancel, are skipped.
            if (actions != null && MediaActionIntentReceiver.ACTION_EVENT_CANCEL.equals(shadowOf(actions[0].actionIntent).getSavedIntent().getAction())) {
                cancels.put(shown.getId(), actions[0].actionIntent);
            }
        }
        return new ArrayList<>(cancels.values());
    }

    /** Plays the system's part: Robolectric records the started service without running it. */
    private void runUploadService() {
        Intent upload = shadowOf(app).getNextStartedService();
        // ZensaRixService starts can come first in the queue and are passed over.
        while (upload.getComponent().getClassName().equals("com.welbemex.zensarix.ZensaRixService")) {
            upload = shadowOf(app).getNextStartedService();
        }
        assertEquals(RetryingTipUploadService.class.getName(), upload.getComponent().getClassName());
        // Runs the service on the captured intent with flags 0 and start id 1.
        Robolectric.buildService(RetryingTipUploadService.class, upload).create().startCommand(0, 1);
    }

    private void simulateFix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix gets an accuracy of 5 m and the current time, so it reads as a fresh location.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        SdkRun.waitFor(() -> true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private static File photo(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 bitmap saved as JPEG at quality 90, so the file decodes as a real image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int attached(ReportTipActivity activity) {
        // mediaList is read by reflection; its size is the number of files attached.
        return ((List<?>) org.robolectric.util.ReflectionHelpers.getField(activity, "mediaList")).size();
    }

    private JsonArray tips() {
        // The tips array of the server's JSON state, read fresh on each call so polling sees new
        // uploads.
        return SdkRun.state(server).getAsJsonArray("tips");
    }
}
