/*
 * Shows a video at the position and size given in a JSON command, inside a layout added to the
 * root frame layout that initSDK fetches, and removes it on a close command. The layout and
 * VideoView are created once and reused until removeVideo drops them. Activity pause and resume
 * pause and restart any shown video.
 */
package com.raldetia.egret.sdk.bjd;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

public class BjdVideoView extends SDKSup {
    public static final String TAG = "VIDEOVIEW";
    public static final String SDK_NAME = "VIDEOVIEW";

    private FrameLayout rootLayout = null;
    private RelativeLayout videoLayout = null;
    private VideoView videoView = null;
    private MediaController videoMc = null;

    public BjdVideoView() {
        this.setSdkName(SDK_NAME);
    }

    @Override
    public boolean initSDK() {
        rootLayout = SDKManager.getInstance().nativeAndroid.getRootFrameLayout();
        return true;
    }

    @Override
    public boolean exeSDKFun(int cmd, SDKBean sdkBean) {
        if (cmd == SDKManager.SDKCOMND_TYPE_PLAY_VIDEO) {
            playVideo(sdkBean.getCmdJson());
        } else if (cmd == SDKManager.SDKCOMND_TYPE_CLOSE_VIDEO) {
            removeVideo();
        }
        // Returns false for every command, handled or not.
        return false;
    }

    public void playVideo(JSONObject json) {
        if (json == null) {
          return;
        }
        // Fallback geometry. Keys are read in the order url, x, y, width, height, and the first
        // missing key stops reading. So JSON without 'y' keeps y 66, width 862 and height 485 even
        // when those keys are given.
        String url = "";
        int x = 350;
        int y = 66;
        int width = 862;
        int height = 485;

        try {
            url = json.getString("url");
            x = json.getInt("x");
            y = json.getInt("y");
            width = json.getInt("width");
            height = json.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Activity context = SDKManager.getInstance().getMainActivity();
        // Position and size take effect only when the layout is first created; later calls with
        // other values play in the existing frame.
        if (videoLayout == null) {
            videoLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams vllp = new RelativeLayout.LayoutParams(width, height);
            vllp.setMargins(x, y, 0,0);
            videoLayout.setLayoutParams(vllp);
            rootLayout.addView(videoLayout);
        }

        if (videoView == null) {
            videoView = new VideoView(context);
            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(width, height);
            videoView.setLayoutParams(vlp);
            videoLayout.addView(videoView);

            videoMc = new MediaController(context);
            videoView.setMediaController(videoMc);
        }
        // On completion the controls show for 10000 ms and playback rewinds to the start without
        // playing again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoMc.show(10000);
                videoView.seekTo(0);
            }
        });
        Uri uri = Uri.parse(url);
        videoView.setVideoURI(uri);
        videoView.start();
    }

    public void removeVideo() {
        // Clears both references so the next playVideo builds a new layout using that call's
        // geometry.
        if (videoLayout != null && videoView != null) {
            rootLayout.removeView(videoLayout);
            videoLayout = null;
            videoView = null;
        }
    }

    @Override
    public void activityOnPause() {
        super.activityOnPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void activityOnResume() {
        super.activityOnResume();
        if (videoView != null) {
            videoView.start();
        }
    }
}
