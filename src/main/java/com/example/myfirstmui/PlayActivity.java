/*
 * Plays a recorded video file passed in the intent and lets the user discard it or upload it.
 * Discarding deletes the file and reopens VideoActivity with the same callBackHtml. Uploading
 * posts the file through HttpManage with flag 11. A successful upload deletes the file and calls
 * playVideo(...) in the first web view whose URL contains callBackHtml, then both activities are
 * closed. escapeJs() makes the server values fit inside single-quoted JavaScript string literals.
 */
package com.example.myfirstmui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PlayActivity extends Activity  implements MediaPlayer.OnPreparedListener,HttpRequestListener {

    private static final String TAG = "PalyActivity";
    private MediaPlayer player;
    private SurfaceView  playSurfaceView;
    private String videoUrl;
    private TextView  cancelBtn;
    private TextView  saveBtn; 
    private String callBackHtml;
    /**
     * Static handle to the live instance; onDestroy clears it only if it still points to this
     * instance.
     */
    public static PlayActivity playActivity;
    private  Dialog mWeiboDialog; 
    private MobilePhoneStateListener phoneStateListener;
    /**
     * Upload endpoint used by the save button.
     */
    public static String urlPath="http://203.0.113.10:8080/jeesite/portal/member/uploadUtil";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //锁定屏幕为竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_play);
        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("videoUrl");
        callBackHtml = intent.getStringExtra("callBackHtml");
        playActivity=this;
        // Registered here so proxy state is current before an upload, and unregistered in
        // onDestroy.
        phoneStateListener = new MobilePhoneStateListener(this);
        //关闭视频界面
        VideoActivity.videoActivity.finish();
        initView();
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	VideoActivity.videoActivity.finish();
    	finish();
    	System.out.println("按下了back键   onBackPressed()");
    	}
        
    private void initView(){
        
        playSurfaceView = this.findViewById(R.id.play_surface_view);
        cancelBtn = this.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Discarding deletes the recording and reopens the recorder with the same
				// callBackHtml.
				// reset() is valid in every state, stop() is not while the player is still preparing.
				player.reset();
				// videoUrl is used as a local file path for playback, deletion and upload.
				File mTargetFile = new File(videoUrl);
		    	if(mTargetFile.exists()){
		    		mTargetFile.delete();
		    	}
		    	//进入下一环节录视频界面
		    	Intent intent = new Intent();
		    	intent.setClass(PlayActivity.this,VideoActivity.class);
		    	intent.putExtra("callBackHtml", callBackHtml);
		    	startActivity(intent);
			}
		});
        saveBtn = this.findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//展示进度条
		    	mWeiboDialog = WeiboDialogUtils.createLoadingDialog(PlayActivity.this, "上传中...");
		    	File mTargetFile = new File(videoUrl);
		    	// Flag 11 is the value action() checks to recognise this upload's result.
		    	HttpManage httpManager = new HttpManage(PlayActivity.this, PlayActivity.this, mTargetFile, 11);
		    	httpManager.setUrl(urlPath);
		    	httpManager.start();
			}
		});
        // One player per activity, reused by play() and released in onDestroy.
        player = new MediaPlayer();
        play();
    }
    
    
    private void play(){
        try{
            Log.d("play:", "");
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(videoUrl);
            Log.d("play:", videoUrl);
            // prepareAsync() returns at once; playback starts in onPrepared(). Any exception in
            // this block is swallowed, so a bad path just shows nothing.
            player.prepareAsync();
            player.setOnPreparedListener(this);
        } catch (Exception e){

        }
    }



    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        // The surface is attached after start(), once preparation has completed.
        player.setDisplay(playSurfaceView.getHolder());
        Log.d(TAG, "run setDisplay");
    }

    @Override
    protected void onDestroy() {
        player.release();
        phoneStateListener.unregister();
        if (playActivity == this) playActivity = null;
        super.onDestroy();
    }
    /**
     * @description 将文件转换成Base64字符串
     */
    public static String fileToBase64(File file) {
        String base64 = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // For a file stream, available() is the remaining byte count, so the array fits the
            // whole file and only the bytes actually read are encoded.
            byte[] bytes = new byte[in.available()];
            int length = in.read(bytes);
            base64 = Base64.encodeToString(bytes, 0, length, Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Null when the file cannot be opened or read.
        return base64;
    }

	private static String escapeJs(String value) {
		// String.valueOf turns a null value into the text "null".
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			// Backslash and both quote kinds are escaped so a value cannot end the literal early,
			// for example it's becomes it\'s.
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003C"); break;
			case '>': sb.append("\\u003E"); break;
			// U+2028 and U+2029 are written as escapes because older JavaScript engines treat them
			// as line breaks inside string literals.
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04X", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void action(int actionCode, String resultStr, int httpFlag) {
		// Every answer closes the loading dialog; only a successful upload with flag 11 is handled.
		WeiboDialogUtils.closeDialog(mWeiboDialog);
		switch(actionCode){
		case HttpRequestListener.EVENT_GET_DATA_SUCCESS:
			if(httpFlag==11)
			{
			    try{
			    	   //读取服务端返回json
			    	   JSONObject resultJson =  JSONObject.parseObject(resultStr);
					   // optSts 1 marks a stored upload; if optSts is missing, unboxing the null
					   // throws, and the catch below only prints the error.
					   if(resultJson.getInteger("optSts")==1)
					   {
						    //上传成功后删除上传视频
					    	File mTargetFile = new File(videoUrl);
					    	if(mTargetFile.exists()){
					    		mTargetFile.delete();
					    	}
					    	ArrayList<IWebview> weblist=SDK.obtainAllIWebview();
							// Only the first web view whose original URL contains callBackHtml
							// gets the call.
							for (int i = 0; i < weblist.size(); i++) {
								System.out.println(weblist.get(i).getOriginalUrl());
							      if(weblist.get(i).getOriginalUrl().contains(callBackHtml)){
							    	  WeiboDialogUtils.closeDialog(mWeiboDialog);
							    	  Log.d( "autoDebug",weblist.get(i).toString());
							    	  // The page must define playVideo(fileUrl, attachPath,
							    	  // videoCover); each value is escaped so it stays one string
							    	  // argument.
							    	  weblist.get(i).evalJS("javascript:playVideo('" +escapeJs(resultJson.getString("fileUrl"))+"','"+ escapeJs(resultJson.getString("attachPath")) +"','"+ escapeJs(resultJson.getString("videoCover")) +"')");
							    	  //关闭视频界面
							    	  VideoActivity.videoActivity.finish();
								      finish();
							    	// This break leaves the for loop, not the switch.
							    	break;
							      }
							}
					   }
					 
					   
			    }catch(Exception e){
			    	e.printStackTrace();
			    }	
			
			}
			break;
		}
	}
}
