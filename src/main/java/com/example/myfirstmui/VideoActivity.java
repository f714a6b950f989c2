/*
 * Records camera video into a new .mp4 file in DiskcacheEngine's file directory, with one button
 * that toggles between starting and stopping. The camera is opened in onCreate, and it previews
 * once the surface view's holder reports surfaceCreated. Whether the recorder field is null
 * decides what the button does next. startRecord unlocks the camera for a MediaRecorder, and
 * releaseRecorder relocks it. Stopping hands the file path and callBackHtml to PlayActivity, which
 * can reach this screen through the static videoActivity.
 */
package com.example.myfirstmui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * Records a video with the camera. The control starts recording into a new .mp4 file and, pressed
 * again, stops it and opens PlayActivity on that file.
 */
public class VideoActivity extends Activity implements SurfaceHolder.Callback {

    // The recorder on screen; PlayActivity finishes it.
    public static VideoActivity videoActivity;
    private SurfaceView videoSurfaceView;
    private TextView recordBtn;
    private Camera camera;
    /**
     * Non-null only while a recording runs: a failed start and every stop both reset it through
     * releaseRecorder.
     */
    private MediaRecorder recorder;
    private File videoFile;
    /**
     * Taken from the launching intent and forwarded unchanged to PlayActivity; null if the extra
     * was not given.
     */
    private String callBackHtml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Set first so that PlayActivity can later find and finish this screen.
        videoActivity = this;
        callBackHtml = getIntent().getStringExtra("callBackHtml");
        camera = Camera.open();
        videoSurfaceView = findViewById(R.id.video_surface_view);
        // The preview cannot start until the surface exists, so it starts in surfaceCreated rather
        // than here.
        videoSurfaceView.getHolder().addCallback(this);
        recordBtn = findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecord();
                } else {
                    stopRecord();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A failure is only printed, which leaves the preview off but the screen usable.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startRecord() {
        try {
            // start is called before createTempFile so the target directory exists; createTempFile
            // then picks a unique name such as video123.mp4.
            DiskcacheEngine.start();
            videoFile = File.createTempFile("video", ".mp4", new File(DiskcacheEngine.getFilePath()));
            // MediaRecorder can use the camera only while it is unlocked; releaseRecorder locks it
            // again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder requires sources before the output format, encoders and output file
            // after it, and prepare before start; any other order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setPreviewDisplay(videoSurfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            // The label changes only after start succeeded, so a failed start leaves the record
            // text in place.
            recordBtn.setText(R.string.stop);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure frees the half-built recorder and relocks the camera, so the next tap
            // tries startRecord again.
            releaseRecorder();
        }
    }

    private void stopRecord() {
        recorder.stop();
        releaseRecorder();
        // This screen stays open; the player receives the file as videoUrl along with
        // callBackHtml.
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("videoUrl", videoFile.getAbsolutePath());
        intent.putExtra("callBackHtml", callBackHtml);
        startActivity(intent);
    }

    private void releaseRecorder() {
        // The null check makes repeated calls harmless, for example from onDestroy after a stop.
        if (recorder != null) {
            recorder.release();
            recorder = null;
            camera.lock();
        }
    }

    @Override
    protected void onDestroy() {
        // The recorder is released and the camera relocked before the camera itself is released.
        releaseRecorder();
        camera.release();
        super.onDestroy();
    }
}
