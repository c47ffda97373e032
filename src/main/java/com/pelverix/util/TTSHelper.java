/*
 * Drives an iFlytek SpeechSynthesizer for reading text aloud, tracking play, pause and stop in its
 * own PlayStatus field. The constructor registers the app ID and creates the synthesizer,
 * applyParameters then chooses the engine, voice and speed from the settings in ShareRefrenceUtil,
 * and play speaks the text set by setText. release stops and destroys the synthesizer, so the
 * helper cannot be reused afterward. showDownloadDialog offers a download of the speech component
 * through a confirm dialog whose callback passes the URL to MainActivity.downloadFile.
 */
package com.pelverix.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.core.sdk.dialog.ProxyOnClickListener;
import com.core.sdk.utils.NetworkUtil;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperActivity;

import java.io.Serializable;

/**
 * 语音合成帮助类
 */
public class TTSHelper
{

    private static final String TAG = TTSHelper.class.getSimpleName();

    private String text = null;

    private Context context = null;

    /**
     * Changed only by play, stop and pause, not by synthesizer callbacks, so it shows the last
     * command given rather than whether speech has ended.
     */
    private PlayStatus playStatus = PlayStatus.none;

    SynthesizerListener synthesizerListener = null;

    InitListener initListener = null;

    public static enum PlayStatus
    {
        none , playing , paused , stoped ;
    }

    private SpeechSynthesizer synthesizer;

    public TTSHelper(Context context, SynthesizerListener synthesizerListener, InitListener initListener)
    {
        this.context = context;
        this.synthesizerListener = synthesizerListener;
        this.initListener = initListener;
        // 应用程序初始化
        SpeechUtility.getUtility(context).setAppid("YOUR_IFLYTEK_APP_ID");
        // 创建合成对象
        synthesizer = new SpeechSynthesizer(context, initListener);
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public void play()
    {
        // Empty text does nothing and leaves the status unchanged.
        if(!TextUtils.isEmpty(text))
        {
            // 开始合成
            if (playStatus == PlayStatus.paused)
            {
                synthesizer.resumeSpeaking(synthesizerListener);
            } else
            {
                // Stopping first keeps a new utterance from overlapping one still running; the
                // status becomes playing right away, before any callback confirms it.
                stop();
                synthesizer.startSpeaking(text, synthesizerListener);
            }
            playStatus = PlayStatus.playing;
        }
    }

    public void stop()
    {
        synthesizer.stopSpeaking(synthesizerListener);
        playStatus = PlayStatus.stoped;
    }

    public void pause()
    {
        synthesizer.pauseSpeaking(synthesizerListener);
        playStatus = PlayStatus.paused;
    }

    public PlayStatus getPlayStatus()
    {
        return playStatus;
    }

    public void applyParameters()
    {
        int speedNum = ShareRefrenceUtil.getTtsSpeedNum();
        String speakerName = ShareRefrenceUtil.getTtsSpeakerName();

        // Without a network the stored speaker is replaced by the local voice; for example a
        // stored cloud voice when offline still plays through the local engine.
        if (speakerName == null || speakerName.trim().length() == 0 || !NetworkUtil.isAvailable(context))
        {
            speakerName = "local_xiaoyan";
        }
        if (speakerName.trim().equals("local_xiaoyan"))
        {
            // 本地小燕
            synthesizer.setParameter("engine_type", "local");
            synthesizer.setParameter("voice_name", "xiaoyan");
        } else
        {
            synthesizer.setParameter("engine_type", "cloud");
            synthesizer.setParameter("voice_name", speakerName);
        }
        // Speed is passed only when positive; the stored value is at least 10 when set through
        // setTtsSpeedNum and 50 by default.
        if (speedNum > 0)
        {
            synthesizer.setParameter("speed", String.valueOf(speedNum));
        }

        synthesizer.setParameter("pitch", "50");
        synthesizer.setParameter("volume", "50");
        synthesizer.setParameter("stream_type", "3");
    }

    /**
     * Changes only the engine and voice; speed, pitch and volume from applyParameters stay as they
     * were.
     */
    public void useLocalEngine()
    {
        synthesizer.setParameter("engine_type", "local");
        synthesizer.setParameter("voice_name", "xiaoyan");
    }

    public void release()
    {
        // Speech is stopped before the synthesizer is destroyed; no method here can be used
        // afterward because synthesizer is not recreated.
        synthesizer.stopSpeaking(synthesizerListener);
        synthesizer.destory();
    }

    public boolean isPlaying()
    {
        return playStatus == PlayStatus.playing;
    }

    public static void showDownloadDialog(final Context context)
    {
        Bundle bundle = new Bundle();
        // The component URL travels in the bundle and comes back to onOK when the user confirms.
        bundle.putString("url", SpeechUtility.getUtility(context).getComponentUrl());
        SupperActivity.showConfirmDialog(context,
                "讯飞下载",
                "下载后就可以语音朗读了",
                bundle,
                new MyDialogCallback());
    }

    /**
     * Has no fields, so it holds no reference to a context or activity.
     */
    private static class MyDialogCallback implements ProxyOnClickListener.DialogCallBack , Serializable
    {


        @Override
        public void onOK(Bundle bundle)
        {
            // Downloads the component from the bundle's URL under the file name
            // "SpeechService.apk"; cancelling does nothing.
            MainActivity.downloadFile(bundle.getString("url"), "SpeechService.apk");
        }

        @Override
        public void onCancel(Bundle bundle)
        {

        }
    }

}
