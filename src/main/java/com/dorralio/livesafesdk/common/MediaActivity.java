/*
 * Gives a subclass one way to pick or capture photos, videos and audio and get them back as lists
 * of Media through six abstract success and failure hooks. Each public entry point first asks for
 * runtime permissions under a fixed request code from 10 to 14. If they are already granted, the
 * picker starts at once; after a system prompt, onRequestPermissionsResult replays the same action
 * by its code. Results come back through onActivityResult, which passes them to the matching
 * picker, and the picker callbacks turn the chosen files into Media, compressing photos and
 * converting videos off the main thread.
 */
package com.dorralio.livesafesdk.common;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.iceteck.silicompressorr.SiliCompressor;
import com.iceteck.silicompressorr.videocompression.MediaController;
import com.kbeanie.multipicker.api.AudioPicker;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenAudio;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.tip.Media;
import com.dorralio.livesafesdk.tip.RecordAudioActivity;
import com.dorralio.livesafesdk.utils.FileUtils;
import com.dorralio.livesafesdk.utils.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Used for accessing the gallery and capturing new photos, and video.
 * The generic methods and activity callbacks for fetching media have been moved
 * here. An implementation class then, by extending this class and overriding the
 * callback methods is given a generic api for retrieving media.
 */
public abstract class MediaActivity extends ThemedActivity {

    private CameraImagePicker cameraImagePicker;
    /**
     * The output path that the camera picker returns when a capture starts. It is saved and
     * restored with the instance state, so a picker rebuilt after the activity is recreated can be
     * pointed back at the captured file.
     */
    private String cameraMediaPath;
    private ImagePicker imagePicker;
    private CameraVideoPicker cameraVideoPicker;
    private VideoPicker videoPicker;
    private AudioPicker audioPicker;

    /**
     * Audio recording needs storage and microphone, camera capture needs storage and camera, and
     * gallery access needs storage only.
     */
    String[] audioPermission = {WRITE_EXTERNAL_STORAGE, RECORD_AUDIO};
    protected String[] cameraPermission = {WRITE_EXTERNAL_STORAGE, CAMERA};
    private String[] mediaPermission = {WRITE_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If Permissions.areGranted rejects the results, nothing is started and no failure hook is
        // called, so the subclass gets no notice of a denial.
        if (!Permissions.areGranted(grantResults)) {
            return;
        }
        switch (requestCode) {
            // The codes match the entry points: 10 image gallery, 11 photo, 12 video gallery, 13
            // video capture, 14 audio recording. Code 10 calls pickImage rather than
            // chooseImageFromGallery, so permissions aren't asked for again.
            case 10:
                pickImage();
                break;
            case 11:
                takePhoto();
                break;
            case 12:
                chooseVideoFromGallery();
                break;
            case 13:
                takeVideo();
                break;
            case 14:
                recordAudio();
                break;
        }
    }

    /**
     * Each failure hook receives a message text, and each success hook receives the list built
     * from the chosen files. Photo and video results reach these hooks on the main thread through
     * observeOn.
     */
    protected abstract void onRequestAudioFail(String errorText) ;

    protected abstract void onRequestAudioSuccess(List<Media> mediaList ) ;

    protected abstract void onRequestPhotoFail(String errorText) ;

    protected abstract void onRequestPhotoSuccess(List<Media> mediaList ) ;

    protected abstract void onRequestVideoFail(String errorText);

