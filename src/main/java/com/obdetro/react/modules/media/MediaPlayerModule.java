/*
 * Plays audio clips requested from JavaScript one at a time, highest level first. playAudio keeps
 * each URL's file in the app's private media directory. If the file is absent it downloads it
 * through a temp file in the cache directory, then passes it to handleMusic, which queues a player
 * on a dedicated handler thread. Every change to the static queue, the current player and the
 * pause flag runs in runnables posted to that thread, so those changes happen one after another.
 * Each request's promise is resolved when its clip completes, or rejected when it is dropped or
 * fails to prepare.
 */
package com.obdetro.react.modules.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class MediaPlayerModule extends ReactContextBaseJavaModule {

  public static final String TAG = "MediaPlayerModule";

  /**
   * Static, so it is shared by all instances of the module; poll returns the player that compareTo
   * ranks first, which is the one with the highest level.
   */
  private static Queue<QueuedMediaPlayer> sMediaQueue = new PriorityQueue<>();
  private static ExecutorService sExecutorService;
  /**
   * The player that has been prepared and started (or paused), or null once it finishes or is
   * dropped; handleMusic checks for null to decide whether to start playback at once.
   */
  private QueuedMediaPlayer mCurrentMediaPlayer;
  private Handler mHandler;
  private File mDir;
  private static final String MEDIA_DIR = "media";
  /**
   * While true, playNextMusic returns without polling, so a finished clip does not advance the
   * queue and newly queued clips wait.
   */
  private boolean isPause;
  private File mTempDir;

  public MediaPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);

    isPause = false;

    mDir = reactContext.getDir(MEDIA_DIR, Context.MODE_PRIVATE);
    mTempDir = reactContext.getCacheDir();

    // Each instance starts its own looper thread, and all runnables posted to mHandler run
    // serially on it.
    HandlerThread handlerThread = new HandlerThread("MediaPlayer");
    handlerThread.start();
    mHandler = new Handler(handlerThread.getLooper());
  }

  @Override
  public String getName() {
    return TAG;
  }

  @ReactMethod
  public void playAudio(final String url, final int level, final Promise promise) {

    // Levels outside 1..9 are rejected before any download; level 9 is the one that also
    // interrupts the clip now playing.
    if (level > 9 || level < 1) {
      promise.reject("ERROR_LEVEL", "Level should between 1 ~ 9");
      return;
    }

    Logger.d(TAG, String.format("playAudio: url=%s level=%s", url, level));
    // The cached file is named by the MD5 of the URL, so a repeated URL finds the same file and
    // skips the network.
    final String fileName = Md5Utils.md5(url);
    final File file = new File(mDir, fileName);
    if (file.isFile()) {
      handleMusic(file, level, promise, url);
    } else {
      Request request = new Request.Builder()
          .url(url)
          .build();
      // OkHttp runs this callback on its own thread; handleMusic posts to the handler thread, so
      // the queue is not touched from here.
      HttpClientHolder.getClient().newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          Logger.e(TAG, String.format("Download %s fail", url), e);
          promise.reject(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          if (!response.isSuccessful()) {
            Logger.e(TAG, String.format("Download %s fail, code=%s", url, response.code()));
            promise.reject("Error code", "Wrong response code " + response.code());
            return;
          }

          ResponseBody body = response.body();

          if (body == null) {
            promise.reject("Body no content", "Response do not have a body");
            return;
          }

          try {
            // Bytes go to the cache directory first and are renamed into the media directory only
            // after the sink closes, so a write that throws leaves nothing at the path checked by
            // isFile.
            File tempFile = new File(mTempDir, fileName);
            BufferedSource source = body.source();
            BufferedSink sink = Okio.buffer(Okio.sink(tempFile));
            sink.writeAll(source);
            sink.close();

            // If the rename returns false, the promise is rejected and the temp file stays in the
            // cache directory.
            if (tempFile.renameTo(file)) {
              Logger.e(TAG, String.format("Download %s success", url));
              handleMusic(file, level, promise, url);
            } else {
              promise.reject("Cannot copy file", "Cannot copy file from tempDir to mediaedir");
            }

          } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
          } finally {
            if (null != body) {
              try {
                body.close();
              } catch (Exception e) {
              }
            }
          }
        }
      });
    }
  }

  @ReactMethod
  public void getAudioList(final Promise promise) {
    WritableArray audioArray = Arguments.createArray();
    if (null == sMediaQueue || sMediaQueue.isEmpty()) {
      promise.reject("NO_AUDIO", "Cannot find any element");
      return;
    }

    // The array follows the PriorityQueue's iteration order, which the queue does not promise to
    // be priority order; the clip now playing has already been polled and is not listed.
    for (QueuedMediaPlayer queued : sMediaQueue) {
      audioArray.pushString(queued.url);
    }

    promise.resolve(audioArray);
  }

  @ReactMethod
  public void getCurrentAudioInfo(final Promise promise) {
    if (null == mCurrentMediaPlayer) {
      promise.reject("NO_CURRENT_AUDIO", "No playing audio");
      return;
    }

    WritableMap writableMap = Arguments.createMap();
    writableMap.putString("url", mCurrentMediaPlayer.url);
    // MediaPlayer reports both values in milliseconds; they are read on the bridge thread, not the
    // handler thread.
    writableMap.putDouble("duration", mCurrentMediaPlayer.getDuration());
    writableMap.putDouble("currentPosition", mCurrentMediaPlayer.getCurrentPosition());
    promise.resolve(writableMap);
  }

  private void handleMusic(final File file, final int level, final Promise promise, final String url) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        final QueuedMediaPlayer player = new QueuedMediaPlayer(level, file, url);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(final MediaPlayer mp) {
            // The listener acts only for the player it was attached to.
            if (mp != player) {
              return;
            }
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                try {
                  Logger.d(TAG, String.format("Play %s complete", player.url));
                  // The playAudio promise therefore settles only when playback ends; the player is
                  // released and cleared before playNextMusic, so the next clip can become
                  // current.
                  player.promise.resolve(null);
                  releaseMusic(player);
                  mCurrentMediaPlayer = null;
                } catch (Exception e) {
                  e.printStackTrace();
                  promise.reject(e);
                }

                playNextMusic();
              }
            });
          }
        });

        player.promise = promise;
        sMediaQueue.add(player);

        // If nothing is playing, playback starts at once. If a level-9 clip arrives while another
        // plays, dropCurrentMedia rejects the current clip and then plays the queue head, which is
        // this clip or a level-9 clip queued before it.
        if (null == mCurrentMediaPlayer) {
          playNextMusic();
        } else if (level == 9) {
          dropCurrentMedia();
        }
      }
    });
  }

  @ReactMethod
  public void dropCurrentMedia() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        Logger.d(TAG, "dropCurrentMedia");
        if (null != mCurrentMediaPlayer) {
          mCurrentMediaPlayer.promise.reject("DROPPED", "Dropped before it finished");
          releaseMusic(mCurrentMediaPlayer);
          mCurrentMediaPlayer = null;
        }
        playNextMusic();
      }
    });
  }


  @ReactMethod
  public void stopMedia() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        Logger.d(TAG, "stopMedia");
        isPause = true;
        if (null != mCurrentMediaPlayer) {
          // Pausing keeps the player's position, and resumeMedia calls start to continue from
          // there.
          mCurrentMediaPlayer.pause();
        }
      }
    });
  }

  @ReactMethod
  public void resumeMedia() {

    mHandler.post(new Runnable() {
      @Override
      public void run() {
        Logger.d(TAG, "resumeMedia");
        isPause = false;
        if (null != mCurrentMediaPlayer) {
          mCurrentMediaPlayer.start();
        } else {
          // With no current player, resuming starts the queue head, including clips queued while
          // paused.
          playNextMusic();
        }
      }
    });


  }

  @ReactMethod
  public void stopAndDropAllMedia() {

    mHandler.post(new Runnable() {
      @Override
      public void run() {
        Logger.d(TAG, "stopAndDropAllMedia()");
        if (null != mCurrentMediaPlayer) {
          mCurrentMediaPlayer.promise.reject("DROPPED", "Dropped before it finished");
          releaseMusic(mCurrentMediaPlayer);
          mCurrentMediaPlayer = null;
        }
        // Queued players have no data source yet; each one is rejected and released before the
        // queue is cleared.
        for (QueuedMediaPlayer queued : sMediaQueue) {
          queued.promise.reject("DROPPED", "Dropped before it played");
          queued.release();
        }
        sMediaQueue.clear();
      }
    });

  }

  /**
   * Polls the best queued player, points it at its cached file and prepares it synchronously. On
   * IOException it rejects that request, releases it and recurses to the next one, so one
   * unreadable file does not stall the queue. The recursion ends when the queue is empty. All
   * callers run on the handler thread.
   */
  private void playNextMusic() {
    if (isPause) {
      return;
    }
    QueuedMediaPlayer qmp = sMediaQueue.poll();

    if (null == qmp) {
      return;
    }
    Logger.d(TAG, "Play " + qmp.url);

    try {
      qmp.setDataSource(getReactApplicationContext(), Uri.fromFile(qmp.file));
      qmp.prepare();
    } catch (IOException e) {
      qmp.promise.reject(e);
      qmp.release();
      playNextMusic();
      return;
    }

    mCurrentMediaPlayer = qmp;
    qmp.start();
  }

  private static void releaseMusic(final MediaPlayer player) {
    if (player != null) {
      player.stop();
      // On this one device model, release runs on a lazily created cached thread pool; on every
      // other model it runs inline on the calling thread.
      if ("MiBOX3_PRO".equals(Build.MODEL)) {
        if (null == sExecutorService) {
          sExecutorService = Executors.newCachedThreadPool();
        }
        sExecutorService.submit(new Runnable() {
          @Override
          public void run() {
            player.release();
          }
        });
      } else {
        player.release();
      }
    }
  }

  /**
   * A MediaPlayer that carries its own request: priority is the level 1..9, file is the cached
   * audio, and promise is the one settled when its playback ends.
   */
  private static class QueuedMediaPlayer extends MediaPlayer implements Comparable<QueuedMediaPlayer> {
    int priority;
    public String url;
    public File file;
    Promise promise;

    @Override
    public int compareTo(QueuedMediaPlayer another) {
      return comparePriority(another);
    }

    public QueuedMediaPlayer(int priority, File file, String url) {
      super();
      this.priority = priority;
      this.url = url;
      this.file = file;
    }

    // Higher priority sorts first in the queue
    public int comparePriority(QueuedMediaPlayer another) {
      // Example with levels 7 and 3: 3 - 7 = -4, so the level-7 player compares smaller and poll
      // returns it first. Levels stay within 1..9, so the difference cannot overflow. Equal levels
      // compare as 0, and PriorityQueue gives them no fixed order.
      return another.priority - priority;
    }
  }
}
