/*
 * Holds a TextureView inside a FrameLayout, gives an IjkVideoPlayer its drawing surface and sizes
 * the video for a fill mode. The first available SurfaceTexture is kept and wrapped once in a
 * Surface held in a settable future. The player receives that Surface through a
 * SurfaceReadyListener, either at attach time or when the texture arrives. updateLayout runs when
 * the player reports a size or rotation change and when the view's bounds change; it computes the
 * texture view's size and centring margins, which layoutUpdater then applies together with the
 * rotation.
 */
package com.garronix.react.modules.videoplayer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.common.futures.SimpleSettableFuture;
import com.facebook.react.uimanager.ThemedReactContext;
import com.evsafen.sdk.utils.Logger;

import java.util.Locale;

public class SimpleVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

  public static final String FILL_MODE_ASPECT = "ASPECT";
  public static final String FILL_MODE_ASPECT_FILL = "ASPECT_FILL";
  public static final String FILL_MODE_RESIZE = "RESIZE";

  private Runnable layoutUpdater = new Runnable() {
    // Applies the params set by updateLayout: measuring and laying out with exact sizes takes
    // effect at once rather than at the next pass, the player's rotation is applied, and
    // requestLayout keeps the parent's later passes consistent.
    @Override public void run() {
      FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) textureView.getLayoutParams());
      textureView.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
      textureView.layout(params.leftMargin, params.topMargin, params.leftMargin + params.width,
          params.topMargin + params.height);

      textureView.setRotation(videoPlayer.getRotation());

      textureView.requestLayout();
    }
  };

  private TextureView textureView;

  public SimpleVideoView(ThemedReactContext context) {
    super(context);

    textureView = new TextureView(context);
    // Starts invisible and is made visible by a message posted to the view's queue.
    textureView.setVisibility(View.INVISIBLE);
    addView(textureView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    textureView.setSurfaceTextureListener(this);
    post(new Runnable() {
      @Override public void run() {
        textureView.setVisibility(View.VISIBLE);
      }
    });

    // Completed only by the first onSurfaceTextureAvailable; that one Surface is reused for the
    // life of the view.
    surfaceFuture = new SimpleSettableFuture<>();

    Logger.log("nativeLog", "SimpleVideoView:" + this.hashCode() + "\t" + " new");
  }

  private IjkVideoPlayer videoPlayer;

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    Logger.log("nativeLog", "SimpleVideoView:" + this.hashCode() + "\t" + "surfaceTextureAvailable");

    // On first availability the texture is kept and the single Surface is created. On later
    // availability, such as after a detach and reattach, the kept texture is given back to the
    // TextureView so the player's Surface stays valid.
    if (surfaceTexture == null) {
      this.surfaceTexture = surface;

      surfaceFuture.set(new Surface(surfaceTexture));
    } else {
      textureView.setSurfaceTexture(surfaceTexture);
    }

    if (surfaceListener != null) {
      // A listener stored before the surface existed receives it here, and again on each later
      // availability.
      surfaceListener.onSurfaceReady(surfaceFuture.getOrThrow());
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
  }

  /**
   * Returning false while a texture is kept stops TextureView from releasing it, so it survives
   * detach. After release nulls it, TextureView releases the texture itself.
   */
  @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    return surfaceTexture == null;
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }

  public void release() {
    Logger.log("nativeLog", "SimpleVideoView:" + this.hashCode() + "\t" + "release");
    setKeepScreenOn(false);

    // The Surface exists only once the future is done, so it is released only if a texture ever
    // arrived.
    if (surfaceFuture.isDone()) {
      getSurface().release();
    }

    if (surfaceTexture != null) {
      surfaceTexture.release();
      surfaceTexture = null;
    }
  }

  public Surface getSurface() {
    return surfaceFuture.getOrThrow();
  }

  public void setScreenAwake(final boolean awake) {
    // Posted so that setKeepScreenOn runs on the view's thread, whichever thread the player
    // changes state on.
    post(new Runnable() {
      @Override public void run() {
        setKeepScreenOn(awake);
      }
    });
  }

  public IjkVideoPlayer getVideoPlayer() {
    return videoPlayer;
  }

  public void attachVideoPlayer(IjkVideoPlayer player, SurfaceReadyListener listener) {
    this.videoPlayer = player;
    // If the surface already exists it is handed over at once and the listener is not stored;
    // otherwise the listener is stored for onSurfaceTextureAvailable, and a null listener clears
    // any earlier one.
    if (listener != null && surfaceFuture.isDone()) {
      listener.onSurfaceReady(surfaceFuture.getOrThrow());
    } else {
      surfaceListener = listener;
    }
  }

  /**
   * Compared with the three FILL_MODE constants. Any other non-null value fits the video to the
   * view's height, like ASPECT_FILL on a tall view, and null turns updateLayout off.
   */
  public String fillMode = FILL_MODE_ASPECT;

  public void setFillMode(String fillMode) {
    this.fillMode = fillMode;
  }

  public interface SurfaceReadyListener {
    public void onSurfaceReady(Surface surface);
  }

  private SurfaceReadyListener surfaceListener;

  private SimpleSettableFuture<Surface> surfaceFuture;
  private SurfaceTexture surfaceTexture;

  public void updateLayout(boolean async) {
    // Returns without changes when there is no player or fill mode, or when any size is zero, as
    // happens before the video size is known or before the first layout.
    if (videoPlayer == null || fillMode == null) {
      return;
    }

    int videoWidth = videoPlayer.getVideoWidth();
    int videoHeight = videoPlayer.getVideoHeight();

    int viewWidth = getWidth();
    int viewHeight = getHeight();

    Logger.trace("mediaplayer",
        String.format(Locale.CHINA, "videoWidth: %d\nvideoHeight: %d\nviewWidth: %d\nviewHeight: %d",
            videoWidth, videoHeight, viewWidth, viewHeight));

    if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
      return;
    }

    // For 90 or 270 degrees the video's width and height are swapped so the box is fitted to the
    // rotated shape. The result is swapped back because the texture view is sized unrotated and
    // then rotated about its centre.
    boolean needReverse =
        videoPlayer.getRotation() == 90 || videoPlayer.getRotation() == 270;

    if (needReverse) {
      videoWidth = videoWidth ^ videoHeight;
      videoHeight = videoWidth ^ videoHeight;
      videoWidth = videoWidth ^ videoHeight;
    }

    int width, height;
    float videoAspectRatio = 1.0f * videoWidth / videoHeight;
    float viewAspectRatio = 1.0f * viewWidth / viewHeight;

    // For a 1920x1080 video in a 1080x1920 view the ratios are 1.78 and 0.5625. ASPECT takes this
    // branch and gives 1080x607 at top 656; ASPECT_FILL takes the last branch and gives 3413x1920
    // at left -1166, so the video overflows the sides.
    if ((videoAspectRatio < viewAspectRatio && FILL_MODE_ASPECT_FILL.equals(fillMode))
        || (viewAspectRatio < videoAspectRatio && FILL_MODE_ASPECT.equals(fillMode))) {
      width = viewWidth;
      height = (int) (viewWidth / videoAspectRatio);
    } else if (FILL_MODE_RESIZE.equals(fillMode)) {
      width = viewWidth;
      height = viewHeight;
    } else {
      width = (int) (videoAspectRatio * viewHeight);
      height = viewHeight;
    }

    if (needReverse) {
      width = width ^ height;
      height = width ^ height;
      width = width ^ height;
    }

    Logger.trace("mediaplayer",
        String.format(Locale.CHINA, "left: %d\ntop: %d\nwidth: %d\nheight: %d",
            (viewWidth - width) / 2, (viewHeight - height) / 2, width, height));
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
    // The margins centre the box in the view; they go negative when ASPECT_FILL makes the box
    // larger than the view.
    params.leftMargin = (viewWidth - width) / 2;
    params.topMargin = (viewHeight - height) / 2;
    params.width = width;
    params.height = height;

    // Player callbacks pass true so the work is posted to the texture view's thread; onLayout
    // passes false because it already runs during layout.
    if (async) {
      textureView.post(layoutUpdater);
    } else {
      layoutUpdater.run();
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Only a change of bounds refits the video; this is also where a fit skipped for a zero view
    // size is first applied.
    if (changed) {
      updateLayout(false);
    }
  }
}
