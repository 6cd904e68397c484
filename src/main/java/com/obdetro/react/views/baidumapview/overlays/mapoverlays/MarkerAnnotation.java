/*
 * Builds a Baidu marker whose icon comes from one of three sources: a title layout with a store
 * icon, the bundled store icon, or an image fetched through Fresco. setImageSrc starts the fetch.
 * The controller listener copies the decoded bitmap into fetchedBitmap and calls refresh, and
 * buildMarkerOptions then gets the icon from buildIcon, which keeps it in cachedIcon until
 * something clears it. Size and offset are held in pixels and feed updateAnchor, which places the
 * icon relative to the coordinate. The DraweeHolder follows the view's attach and detach.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.R;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.obdetro.react.views.baidumapview.overlays.BaseOverlay;
import com.evsafen.sdk.utils.Logger;

public class MarkerAnnotation extends BaseOverlay {

    private static String TAG = "MapAnnotation";

    private LatLng coordinate;
    private String title;
    private boolean disable;

    /**
     * Stays null until a fetch succeeds, and keeps the last image until a newer one arrives.
     */
    private BitmapDescriptor fetchedBitmap;
    /**
     * Set by each setImageSrc call. The listener reads whatever this field holds when it fires.
     */
    private DataSource<CloseableReference<CloseableImage>> dataSource;
    private DraweeHolder<?> holder;
    private String animationType;

    /**
     * Result remembered by buildIcon. Null means the next build creates the icon again.
     */
    private BitmapDescriptor cachedIcon;
    /**
     * True until setImageSrc runs. It selects the bundled icon and the fixed anchors.
     */
    public boolean useDefaultIcon;
    /**
     * Width, height and offsets are pixels. The defaults are raw numbers, while setSize and
     * setOffset convert from dp.
     */
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    /**
     * Fractions of the icon's width and height, measured from its top-left corner.
     */
    private float anchorX;
    private float anchorY;
    private int zIndex;
    private String imageUrl;
    private boolean showTitle;

    @Override
    public OverlayOptions buildOptions() {
        return buildMarkerOptions();
    }

    public MarkerAnnotation(Context context) {
        super(context);
        initView(context);
    }

    public MarkerAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MarkerAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * The image URL is part of the hash, so a new image source changes it. Example: coordinate
     * (1.0, 2.0), no id, no image and zIndex 2 give "LAT1.0LNG2.0Z2".
     */
    public String getHash() {
        String hash = "";
        if (coordinate != null) {
            hash += ("LAT" + coordinate.latitude + "LNG" + coordinate.longitude);
        }
        if (!TextUtils.isEmpty(getOverlayId())) {
            hash += getOverlayId();
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            hash += ("IMG" + imageUrl);
        }
        if (zIndex > 1) {
            hash += ("Z" + zIndex);
        }

        return hash;
    }

    /**
     * The 30 by 41 size and offsetY of -20 are raw pixels. While useDefaultIcon is true,
     * updateAnchor ignores them and yields (0.5, 1.0).
     */
    private void initView(Context context) {
        useDefaultIcon = true;
        width = 30;
        height = 41;
        offsetX = 0;
        offsetY = -20;
        updateAnchor();
        zIndex = 1;

        // Attaching at construction means a controller set later is attached at once, even before
        // the view reaches a window.
        holder = DraweeHolder.create(buildHierarchy(), context);
        holder.onAttach();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Keeps the holder's attach state matched to the window, so the controller is attached
        // again after a re-attach.
        holder.onAttach();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaches the holder, and with it the controller, while the view is off the window.
        holder.onDetach();
    }

    private GenericDraweeHierarchy buildHierarchy() {
        return new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setFadeDuration(0)
                .build();
    }

    private final ControllerListener<ImageInfo> imageListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(
                String id,
                @Nullable final ImageInfo imageInfo,
                @Nullable Animatable animatable) {
            applyFetchedBitmap(id, imageInfo, animatable);
        }

        // Runs when the final image is set. It copies the decoded bitmap into fetchedBitmap and
        // calls refresh, so buildMarkerOptions, which returned null while the image was missing,
        // runs again. Images that are not a CloseableStaticBitmap or that carry no bitmap leave
        // fetchedBitmap unchanged.
        public void applyFetchedBitmap(
                String id,
                @Nullable final ImageInfo imageInfo,
                @Nullable Animatable animatable) {
            CloseableReference<CloseableImage> imageReference = null;
            try {
                // The result comes from the pipeline data source rather than from imageInfo. The
                // bitmap is copied so the fetched reference can be released in the finally block.
                imageReference = dataSource.getResult();
                if (imageReference != null) {
                    CloseableImage image = imageReference.get();
                    if (image != null && image instanceof CloseableStaticBitmap) {
                        CloseableStaticBitmap staticBitmap = (CloseableStaticBitmap) image;
                        Bitmap bitmap = staticBitmap.getUnderlyingBitmap();
                        if (bitmap!=null) {
                            Bitmap fetchedImage = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            fetchedBitmap = BitmapDescriptorFactory.fromBitmap(fetchedImage);
                            Logger.debug(TAG, "bitmap set " + imageUrl);
                            cachedIcon = null;
                            refresh();
                        }
                    }
                }
            } finally {
                // The source and the reference are closed even if copying throws.
                dataSource.close();
                if (imageReference != null) {
                    CloseableReference.closeSafely(imageReference);
                }
            }
        }
    };

    public MarkerOptions buildMarkerOptions() {
        Bundle bundle = new Bundle();
        if (getOverlayId() != null) {
            bundle.putString("id", getOverlayId());
        }

        // buildIcon runs before the coordinate check, so it may fill cachedIcon even when this
        // method returns null.
        BitmapDescriptor icon = this.buildIcon();
        MarkerOptions markerOptions = null;
        // A remote image that has not loaded yet gives a null icon, so no options are produced
        // until the listener calls refresh.
        if (icon == null || coordinate==null) {
            return null;
        }

        markerOptions = new MarkerOptions()
                .position(coordinate)
                .extraInfo(bundle)
                .zIndex(zIndex)
                .icon(icon)
                .anchor(anchorX, anchorY);
        // Any non-empty animationType selects grow; the value itself is not read.
        if(!TextUtils.isEmpty(animationType)){
            markerOptions.animateType(MarkerOptions.MarkerAnimateType.grow);
        }
        Logger.debug(TAG, coordinate.latitude + "," + coordinate.longitude + " z:" + zIndex + " anchor:" + anchorX + "," + anchorY);

        return markerOptions;
    }

    public LatLng getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    /**
     * The default icon is switched off before the URI check. So a map without a string "uri", or a
     * URI that is not http, https or file, leaves the marker with no icon. The anchor is
     * recomputed for the image from the size and offset set so far.
     */
    public void setImageSrc(ReadableMap src) {
        useDefaultIcon = false;
        cachedIcon = null;
        updateAnchor();

        if (src.hasKey("uri") && ReadableType.String.equals(src.getType("uri"))) {
            String uri = src.getString("uri");
            imageUrl = uri;
            if (uri.startsWith("http://") || uri.startsWith("https://") || uri.startsWith("file://")) {
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).build();
                // The pipeline fetch and the controller use the same request. The controller fires
                // imageListener, which reads the bitmap from this dataSource.
                dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
                PipelineDraweeControllerBuilder controllerBuilder =
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(imageRequest)
                                .setControllerListener(imageListener)
                                .setOldController(holder.getController());

                // setOldController lets Fresco reuse the holder's previous controller for the new
                // request.
                AbstractDraweeController controller = controllerBuilder.build();
                holder.setController(controller);
            }
        }
    }

    public void setSize(int width, int height) {
        // Converted with display density. At density 2.0, 40 by 80 dp becomes 80 by 160 px.
        this.width = dpToPx(width);
        this.height = dpToPx(height);
        // Only the anchor is recomputed. cachedIcon is left alone, so a cached scaled image keeps
        // its old size.
        updateAnchor();
    }

    public void setOffset(int offsetX, int offsetY) {
        // With height 80 px, an offset of (0, -10) dp at density 2.0 becomes (0, -20) px, and
        // anchorY = (40 + 20) / 80 = 0.75.
        this.offsetX = dpToPx(offsetX);
        this.offsetY = dpToPx(offsetY);
        updateAnchor();
    }

    public void setZIndex(int z) {
        zIndex = z;
    }

    /**
     * Clears cachedIcon, as setImageSrc and a fetched image do. Changes to title, disable or size
     * reach the icon only after the cache is cleared.
     */
    public void setShowTitle(boolean show) {
        showTitle = show;
        cachedIcon = null;
        updateAnchor();
    }

    public void setAnimationType(String type){
        animationType = type;
    }

    /**
     * Checked in order: cache, title layout, default icon, fetched image. With showTitle set, the
     * title layout wins over a fetched image.
     */
    private BitmapDescriptor buildIcon() {
        if (this.cachedIcon != null) {
            return this.cachedIcon;
        } else if (showTitle) {
            // The inflated layout shows the bundled store icon as its background, never the
            // fetched image.
            View customMarker = LayoutInflater.from(getContext()).inflate(R.layout.baidu_map_annotation, null, false);

            TextView txtTitle = (TextView) customMarker.findViewById(R.id.tv_title);
            txtTitle.setText(title);

            ImageView imgMarker = (ImageView) customMarker.findViewById(R.id.img_anno);
            // disable picks the disabled variant here and in the default branch. It has no effect
            // on a fetched image.
            imgMarker.setBackgroundResource(this.disable ? R.drawable.store_icon_disabled : R.drawable.store_icon);
            this.cachedIcon = BitmapDescriptorFactory.fromView(customMarker);
            return this.cachedIcon;
        } else if (this.useDefaultIcon) {
            this.cachedIcon = BitmapDescriptorFactory.fromResource(this.disable ? R.drawable.store_icon_disabled : R.drawable.store_icon);
            return this.cachedIcon;
        } else if (this.fetchedBitmap == null) {
            return null;
        } else {
            // Example: a 60 by 82 image with the default 30 by 41 target fails the size match and
            // is scaled by 0.5 on both axes.
            int imgWidth = fetchedBitmap.getBitmap().getWidth();
            int imgHeight = fetchedBitmap.getBitmap().getHeight();
            if ((height > 0 && imgHeight!=height) || (width > 0 && imgWidth!=width)) {
                Matrix matrix = new Matrix();
                matrix.setScale((float) width / imgWidth, (float) height / imgHeight);
                this.cachedIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(fetchedBitmap.getBitmap(), 0, 0, imgWidth, imgHeight, matrix, true));
            }else{
                // When the sizes already match, the fetched descriptor is reused without another
                // bitmap.
                this.cachedIcon = fetchedBitmap;
            }
            return this.cachedIcon;
        }
    }

    @Override
    public int dpToPx(int dp) {
        // Uses logical density, unlike the xdpi formula in CustomAnnotation. At density 3.0, 10 dp
        // becomes 30 px.
        return Math.round(getContext().getResources().getDisplayMetrics().density * dp);
    }

    private void updateAnchor() {
        if (this.useDefaultIcon) {
            // Uses showTitle as it stands at this call; setShowTitle recomputes the anchor.
            if (showTitle) {
                anchorX = 0.5f;
                anchorY = 0.69863015f;
            } else {
                anchorX = 0.5f;
                anchorY = 1.0f;
            }
        } else {
            // The icon's center lands offset pixels from the coordinate, with y growing downward.
            // With 30 by 41 and offset (0, -20), anchorX = 15 / 30 = 0.5 and anchorY = (20.5 + 20)
            // / 41 ≈ 0.988.
            anchorX = (width/2.0f - offsetX) / (float) width;
            anchorY = (height/2.0f - offsetY) / (float) height;
        }
    }
}
