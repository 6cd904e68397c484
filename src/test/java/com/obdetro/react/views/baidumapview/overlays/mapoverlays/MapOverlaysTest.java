/*
 * Builds each map overlay on the plain application context and checks the Baidu options it
 * produces from its props. The tests run with xhdpi qualifiers and native graphics so bitmap
 * pixels can be read back. Opacity goes into the alpha byte of a colour, and widths are scaled
 * from dp for some overlays and passed on unchanged for others. Too few points, no coordinate, an
 * image that cannot be fetched or no measured child all leave the options null. Marker icons are
 * checked by sampling pixels against the two store colours and by their size and anchor.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.map.ArcOptions;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Each overlay turns its props into the Baidu options the map draws it with (screen: xhdpi, 2 px
 * a dp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapOverlaysTest {

    /**
     * ARGB colour expected at the centre of the default marker icon.
     */
    private static final int STORE_BLUE = 0xFF1E88E5;
    /**
     * ARGB colour expected at the centre of a disabled marker's icon.
     */
    private static final int STORE_GREY = 0xFF9E9E9E;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Views built on this context get the 2 px per dp density from the xhdpi qualifier.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final LatLng here = new LatLng(39.9, 116.4);

    /** The host's React package starts Fresco in the app; here the test does. */
    @Before
    public void startFresco() {
        // Runs before every test, with the pipeline's native code disabled.
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).experiment().setNativeCodeDisabled(true).build());
    }

    /**
     * Reads the arguments as latitude, longitude pairs in order; an odd count throws on the
     * missing longitude.
     */
    private static ReadableArray coordinates(double... latLngs) {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < latLngs.length; i += 2) {
            WritableMap point = Arguments.createMap();
            point.putDouble("latitude", latLngs[i]);
            point.putDouble("longitude", latLngs[i + 1]);
            array.pushMap(point);
        }
        return array;
    }

    /**
     * Samples the middle pixel, for example (50, 50) for a 100 × 100 icon; integer division rounds
     * odd sizes down.
     */
    private static int centre(MarkerOptions options) {
        Bitmap icon = options.getIcon().getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void circleAppliesEachOpacityToItsColour() {
        CircleOverlay circle = new CircleOverlay(context);
        circle.setCenter(here);
        circle.setRadius(500);
        circle.setStrokeColor("#FF0000");
        // Opacity scales into the alpha byte: 0.5 × 255 rounds to 128 (0x80), giving 0x80FF0000
        // for red.
        circle.setStrokeOpacity(0.5);
        // The circle's stroke width reaches the options as 3, without dp scaling.
        circle.setStrokeWidth(3);
        circle.setFillColor("#00FF00");
        // Opacity 0 gives alpha 0, so the green fill is fully transparent.
        circle.setFillOpacity(0);
        circle.refresh();

        CircleOptions options = (CircleOptions) circle.getOptions();
        assertEquals(0x80FF0000, options.getStroke().color);
        assertEquals(3, options.getStroke().strokeWidth);
        assertEquals(0x0000FF00, options.getFillColor());
        assertEquals(here, options.getCenter());
        assertEquals(500, options.getRadius());
    }

    @Test
    public void arcGoesThroughThreePointsInOpaqueWhiteByDefault() {
        ArcOverlay arc = new ArcOverlay(context);
        LatLng a = new LatLng(1, 1), b = new LatLng(2, 3), c = new LatLng(3, 1);
        // Two points are not enough for an arc, so refresh leaves no options.
        arc.setCoordinates(Arrays.asList(a, b));
        arc.refresh();
        assertNull(arc.getOptions());

        // With four points only the first three become start, middle and end; the fourth is
        // ignored.
        arc.setCoordinates(Arrays.asList(a, b, c, here));
        arc.setStrokeWidth(4);
        arc.refresh();
        ArcOptions options = (ArcOptions) arc.getOptions();
        // No stroke colour is set, so the arc is drawn white; width 4 is passed unscaled.
        assertEquals(Color.WHITE, options.getColor());
        assertEquals(4, options.getWidth());
        assertEquals(Arrays.asList(a, b, c),
                Arrays.asList(options.getStartPoint(), options.getMiddlePoint(), options.getEndPoint()));
    }

    @Test
    public void polylineIsDrawnWhenItsCoordinatesArrive() {
        PolylineOverlay line = new PolylineOverlay(context);
        // With no coordinates there is nothing to draw.
        line.refresh();
        assertNull(line.getOptions());

        line.setStrokeColor("#0000FF");
        line.setStrokeOpacity(0.2);
        line.setStrokeWidth(3);
        line.setIsLineDash(true);
        line.setCoordinates(coordinates(39.9, 116.4));
        // A single point still gives no options.
        assertNull(line.getOptions());
        // No refresh follows, so setting two coordinates rebuilds the options by itself.
        line.setCoordinates(coordinates(39.9, 116.4, 40.0, 116.5));

        PolylineOptions options = (PolylineOptions) line.getOptions();
        assertEquals(Arrays.asList(116.4, 116.5), Arrays.asList(
                options.getPoints().get(0).longitude, options.getPoints().get(1).longitude));
        // Opacity 0.2 × 255 = 51 (0x33), applied to blue.
        assertEquals(0x330000FF, options.getColor());
        // Polyline width is in dp: 3 dp becomes 6 px at 2 px per dp.
        assertEquals(6, options.getWidth());
        assertEquals(true, options.isDottedLine());
    }

    @Test
    public void polygonNeedsThreeCoordinates() {
        PolygonOverlay polygon = new PolygonOverlay(context);
        polygon.refresh();
        // Neither zero points nor two points give a polygon.
        assertNull(polygon.getOptions());
        polygon.setCoordinates(coordinates(1, 1, 2, 2));
        polygon.refresh();
        assertNull(polygon.getOptions());

        polygon.setCoordinates(coordinates(1, 1, 2, 2, 1, 2));
        polygon.setFillColor("#FFFF00");
        polygon.setFillOpacity(0.5);
        polygon.setStrokeWidth(2);
        polygon.refresh();
        PolygonOptions options = (PolygonOptions) polygon.getOptions();
        assertEquals(3, options.getPoints().size());
        // Fill opacity 0.5 becomes alpha 0x80 on yellow.
        assertEquals(0x80FFFF00, options.getFillColor());
        // No stroke colour is set, so it defaults to white; width 2 is passed unscaled.
        assertEquals(Color.WHITE, options.getStroke().color);
        assertEquals(2, options.getStroke().strokeWidth);
    }

    @Test
    public void markerShowsTheStoreIconOrTheDisabledOne() {
        MarkerAnnotation marker = new MarkerAnnotation(context);
        marker.refresh();
        // With no coordinate set, the marker has no options.
        assertNull(marker.getOptions());

        marker.setOverlayId("m1");
        marker.setCoordinate(here);
        marker.setZIndex(3);
        marker.setAnimationType("grow");
        marker.refresh();
        MarkerOptions options = (MarkerOptions) marker.getOptions();
        assertEquals(STORE_BLUE, centre(options));
        assertEquals(here, options.getPosition());
        // The overlay id travels in the extra-info bundle under "id".
        assertEquals("m1", options.getExtraInfo().getString("id"));
        assertEquals(3, options.getZIndex());
        // An anchor of 1.0 puts the bottom edge of the icon, the pin's tip, on the coordinate.
        assertEquals(1.0f, options.getAnchorY(), 0);
        assertEquals(MarkerOptions.MarkerAnimateType.grow, options.getAnimateType());

        MarkerAnnotation disabled = new MarkerAnnotation(context);
        disabled.setCoordinate(here);
        disabled.setDisable(true);
        disabled.refresh();
        // Setting disabled swaps the default icon for the grey one.
        assertEquals(STORE_GREY, centre((MarkerOptions) disabled.getOptions()));
    }

    @Test
    public void markerWithTitleDrawsTheAnnotationLayout() {
        MarkerAnnotation marker = new MarkerAnnotation(context);
        marker.setCoordinate(here);
        marker.setTitle("Store 1");
        marker.setShowTitle(true);
        marker.refresh();

        Bitmap icon = ((MarkerOptions) marker.getOptions()).getIcon().getBitmap();
        // 51 dp of pin above 22 dp of title; the pin's tip is the anchor.
        assertEquals(146, icon.getHeight());
        assertEquals(51 / 73f, ((MarkerOptions) marker.getOptions()).getAnchorY(), 1e-6);
        // Row 51 px of the middle column lies inside the 102 px pin, so it shows store blue.
        assertEquals(STORE_BLUE, icon.getPixel(icon.getWidth() / 2, 51));
    }

    @Test
    public void markerShowsItsFetchedImageScaledOnceLoaded() throws Exception {
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = folder.newFile("marker.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MarkerAnnotation marker = new MarkerAnnotation(context);
        marker.setCoordinate(here);
        marker.refresh();
        // Before an image is given, the default icon shows.
        assertEquals(STORE_BLUE, centre((MarkerOptions) marker.getOptions()));

        // On a screen whose physical dpi is not its density; size and offset come before the image.
        context.getResources().getDisplayMetrics().xdpi = 300;
        marker.setSize(30, 41);
        marker.setOffset(0, -10);
        WritableMap src = Arguments.createMap();
        src.putString("uri", "file://" + file.getAbsolutePath());
        marker.setImageSrc(src);
        // Polls up to 250 times with 20 ms sleeps, idling the main looper, until the icon's centre
        // turns red; it also stops if the options become null.
        for (int i = 0; i < 250 && marker.getOptions() != null
                && centre((MarkerOptions) marker.getOptions()) != Color.RED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap icon = ((MarkerOptions) marker.getOptions()).getIcon().getBitmap();
        // 30 × 41 dp at 2 px per dp gives 60 × 82 px.
        assertEquals(Arrays.asList(60, 82), Arrays.asList(icon.getWidth(), icon.getHeight()));
        assertEquals(Color.RED, icon.getPixel(30, 41));
        // The anchor is the half height, 41 px, plus the 10 dp offset as 20 px, over 82 px; an
        // anchor below the centre draws the image higher.
        assertEquals((41 + 20) / 82f, ((MarkerOptions) marker.getOptions()).getAnchorY(), 1e-6);
    }

    @Test
    public void markerWithAnImageItCannotFetchHasNoIcon() {
        MarkerAnnotation marker = new MarkerAnnotation(context);
        marker.setCoordinate(here);
        WritableMap src = Arguments.createMap();
        src.putString("uri", "content://images/1");
        // A content Uri that nothing can serve makes refresh produce no options at all, not the
        // default icon.
        marker.setImageSrc(src);
        marker.refresh();
        assertNull(marker.getOptions());
    }

    @Test
    public void customAnnotationSnapshotsItsChild() {
        CustomAnnotation annotation = new CustomAnnotation(context);
        annotation.setOverlayId("c1");
        annotation.setType("store");
        annotation.setCoordinate(here);
        View child = new View(context);
        child.setBackgroundColor(Color.GREEN);
        // The child is measured and laid out at 40 × 20 px directly, so the snapshot keeps those
        // pixel sizes with no dp scaling.
        child.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        child.layout(0, 0, 40, 20);
        annotation.addView(child);
        annotation.refresh();

        MarkerOptions options = (MarkerOptions) annotation.getOptions();
        Bitmap icon = options.getIcon().getBitmap();
        assertEquals(Arrays.asList(40, 20), Arrays.asList(icon.getWidth(), icon.getHeight()));
        assertEquals(Color.GREEN, icon.getPixel(20, 10));
        assertEquals("store", options.getExtraInfo().getString("type"));
        // After the snapshot the annotation has no parent view.
        assertNull(annotation.getParent());
    }

    @Test
    public void customAnnotationNeedsOneMeasuredChild() {
        CustomAnnotation annotation = new CustomAnnotation(context);
        annotation.setCoordinate(here);
        annotation.refresh();
        assertNull(annotation.getOptions());

        // A child that was never measured has zero size, so there are still no options.
        annotation.addView(new View(context));
        annotation.refresh();
        assertNull(annotation.getOptions());
    }
}