    protected abstract void onRequestVideoSuccess(
            List<Media> mediaList
    ) ;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled pick or recording reaches no hook.
        if (resultCode == RESULT_OK) {

            // 14 is the audio recording request, the others are the picker library's request codes
            if (requestCode == 14) {
                List<Media> mediaList = new ArrayList<>();
                // The recording activity returns its file path under the filePathExtra key, and
                // data has to be non-null here for that lookup.
                mediaList.add(new Media(Media.MediaType.AUDIO,
                        data.getStringExtra("filePathExtra")));
                onRequestAudioSuccess(mediaList);
            } else if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                // If the activity was recreated while the picker was open, the field is null, so a
                // new picker is built with the same callback before the result is submitted.
                if (imagePicker == null) {
                    createImagePicker();
                }
                imagePicker.submit(data);
            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                if (cameraImagePicker == null) {
                    createCameraImagePicker();
                    // A recreated camera picker does not know where the capture was written, so it
                    // gets the path kept in cameraMediaPath, restored from the saved state if
                    // needed.
                    cameraImagePicker.reinitialize(cameraMediaPath);
                }
                cameraImagePicker.submit(data);
            } else if (requestCode == Picker.PICK_VIDEO_DEVICE) {
                if (videoPicker == null) {
                    createVideoPicker();
                }
                videoPicker.submit(data);
            } else if (requestCode == Picker.PICK_VIDEO_CAMERA) {
                if (cameraVideoPicker == null) {
                    createCameraVideoPicker();
                    cameraVideoPicker.reinitialize(cameraMediaPath);
                }
                cameraVideoPicker.submit(data);
            } else if (requestCode == Picker.PICK_AUDIO) {
                if (audioPicker == null) {
                    audioPicker = new AudioPicker(this);
                    audioPicker.setAudioPickerCallback(audioPickerCallback);
                }
                audioPicker.submit(data);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This can store null when no capture has started; the key is still present, so
        // onRestoreInstanceState copies the null back.
        outState.putString(CAMERA_MEDIA_PATH_KEY, cameraMediaPath);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_MEDIA_PATH_KEY)) {
            cameraMediaPath = savedInstanceState.getString(CAMERA_MEDIA_PATH_KEY);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Chooses which permissions to ask for by what the manifest declares: if CAMERA is declared,
     * the camera set is asked for even for gallery access, and otherwise storage only.
     * Permissions.ask receives two actions. The first shows an explanation dialog whose positive
     * button asks for the same permissions under the same code, so that answer arrives in
     * onRequestPermissionsResult; the second is onGranted, which runs the pick.
     */
    private void askForMediaPermissions(final int requestCode, Action0 onGranted) {
        final String[] permissionToRequest;
        if (Permissions.hasPermissionInManifest(this, CAMERA)) {
            permissionToRequest = cameraPermission;
        } else {
            permissionToRequest = mediaPermission;
        }

        Permissions.ask(this, permissionToRequest, requestCode, new Action0() {
            @Override public void call() {
                new AlertDialog.Builder(MediaActivity.this)
                        .setMessage(getString(R.string.activity_report_tip_request_media_title))
                        .setIcon(R.drawable.ls_earth_icon)
                        .setPositiveButton(
                                getString(R.string.activity_report_tip_request_media_positive_button_title),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Permissions.request(MediaActivity.this, permissionToRequest, requestCode);
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(
                                getString(R.string.activity_report_tip_request_media_negative_button_title),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create()
                        .show();
            }
        }, onGranted);
    }

    /**
     * A new video picker is built on each call, so it always carries the current callback and the
     * disabled extras.
     */
    public final void chooseVideoFromGallery() {
        askForMediaPermissions(12, new Action0() {
            @Override
            public void call() {
                createVideoPicker();
                videoPicker.pickVideo();
            }
        });
    }

    /**
     * Metadata and preview images are turned off because videoPickerCallback only uses each
     * video's original path and size.
     */
    private void createVideoPicker() {
        videoPicker = new VideoPicker(this);
        videoPicker.setVideoPickerCallback(videoPickerCallback);
        videoPicker.shouldGenerateMetadata(false);
        videoPicker.shouldGeneratePreviewImages(false);
    }

    public final void chooseImageFromGallery() {
        askForMediaPermissions(10, new Action0() {
            @Override public void call() {
                pickImage();
            }
        });
    }

    /**
     * Shared by the granted path of chooseImageFromGallery and by the code 10 replay in
     * onRequestPermissionsResult; a new picker is built each time.
     */
    private void pickImage() {
        createImagePicker();
        imagePicker.pickImage();
    }

    private void createImagePicker() {
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(imagePickerCallback);
        // Multiple selection is allowed, so imagePickerCallback can receive several images in one
        // batch; the camera image picker uses the same callback.
        imagePicker.allowMultiple();
        imagePicker.shouldGenerateMetadata(false);
        imagePicker.shouldGenerateThumbnails(false);
    }

    public final void takePhotoWithCamera() {
        useCamera(11, new Action0() {
            @Override
            public void call() {
                takePhoto();
            }
        });
    }


    private void takePhoto() {
        createCameraImagePicker();
        // The picker returns the output path when capture starts, and keeping it here is what lets
        // onActivityResult reinitialize a rebuilt camera picker.
        cameraMediaPath = cameraImagePicker.pickImage();
    }

    private void createCameraImagePicker() {
        cameraImagePicker = new CameraImagePicker(this);
        cameraImagePicker.setImagePickerCallback(imagePickerCallback);
        cameraImagePicker.shouldGenerateMetadata(false);
        cameraImagePicker.shouldGenerateThumbnails(false);
    }

    public final void takeVideoWithCamera() {
        useCamera(13, new Action0() {
            @Override
            public void call() {
                takeVideo();
            }
        });
    }

    private void takeVideo() {
        createCameraVideoPicker();
        // As with photos, the returned path is kept for restoring a rebuilt camera video picker in
        // onActivityResult.
        cameraMediaPath = cameraVideoPicker.pickVideo();
    }

    /**
     * When CAMERA is declared in the manifest, this asks for the camera set with its own
     * explanation dialog and the given request code. Otherwise it goes to askForMediaPermissions,
     * which then asks for storage only.
     */
    private void useCamera(final int requestCode, Action0 onGranted) {
        if (Permissions.hasPermissionInManifest(this, CAMERA)) {
            Permissions.ask(this, cameraPermission, requestCode, new Action0() {
                @Override
                public void call() {
                    new AlertDialog.Builder(MediaActivity.this)
                            .setMessage(getString(R.string.activity_report_tip_request_media_title))
                            .setIcon(R.drawable.ls_earth_icon)
                            .setPositiveButton(
                                    getString(R.string.activity_report_tip_request_media_positive_button_title),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Permissions.request(MediaActivity.this, cameraPermission, requestCode);
                                            dialog.cancel();
                                        }
                                    })
                            .setNegativeButton(
                                    getString(R.string.activity_report_tip_request_media_negative_button_title),
                                    new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create()
                            .show();
                }
            }, onGranted);
        } else {
            askForMediaPermissions(requestCode, onGranted);
        }
    }

    private void createCameraVideoPicker() {
        cameraVideoPicker = new CameraVideoPicker(this);
        // Shares videoPickerCallback with the gallery video picker, so captured and picked videos
        // go through the same size check and conversion.
        cameraVideoPicker.setVideoPickerCallback(videoPickerCallback);
        cameraVideoPicker.shouldGenerateMetadata(false);
        cameraVideoPicker.shouldGeneratePreviewImages(false);
    }

    /**
     * Compresses every chosen image in one callable on the computation scheduler and delivers the
     * whole list once on the main thread. An exception from any image fails the whole batch
     * through onRequestPhotoFail with the throwable's text, and no partial list is delivered.
     */
    private ImagePickerCallback imagePickerCallback = new ImagePickerCallback() {
        @Override public void onImagesChosen(final List<ChosenImage> chosenImages) {
            Observable.fromCallable(new Callable<List<Media>>() {
                        @Override
                        public List<Media> call() throws Exception {
                            List<Media> mediaList = new ArrayList<>();
                            // p counts images from 1 and is added to the parent directory path to
                            // name the compression target, with no separator: images in /a/b give
                            // targets /a/b1, /a/b2 and so on.
                            int p = 0;
                            for (ChosenImage chosenImage : chosenImages) {
                                p++;
                                String path = new File(chosenImage.getOriginalPath()).getParent();
                                // The id is the current millisecond time narrowed to int, so
                                // images handled in the same millisecond get the same id.
                                int chatId = (int) System.currentTimeMillis();
                                SiliCompressor.with(MediaActivity.this);
                                // Compression happens off the main thread, as the video conversion does.
                                String tempPath = SiliCompressor.with(MediaActivity.this).compress(chosenImage.getOriginalPath(), new File(path + String.valueOf(p)));
                                // Every photo starts in the QUEUED upload status.
                                Media media = new Media(chatId, 1, tempPath, Media.MediaType.PHOTO, UploadStatus.QUEUED);
                                mediaList.add(media);
                            }
                            return mediaList;
                        }
                    }
            )
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<Media>>() {
                                   @Override public void call(List<Media> mediaList) {
                                       onRequestPhotoSuccess(mediaList);
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    onRequestPhotoFail(throwable.toString());
                                }
                            }
                    );
        }

        @Override public void onError(String s) {
            onRequestPhotoFail(s);
        }
    };

    private VideoPickerCallback videoPickerCallback = new VideoPickerCallback() {
        // Each video is converted in its own subscription, and the shared list is passed to
        // onRequestVideoSuccess after each conversion finishes. With two videos the subclass
        // therefore gets the same list object twice, first with one item and then with two, in the
        // order the conversions finish.
        @Override public void onVideosChosen(List<ChosenVideo> chosenVideos) {
            final List<Media> mediaList = new ArrayList<>();
            for (final ChosenVideo chosenVideo: chosenVideos) {
                // The first video over the size limit reports the error and ends the loop.
                // Conversions already started for earlier videos keep running and still deliver
                // their results.
                if (FileUtils.checkFileSizeExceedsMax(chosenVideo.getSize())) {
                    onRequestVideoFail(getString(R.string.max_upload_size_error_message));
                    return;
                }

                final String path = new File(chosenVideo.getOriginalPath()).getParent();
                Observable.fromCallable(new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                SiliCompressor.with(MediaActivity.this);
                                MediaController.getInstance().convertVideo(chosenVideo.getOriginalPath(), new File(path));
                                // convertVideo returns nothing used here; the output path is read
                                // from MediaController's static cachedFile after it returns.
                                return MediaController.cachedFile.getPath();
                            }
                        }
                )
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<String>() {
                                       @Override public void call(String tempPath) {
                                           // The id comes from the current millisecond time
                                           // narrowed to int, taken when the conversion result
                                           // arrives on the main thread.
                                           int chatId = (int) System.currentTimeMillis();
                                           Media media = new Media(chatId, 1, tempPath, Media.MediaType.VIDEO, UploadStatus.QUEUED);
                                           mediaList.add(media);
                                           onRequestVideoSuccess(mediaList);
                                       }
                                   },
                                new Action1<Throwable>() {
                                    @Override public void call(Throwable throwable) {
                                        // A conversion error is logged and reported as a failure.
                                        throwable.printStackTrace();
                                        onRequestVideoFail(throwable.toString());
                                    }
                                }
                        );
            }

        }

        @Override public void onError(String s) {
            onRequestVideoFail(s);
        }
    };

    private AudioPickerCallback audioPickerCallback = new AudioPickerCallback() {
        // Audio files are used at their original paths with no compression, and the list is
        // delivered at once on the calling thread, in one batch.
        @Override public void onAudiosChosen(List<ChosenAudio> chosenAudios) {
            List<Media> mediaList = new ArrayList<>();
            for (ChosenAudio chosenAudio : chosenAudios) {
                int chatId = (int) System.currentTimeMillis();
                Media media = new Media(chatId, 1, chosenAudio.getOriginalPath(), Media.MediaType.AUDIO, UploadStatus.QUEUED);
                mediaList.add(media);
            }
            onRequestAudioSuccess(mediaList);
        }

        @Override public void onError(String s) {
            onRequestAudioFail(s);
        }
    };

    /**
     * Bundle key that onSaveInstanceState and onRestoreInstanceState use for cameraMediaPath.
     */
    private static final String CAMERA_MEDIA_PATH_KEY = "cameraMediaPath";

    /**
     * Asks for storage and microphone under code 14, with its own explanation text. Once they are
     * granted, it starts the recording activity for a result under the same code, and
     * onActivityResult checks for 14 before any picker code and reads the recorded path from the
     * returned intent.
     */
    protected final void recordAudio() {
        Permissions.ask(this, audioPermission,
                14,
                new Action0() {
                    @Override
                    public void call() {
                        new AlertDialog.Builder(MediaActivity.this)
                                .setMessage(getString(R.string.activity_report_tip_request_record_title))
                                .setIcon(R.drawable.ls_earth_icon)
                                .setPositiveButton(
                                        getString(R.string.activity_report_tip_request_media_positive_button_title),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Permissions.request(MediaActivity.this, audioPermission,
                                                        14);
                                                dialog.cancel();
                                            }
                                        })
                                .setNegativeButton(
                                        getString(R.string.activity_report_tip_request_media_negative_button_title),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create()
                                .show();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        startActivityForResult(RecordAudioActivity.createIntent(MediaActivity.this), 14);
                    }
                });
    }


}
