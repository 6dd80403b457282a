/*
 * Plays a single audio source, either a local path or a URL, with a new MediaPlayer on each call.
 * The player is prepared synchronously, so play blocks until the source is ready.
 */
package com.cylalix.word.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class NetWorkMusicPlay {
    private static  NetWorkMusicPlay instance;
    
    private MediaPlayer mediaPlayer;
    public static NetWorkMusicPlay getInstance() {
        if(instance == null){
            instance = new NetWorkMusicPlay();
        }
        return instance;                
    }
    
    public void play(Context c,String url){
        Uri.parse(url);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
            mediaPlayer.start();
            
            // The player releases itself once playback ends; on any setup error it is released in
            // the catch instead.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
    }
    
    /**
     * Releases the last player and drops the singleton, so the next getInstance builds a fresh
     * one.
     */
    public void unInit() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        instance = null;
        mediaPlayer = null ;
    }
}
