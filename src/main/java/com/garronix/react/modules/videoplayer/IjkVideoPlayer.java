/*
 * Wraps an IjkMediaPlayer for a React Native video module, tracks its own playback state and
 * reports each change to JavaScript as an event. Callers set a URL with setDataSource and then
 * call prepare. The player listeners keep the state at PREPARING until the first rendered frame,
 * then pause and move to PREPARED, where playback waits for start(). start() and pause() check the
 * current state and emit INVALID_OPERATION when the move is not allowed. Two runnables on the
 * background handler read the shared state: one reports progress each second while playing, the
 * other fires 10 seconds after preparing or starting to flag a stall. An attached SimpleVideoView
 * supplies the surface, receives layout updates and is the event target; without one, events are
 * broadcast.
 */
package com.garronix.react.modules.videoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Surface;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.AbstractMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoPlayer implements PlayerControl, LifecycleEventListener {

  /**
   * Delay before timeoutChecker runs; every setPreparing call restarts it, so it also sets when
   * the check after start happens.
   */
  private static final long PREPARING_TIMEOUT_MS = 10000L;

  /**
   * State values held in the state field; the PlayerStateListener receives these raw ints as the
   * old and new state.
   */
  private static final int STATE_ERROR = -1;
  private static final int STATE_IDLE = 0;
  private static final int STATE_PREPARING = 1;
  private static final int STATE_PREPARED = 2;
  private static final int STATE_PLAYING = 3;
  private static final int STATE_PAUSED = 4;
  private static final int STATE_BUFFERING = 5;
  private static final int STATE_BUFFERING_PAUSED = 6;
  // also set after release
  private static final int STATE_COMPLETED = 7;

  /**
   * Source of playerId: each construction takes the next value, starting at 0, and release does
   * not give the value back.
   */
  private static int instanceCounter = 0;
  private final int playerId;

  public static final String TAG = "RNXVideoPlayer";

  /**
   * 记住播放器实例
   */
  public static final SparseArray<IjkVideoPlayer> INSTANCES = new SparseArray<>();

  private final ReactApplicationContext reactContext;
  /**
   * Volatile because player callbacks write it while runnables on the background handler and the
   * control calls read it; every change goes through setState.
   */
  private volatile int state = STATE_IDLE;
  private boolean prepared = false;
  private AudioManager audioManager;
  private AbstractMediaPlayer mediaPlayer;
  private SimpleVideoView videoView;
  private PlayerStateListener stateListener = null;

  private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
    // The player's prepared callback is not yet reported to JS as PREPARED; the state stays
    // PREPARING until the first frame renders (see infoListener), and the layout is refreshed here
    // because the video size is now known.
    @Override public void onPrepared(IMediaPlayer mp) {
      logStatus("video_prepared_but_no_first_frame");
      setState(STATE_PREPARING);
      if (videoView != null) {
        videoView.updateLayout(true);
      }
    }
  };
  private IMediaPlayer.OnVideoSizeChangedListener videoSizeListener =
      new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
            int sar_num, int sar_den) {
        }
      };
  private IMediaPlayer.OnCompletionListener completionListener =
      new IMediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(IMediaPlayer mp) {
          logStatus("completion");
          setState(STATE_COMPLETED);
          completed = true;
          sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.COMPLETED);
        }
      };

  private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
    @Override public boolean onError(IMediaPlayer mp, int what, int extra) {
      logStatus("onError", "what", what, "extra", extra);
      setState(STATE_ERROR);
      // One specific code is reported as INVALID_OPERATION and all others as UNKNOWN, both with
      // the raw what and extra values; returning true marks the error handled.
      if (what == -38) {
        sendErrorEvent(JSEvents.Name.ERROR_UPDATE, JSEvents.Error.INVALID_OPERATION, "what", "" + what, "extra",
            "" + extra);
        return true;
      }

      sendErrorEvent(JSEvents.Name.ERROR_UPDATE, JSEvents.Error.UNKNOWN, "what", "" + what, "extra", "" + extra);
      return true;
    }
  };

  private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
    @Override public boolean onInfo(IMediaPlayer mp, int what, int extra) {
      logStatus("stateChange", "what", what, "extra", extra);
      switch (what) {
        case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
          // The first rendered frame ends preparation: the player is paused so it does not play on
          // before start(), and only then is JS told PREPARED; later render starts in other states
          // are ignored.
          if (IjkVideoPlayer.this.state == STATE_PREPARING) {
            mediaPlayer.pause();
            sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.PREPARED);
            setState(STATE_PREPARED);
            logStatus("prepared_all");
          }
          break;
        case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
          // Buffering is reported only while playing: JS does not see BUFFERING before PREPARED,
          // and a paused player does not report PLAYING at the following BUFFERING_END.
          if (state == STATE_PLAYING) {
            sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.BUFFERING);
            setState(STATE_BUFFERING);
          }
          break;
        case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
          // Only BUFFERING resumes to PLAYING. BUFFERING_PAUSED stays paused until start() is
          // called.
          if (state == STATE_BUFFERING) {
            sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.PLAYING);
            setState(STATE_PLAYING);
          }
          break;
        case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
          // Rotation in degrees taken from extra; SimpleVideoView swaps the video's width and
          // height for 90 and 270 when fitting.
          rotation = extra;
          if (videoView != null) {
            videoView.updateLayout(true);
          }
          break;
        default:
          break;
      }
      return true;
    }
  };

  private IMediaPlayer.OnSeekCompleteListener seekCompleteListener =
      new IMediaPlayer.OnSeekCompleteListener() {
        @Override public void onSeekComplete(IMediaPlayer mp) {
          logStatus("onSeekComplete");
        }
      };

  private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener =
      new IMediaPlayer.OnBufferingUpdateListener() {
        @Override public void onBufferingUpdate(IMediaPlayer mp, int percent) {
          // Each percentage report is forwarded as a BUFFERING_UPDATE event with the percent as
          // progress, whatever the current state.
          logStatus("onBufferingUpdate", "what", percent);
          sendPlayEvent(JSEvents.Name.BUFFERING_UPDATE, JSEvents.Play.BUFFERING, "progress", "" + percent);
        }
      };

  /**
   * True from prepare until startPlayback; timeoutChecker reads it to pick which stall to test.
   */
  private AtomicBoolean preparing = new AtomicBoolean(false);

  private Runnable timeoutChecker = new Runnable() {
    // Runs once, 10 seconds after the latest setPreparing call. While preparing, it raises an
    // error if the first frame never arrived; after start, it raises one if the player says it is
    // playing but its position has not moved past 0.
    @Override public void run() {
      if (preparing.get()) {
        if (state == STATE_PREPARING) {
          logStatus("preparing_timeout");
          sendErrorEvent(JSEvents.Name.ERROR_UPDATE, JSEvents.Error.UNKNOWN, "remark", "preparing_timeout");
        }
      } else {
        if (state == STATE_PLAYING && mediaPlayer.isPlaying()
            && mediaPlayer.getCurrentPosition() <= 0) {
          logStatus("playing_blocked");
          sendErrorEvent(JSEvents.Name.ERROR_UPDATE, JSEvents.Error.UNKNOWN, "remark", "playing_blocked");
        }
      }
    }
  };

  private String url;

  private boolean completed = false;

  /**
   * Last position sent by progressUpdater; -1 means nothing has been sent since the loop last
   * stopped, so the first tick after a restart always reports.
   */
  private long lastPosition = -1;

  private Runnable progressUpdater = new Runnable() {
    // Reposts itself every 1000 ms while PLAYING or BUFFERING and sends the position only when it
    // changed, so a position of 5000 on two ticks is reported once. Any other state ends the loop;
    // in COMPLETED with the completed flag set, the duration is sent as the last progress value so
    // JS sees the end reached.
    @Override public void run() {
      logStatus("progress", "progress", mediaPlayer.getCurrentPosition());
      if (state == STATE_COMPLETED) {
        if (completed) {
          sendPlayEvent(JSEvents.Name.PROGRESS_UPDATE, JSEvents.Play.PLAYING, "progress",
              mediaPlayer.getDuration() + "");
          logStatus("progress", "percent", mediaPlayer.getDuration());
        }
        lastPosition = -1;
      } else if (state == STATE_PLAYING || state == STATE_BUFFERING) {
        // Reposted before the position is read, so the early return for an unchanged position
        // still keeps the loop alive.
        ThreadUtils.getBackgroundHandler().postDelayed(this, 1000);
        long position = mediaPlayer.getCurrentPosition();
        if (lastPosition == position) {
          return;
        } else {
          lastPosition = position;
        }
        sendPlayEvent(JSEvents.Name.PROGRESS_UPDATE, JSEvents.Play.PLAYING, "progress", position + "");
      } else {
        lastPosition = -1;
      }
    }
  };

  private int rotation;

  /**
   * Registers for host lifecycle so that onHostDestroy releases the player, then sets every
   * listener before any source exists and registers the instance under its id. No view is attached
   * yet, so the DEFAULT status event is broadcast.
   */
  public IjkVideoPlayer(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
    reactContext.addLifecycleEventListener(this);
    audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);

    mEventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

    mediaPlayer = new IjkMediaPlayer();
    mediaPlayer.setOnPreparedListener(preparedListener);
    mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
    mediaPlayer.setOnCompletionListener(completionListener);
    mediaPlayer.setOnErrorListener(errorListener);
    mediaPlayer.setOnInfoListener(infoListener);
    mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
    mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);

    playerId = instanceCounter++;
    INSTANCES.put(playerId, this);

    logStatus("CreateVideoPlayer");
    sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.DEFAULT);
  }

  public int getPlayerId() {
    return playerId;
  }

  public void attachVideoView(SimpleVideoView view) {
    videoView = view;
    // The surface callback runs at once if the view's surface already exists, otherwise when its
    // texture first becomes available.
    videoView.attachVideoPlayer(this, new SimpleVideoView.SurfaceReadyListener() {
      @Override public void onSurfaceReady(Surface surface) {
        if (mediaPlayer != null) {
          mediaPlayer.setSurface(surface);
        }
      }
    });
    logStatus("bindVideoView", "VideoVidew", view.hashCode());
  }

  /**
   * Only stores the URL; prepare parses it and hands it to the player.
   */
  @Override public void setDataSource(String videoUrl) {
    this.url = videoUrl;

    logStatus("sendPlayUrl");
  }

  @Override public void prepare() {
    // Audio focus is requested and the source set before prepareAsync. The state change, the
    // PREPARING event and the timeout happen only if none of these throws; any exception is
    // reported as PREPARE_ERROR and leaves the state as it was.
    try {
      logStatus("prepare");
      audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setDataSource(this.reactContext, Uri.parse(this.url));
      mediaPlayer.prepareAsync();
      setState(STATE_PREPARING);
      sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.PREPARING);
      setPreparing(true);
    } catch (Exception e) {
      logStatus("invalidate source", "exception", e);
      sendErrorEvent(JSEvents.Name.ERROR_UPDATE, JSEvents.Error.PREPARE_ERROR, "remark", "resource invalidate");
    }
  }

  @Override public void start() {
    logStatus("restart");
    // Allowed from PREPARED, PAUSED, either buffering state or COMPLETED, where it first seeks
    // back to 0; any other state, such as IDLE or PREPARING, only emits INVALID_OPERATION.
    switch (state) {
      case STATE_PREPARED:
      case STATE_PAUSED:
      case STATE_BUFFERING:
      case STATE_BUFFERING_PAUSED:
        // PLAYING is set first: the progress updater that startPlayback posts stops unless it sees it.
        setState(STATE_PLAYING);
        startPlayback();
        sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.PLAYING);
        return;
      case STATE_COMPLETED:
        seekTo(0);
        // PLAYING is set first: the progress updater that startPlayback posts stops unless it sees it.
        setState(STATE_PLAYING);
        startPlayback();
        sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.PLAYING);
        return;
    }
    logStatus("invalid_operation");
    sendErrorEvent(JSEvents.Name.ERROR_UPDATE, JSEvents.Error.INVALID_OPERATION);
  }

  @Override public void pause() {
    logStatus("pause");
    // Only PLAYING and BUFFERING can pause; the buffering case keeps its own paused state, which
    // start() accepts.
    switch (state) {
      case STATE_PLAYING:
        mediaPlayer.pause();
        setState(STATE_PAUSED);
        sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.PAUSED);
        return;
      case STATE_BUFFERING:
        mediaPlayer.pause();
        setState(STATE_BUFFERING_PAUSED);
        sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.PAUSED);
        return;
    }
    logStatus("invalid_operation");
    sendErrorEvent(JSEvents.Name.ERROR_UPDATE, JSEvents.Error.INVALID_OPERATION);
  }

  /**
   * Returns the player to IDLE and cancels timeoutChecker; progressUpdater stops by itself at its
   * next tick because IDLE ends its loop. prepare can then be called again with the stored URL.
   */
  @Override public void reset() {
    logStatus("reset");
    mediaPlayer.reset();
    setState(STATE_IDLE);
    ThreadUtils.getBackgroundHandler().removeCallbacks(timeoutChecker);
  }

  /**
   * Sends SEEKING at once and changes no state; completion goes only to the internal logger or to
   * a listener set by setSeekCompleteListener.
   */
  @Override public void seekTo(long time) {
    logStatus("seekTo", "pos", time);
    mediaPlayer.seekTo(time);
    sendPlayEvent(JSEvents.Name.STATUS_UPDATE, JSEvents.Play.SEEKING);
  }

  /**
   * Sets the device's music stream volume rather than a per-player level, as an index up to
   * getMaxVolume(), with no UI flags.
   */
  @Override public void setVolume(int volume) {
    logStatus("setVolume", "volume", volume);
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
  }

  @Override public int getMaxVolume() {
    int result = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    logStatus("getMaxVolume", "maxVolume", result);
    return result;
  }

  @Override public int getVolume() {
    int result = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    logStatus("getVolume", "volume", result);
    return result;
  }

  @Override public long getDuration() {
    long duration = mediaPlayer.getDuration();
    logStatus("getDuration", "duration", duration);
    return duration;
  }

  @Override public long getCurrentPosition() {
    long position = mediaPlayer.getCurrentPosition();
    logStatus("getCurrentPosition", "position", position);
    return position;
  }

  public int getVideoWidth() {
    return mediaPlayer.getVideoWidth();
  }

  public int getVideoHeight() {
    return mediaPlayer.getVideoHeight();
  }

  /**
   * Last rotation reported by the player, 0 until a rotation-change event arrives.
   */
  public int getRotation() {
    return rotation;
  }

  public void restartPlayback() {
    start();
  }

  /**
   * Gives up audio focus, releases the native player, cancels the timeout and unregisters the
   * instance; setting COMPLETED ends a running progress loop at its next tick.
   */
  @Override public void release() {

    logStatus("release");
    audioManager.abandonAudioFocus(null);
    mediaPlayer.release();
    ThreadUtils.getBackgroundHandler().removeCallbacks(timeoutChecker);

    setState(STATE_COMPLETED);
    INSTANCES.remove(getPlayerId());
  }

  @Override public void onHostStart() {
  }

  @Override public void onHostStop() {
  }

  @Override public void onHostResume() {
  }

  @Override public void onHostPause() {
  }

  /**
   * Tied to the React host being destroyed, so the player is released even if JS never calls
   * release.
   */
  @Override public void onHostDestroy() {
    release();
  }

  /**
   * Repeated states are ignored, so the listener and the screen flag see only real changes. The
   * screen is kept awake in PLAYING only and allowed to sleep in every other state, including
   * BUFFERING.
   */
  private void setState(int state) {
    if (state != this.state) {
      int oldState = this.state;
      this.state = state;
      if (stateListener != null) {
        stateListener.onStateChanged(oldState, this.state);
      }

      if (state == STATE_PLAYING) {
        if (videoView != null) {
          videoView.setScreenAwake(true);
        }
      } else {
        if (videoView != null) {
          videoView.setScreenAwake(false);
        }
      }
    }
  }

  private void startPlayback() {
    logStatus("start");
    mediaPlayer.start();
    startProgressUpdates();
    // setPreparing(false) also reschedules timeoutChecker, which then checks 10 seconds later that
    // playback has moved past position 0.
    setPreparing(false);
  }

  public void setStateListener(PlayerStateListener listener) {
    this.stateListener = listener;
  }

  public interface PlayerStateListener {
    public void onStateChanged(int lastState, int newState);
  }

  public String getUrl() {
    return url;
  }

  private void setPreparing(boolean isPreparing) {
    // Removing before posting keeps at most one pending timeoutChecker, so only the window from
    // the latest call counts.
    ThreadUtils.getBackgroundHandler().removeCallbacks(timeoutChecker);
    this.preparing.set(isPreparing);
    ThreadUtils.getBackgroundHandler().postDelayed(timeoutChecker, PREPARING_TIMEOUT_MS);
  }

  public static void logEvent(IjkVideoPlayer player, String tag,
      Object... kvs) {
    // kvs alternate key and value, so an odd count throws IllegalArgumentException. For example,
    // tag seekTo with ("pos", 3000) writes the player's hash, the tag, "pos: 3000" and the URL. A
    // null player or tag writes nothing.
    if (player == null || tag == null) {
      return;
    }

    if (kvs != null && (kvs.length & 0x0001) != 0) {
      throw new IllegalArgumentException("kv is key and value");
    }

    StringBuilder sb = new StringBuilder(" <燚>");
    sb.append(" VideoPlayer:").append(player.hashCode());
    sb.append(" ").append(tag);

    if (kvs != null) {
      for (int i = 0; i < kvs.length; i += 2) {
        sb.append(" ").append(kvs[i]).append(": ").append(kvs[i + 1]);
      }
    }
    sb.append(" url:").append(player.getUrl());

    Logger.write(TAG, sb.toString());
  }

  public void logStatus(String tag, Object... kvs) {
    // Appends the current state number to the tag, so every line shows the state at the time of
    // the call.
    logEvent(this, tag + " curStat:" + this.state, kvs);
  }

  public void sendPlayEvent(JSEvents.Name key, JSEvents.Play value, String... keys) {
    // With a view, the event goes to that view's id under the given name; without one it is
    // broadcast on the device emitter, always under PREPARE_UPDATE rather than key.
    if (videoView != null) {
      JSEvents.dispatchPlayEvent(reactContext, videoView.getId(), key, value, this, keys);
    } else {
      JSEvents.broadcastPlayEvent(mEventEmitter, JSEvents.Name.PREPARE_UPDATE, value, this, keys);
    }
  }

  public void sendErrorEvent(JSEvents.Name key, JSEvents.Error value, String... keys) {
    // Routes errors the same way as sendPlayEvent.
    if (videoView != null) {
      JSEvents.dispatchErrorEvent(reactContext, videoView.getId(), key, value, this, keys);
    } else {
      JSEvents.broadcastErrorEvent(mEventEmitter, JSEvents.Name.PREPARE_UPDATE, value, this, keys);
    }
  }

  private void startProgressUpdates() {
    // Removing first keeps a single updater loop even when start() is called again while one is
    // running.
    ThreadUtils.getBackgroundHandler().removeCallbacks(progressUpdater);
    ThreadUtils.getBackgroundHandler().post(progressUpdater);
  }

  /**
   * Replaces the internal logging listener; the two do not both run. A listener set while another
   * is still pending runs after it on the same completion, since the player reports a replaced
   * seek only once. Null restores the internal one.
   */
  public void setSeekCompleteListener(final IMediaPlayer.OnSeekCompleteListener listener) {
    // Because the previous pending listener is captured, setting A, then B, then C runs A, B and C
    // in that order on the next completion; passing null drops the whole chain.
    final IMediaPlayer.OnSeekCompleteListener pending = pendingSeekListener;
    pendingSeekListener = listener == null || pending == null ? listener : new IMediaPlayer.OnSeekCompleteListener() {
      @Override public void onSeekComplete(IMediaPlayer mp) {
        pending.onSeekComplete(mp);
        listener.onSeekComplete(mp);
      }
    };
    mediaPlayer.setOnSeekCompleteListener(pendingSeekListener != null ? pendingSeekListener : seekCompleteListener);
  }

  private IMediaPlayer.OnSeekCompleteListener pendingSeekListener;

  /**
   * Used for broadcasts when no view is attached; fetched once in the constructor.
   */
  private final DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;
}
