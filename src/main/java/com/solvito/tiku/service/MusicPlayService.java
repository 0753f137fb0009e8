/*
 * Plays one audio source at a time in a service controlled by broadcasts. The receiver turns PLAY,
 * PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE actions into calls on play, pause, stop, seekTo and
 * stopSelf, and player callbacks report back with PLAY_STATE broadcasts. A worker thread
 * broadcasts the position once a second while the player is playing and otherwise waits on its own
 * monitor; play, seekTo, onPrepared and onDestroy notify it to resume or exit. The receiver writes
 * currentPath, isFromAnaly, totalDuration and startMillis before play uses them.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class MusicPlayService extends Service {

	private InnerReceiver receiver;

	/**
	 * Latest buffering percent from the player, reset to 0 on each new load and used by seekTo to
	 * cap seeks.
	 */
	private int currentPercent =0;

	private Thread workThread;
	/**
	 * isLooper keeps the worker alive, needUpdate allows position broadcasts, and isPause marks a
	 * real pause that play(false) can resume from.
	 */
	private boolean isLooper;
	private boolean needUpdate;
	private boolean isPause;

	private MediaPlayer player;

	private String currentPath = "";

	/**
	 * Milliseconds; read from the player on prepare, or from the intent for clips from analysis.
	 */
	private int totalDuration = 0;
	private  boolean isFromAnaly = false;
	private int startMillis = 0;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion reports playState 4, the same value play sends when loading fails.
				Intent intent = new Intent("com.solvito.zyyaoshi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false tells MediaPlayer the error was not handled, so it then calls
				// the completion listener, which broadcasts playState 4.
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				// For a clip opened from analysis, the duration comes from the intent: playback
				// jumps to startMillis and no duration is broadcast.
				if (isFromAnaly){
					player.seekTo(startMillis);
				}else{
					totalDuration = player.getDuration();
				}

				// Pauses KaoBaPlayManager before this player starts, then wakes the worker so
				// position broadcasts begin for sources prepared asynchronously.
				KaoBaPlayManager.pause();
				player.start();

				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Intent intent = new Intent("com.solvito.zyyaoshi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly){
					intent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(intent);

			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;
				//发送广播，更新界面下载缓冲条件
				Intent intent = new Intent("com.solvito.zyyaoshi.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", currentPercent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {

				// The inner loop broadcasts each second while playing; once playback pauses or
				// ends it falls through to wait, since pause itself does not notify.
				while (isLooper) {
					while (needUpdate && player.isPlaying()) {
						//发送一个广播，界面接收
						Intent intent = new Intent("com.solvito.zyyaoshi.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Here this is the thread object, the same monitor the service locks as
					// workThread, so notify on workThread wakes this wait.
					synchronized (this) {
						try {
							// Checked under the lock: onDestroy's notify may come while the thread sleeps above.
							if (isLooper) this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}
		};

		//启动线程
		workThread.start();

		//动态注册service和Activity通信的广播接收器
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.zyyaoshi.tiku.action.PAUSE");
		filter.addAction("com.solvito.zyyaoshi.tiku.action.STOP");
		filter.addAction("com.solvito.zyyaoshi.tiku.action.PLAY");
		filter.addAction("com.solvito.zyyaoshi.tiku.action.SEEKTO");
		filter.addAction("com.solvito.zyyaoshi.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.zyyaoshi.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.zyyaoshi.tiku.action.ACTIVITY_STOP");

		if (android.os.Build.VERSION.SDK_INT >= 33){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Flags are cleared before the notify so the woken worker leaves both loops instead of
		// waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The player is released only after the worker is told to stop; the receiver is
		// unregistered last.
		player.release();
		unregisterReceiver(receiver);
	}

	/**
	 * 播放媒体文件
	 * @param isOtherMedia: true 加载新的文件，false：继续当前媒体
	 */
	public void play(boolean isOtherMedia) {
		// A paused player resumes in place; every other case resets the player and loads
		// currentPath from scratch.
		if (isPause && !isOtherMedia) {
			player.start();
		} else {
			try {
				player.reset();
				// An empty path leaves the player reset and returns before isPause is cleared or
				// the worker woken.
				if (currentPath.equals("")){
					return;
				}
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths containing "http:" or "https:" prepare asynchronously and start in onPrepared.
				if (currentPath.contains("http:") || currentPath.contains("https:")){
					player.prepareAsync();
				}else{
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A source that fails to load ends like an error: receivers get playState 4.
				Intent intent = new Intent("com.solvito.zyyaoshi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		}
		// Every path but the empty one clears isPause and wakes the worker, which only broadcasts
		// once the player reports playing.
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 暂停播放
	 */
	public void pause() {
		// Pausing an idle player does nothing, so isPause is set only when a pause really
		// happened.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		// Clearing isPause makes the next play(false) reload the source instead of resuming.
		player.stop();
		isPause = false;
	}

	public void seekTo(int msec) {
        int duration = totalDuration;
        // Seeks are capped at the buffered share: 200000 ms buffered to 50% accepts targets below
        // 100000. From analysis, startMillis 30000 plus 60000 at 50% gives 45000.
        int maxduration = totalDuration * currentPercent / 100;
        if (isFromAnaly){
            duration =  startMillis + totalDuration;
            maxduration =  (startMillis + totalDuration) * currentPercent / 100;
        }

		// 本地文件不受缓冲进度限制
		if (!currentPath.contains("http")){
			maxduration = duration;
		}

		// Targets below 0 or at or past the duration are dropped; with duration 200000, a target
		// of 200000 is rejected.
		if (msec < 0 || msec >= duration)
			return;

		if (msec >= maxduration){
			return;
		}

		player.seekTo(msec);
		// A seek while paused also resumes playback and wakes the worker.
		if (isPause) {
			player.start();
			isPause = false;
			synchronized (workThread) {
				try {
					workThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class InnerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
			String action = intent.getAction();
			if("com.solvito.zyyaoshi.tiku.action.PLAY".equals(action)){
				// newmedia defaults to true, so a PLAY without it loads newmediapath.
				boolean isOtherMedia = intent.getBooleanExtra("newmedia",true);

				if(isOtherMedia){
					player.reset();
				}
				if (isOtherMedia){
					currentPath = intent.getStringExtra("newmediapath");
                    // isFromAnaly is read again for each new media, so a normal file leaves
                    // analysis mode and gets totalDuration from onPrepared.
                    isFromAnaly = intent.getBooleanExtra("fromanaly",false);
					if (isFromAnaly){
                        currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration",0);
						startMillis = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(isOtherMedia);

			}
			else if("com.solvito.zyyaoshi.tiku.action.PAUSE".equals(action)){
				pause();
			}
			else if("com.solvito.zyyaoshi.tiku.action.STOP".equals(action)){
				stop();
			}
			else if("com.solvito.zyyaoshi.tiku.action.SEEKTO".equals(action)){
				int currentProgress =  intent.getIntExtra("currentProgress",0);
				seekTo(currentProgress);

			}
			else if ("com.solvito.zyyaoshi.tiku.action.PLAY_STOP_SERVICE".equals(action)){
				// Position broadcasts stop before stopSelf; onDestroy then ends the worker and
				// releases the player.
				needUpdate = false;
				stopSelf();
			}
		}

	}
}
