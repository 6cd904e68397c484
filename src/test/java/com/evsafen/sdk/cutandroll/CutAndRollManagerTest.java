/*
 * Exercises the segmented log store, each test starting from a fresh app through CutAndRollInit.
 * takeLogs hands out a batch and keeps handing out the same one until markUploaded is called with
 * VERSION. Segments close after SEGMENT_LINES lines and announce their channel. setDirSize caps
 * storage, with old segments dropped by default and new entries dropped in STRIP mode.
 */
package com.evsafen.sdk.cutandroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CutAndRollManagerTest {

    private CutAndRollManager store;

    @Before
    public void setUp() {
        CutAndRollInit.init(SdkTestSupport.freshApp());
        store = CutAndRollManager.getInstance();
    }

    @Test
    public void aTakenBatchComesBackUntilMarkedUploaded() throws Exception {
        store.addJson(new JSONObject().put("n", 1));
        JSONArray first = store.takeLogs();
        store.addJson(new JSONObject().put("n", 2));
        // Without markUploaded the same batch comes back, and the entry added after the take is
        // not in it.
        assertEquals(first.toString(), store.takeLogs().toString());
        assertFalse(store.hasBacklog());

        store.markUploaded(CutAndRollManager.VERSION);
        assertEquals(2, store.takeLogs().getJSONObject(0).getInt("n"));
        store.markUploaded(CutAndRollManager.VERSION);
        // Once both batches are marked, nothing is left and takeLogs returns null.
        assertNull(store.takeLogs());
    }

    @Test
    public void aFullSegmentClosesAndAnnouncesTheChannel() {
        List<String> channels = new ArrayList<>();
        store.addListener(channels::add);
        // 2 × SEGMENT_LINES + 1 lines close two segments, giving two announcements, and leave one
        // line in an open segment.
        for (int i = 0; i < CutAndRollManager.SEGMENT_LINES * 2 + 1; i++) {
            store.addLog("line " + i);
        }
        assertEquals("[ueLogs, ueLogs]", channels.toString());
        assertEquals(CutAndRollManager.SEGMENT_LINES, store.takeLogs().length());
        // A second closed segment still waits behind the batch just taken.
        assertTrue(store.hasBacklog());
    }

    @Test
    public void overTheDirSizeSizeDropsOldSegmentsAndStripDropsNewEntries() throws Exception {
        store.setDirSize(4000);
        for (int i = 0; i < CutAndRollManager.SEGMENT_LINES * 3; i++) {
            store.addJson(new JSONObject().put("i", i));
        }
        // At 4000 bytes the oldest segment has been dropped, so the first entry left has i of at
        // least SEGMENT_LINES.
        assertTrue(store.takeLogs().getJSONObject(0).getInt("i") >= CutAndRollManager.SEGMENT_LINES);

        store.setCrType(CRHelper.CRType.STRIP);
        store.setDirSize(1);
        store.addLog("dropped");
        // flush writes out the open segment, so the line would show up in a batch had it been
        // kept.
        store.flush();
        StringBuilder all = new StringBuilder();
        // Takes and marks batches until takeLogs returns null, collecting everything still stored.
        for (JSONArray batch; (batch = store.takeLogs()) != null; store.markUploaded(CutAndRollManager.VERSION)) {
            all.append(batch);
        }
        assertFalse(all.toString().contains("dropped"));
    }
}
