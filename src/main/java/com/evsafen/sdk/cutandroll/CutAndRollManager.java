package com.evsafen.sdk.cutandroll;

import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The on-disk UE log store. Entries are appended, one per line, to the open segment "current";
 * when it holds SEGMENT_LINES entries (or on flush) it is closed as "seg-<n>" and the listeners
 * hear that the "ueLogs" channel is ready. Upload is two-phase: takeLogs hands out the oldest
 * closed segment, and only markUploaded deletes it; until then takeLogs hands out the same batch.
 * The directory is kept under dirSize bytes as crType says.
 */
public class CutAndRollManager {

    private static final String TAG = "CutAndRoll";
    public static final String CHANNEL = "ueLogs";
    /**
     * The only batch format; markUploaded takes the version the uploader sent.
     */
    public static final int VERSION = 1;
    static final int SEGMENT_LINES = 200;
    private static final String CURRENT = "current";
    private static final String SEGMENT_PREFIX = "seg-";

    private static CutAndRollManager instance;

    private final File dir;
    private final List<CRHelper.OnLogListener> listeners = new CopyOnWriteArrayList<>();
    private CRHelper.CRType crType = CRHelper.CRType.SIZE;
    private long dirSize = 2 * 1024 * 1024;
    private int currentLines;
    private long nextSegment;
    private File takenSegment;

    private CutAndRollManager(File dir) {
        this.dir = dir;
        dir.mkdirs();
        for (File segment : segments()) {
            nextSegment = Math.max(nextSegment, segmentNumber(segment) + 1);
        }
        currentLines = readLines(new File(dir, CURRENT)).size();
    }

    static synchronized void init(File dir) {
        if (instance == null) {
            instance = new CutAndRollManager(dir);
        }
    }

    /**
     * Throws IllegalStateException before CutAndRollInit.init.
     */
    public static synchronized CutAndRollManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("call CutAndRollInit.init before getInstance");
        }
        return instance;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss.SSS"; 0 gives "-".
     */
    public static String formatTime(long time) {
        if (time == 0) {
            return "-";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date(time));
    }

    public void addListener(CRHelper.OnLogListener listener) {
        listeners.add(listener);
    }

    public synchronized void setCrType(CRHelper.CRType type) {
        crType = type;
    }

    public synchronized void setDirSize(int size) {
        dirSize = size;
    }

    public void addJson(JSONObject json) {
        append(json.toString());
    }

    /**
     * A text message, stored as {"rnx_msg": text}.
     */
    public void addLog(String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("rnx_msg", text);
        } catch (JSONException e) {
            return;
        }
        append(json.toString());
    }

    /**
     * A line stored as it is; takeLogs hands it out as a JSON value when it parses as one.
     */
    public void addRawLog(String line) {
        append(line);
    }

    private void append(String line) {
        boolean ready;
        synchronized (this) {
            if (crType == CRHelper.CRType.STRIP && usedBytes() >= dirSize) {
                return;
            }
            line = line.replace("\r", "").replace("\n", "");
            BufferedSink sink = null;
            try {
                sink = Okio.buffer(Okio.appendingSink(new File(dir, CURRENT)));
                sink.writeUtf8(line).writeUtf8("\n");
            } catch (IOException e) {
                Logger.error(TAG, "Cannot write log", e);
                return;
            } finally {
                FileUtil.closeQuietly(sink);
            }
            ready = ++currentLines >= SEGMENT_LINES && closeCurrent();
            if (crType == CRHelper.CRType.SIZE) {
                trim();
            }
        }
        if (ready) {
            notifyReady();
        }
    }

    /**
     * The oldest batch not yet marked uploaded, closing the open segment when no closed one is
     * left; null when there is nothing to send.
     */
    public synchronized JSONArray takeLogs() {
        if (takenSegment == null || !takenSegment.exists()) {
            List<File> segments = segments();
            if (segments.isEmpty() && closeCurrent()) {
                segments = segments();
            }
            takenSegment = segments.isEmpty() ? null : segments.get(0);
        }
        if (takenSegment == null) {
            return null;
        }
        JSONArray logs = new JSONArray();
        for (String line : readLines(takenSegment)) {
            try {
                logs.put(new JSONObject(line));
            } catch (JSONException e) {
                logs.put(line);
            }
        }
        return logs;
    }

    /**
     * Deletes the batch last handed out by takeLogs.
     */
    public synchronized void markUploaded(int version) {
        if (version == VERSION && takenSegment != null) {
            FileUtil.deleteFile(takenSegment);
            takenSegment = null;
        }
    }

    /**
     * True while closed segments other than the one being uploaded wait.
     */
    public synchronized boolean hasBacklog() {
        List<File> segments = segments();
        segments.remove(takenSegment);
        return !segments.isEmpty();
    }

    /**
     * Closes the open segment, so its entries can be taken at once.
     */
    public void flush() {
        boolean ready;
        synchronized (this) {
            ready = closeCurrent();
        }
        if (ready) {
            notifyReady();
        }
    }

    private void notifyReady() {
        for (CRHelper.OnLogListener listener : listeners) {
            listener.onChannelReady(CHANNEL);
        }
    }

    private boolean closeCurrent() {
        File current = new File(dir, CURRENT);
        if (currentLines == 0 || !current.renameTo(new File(dir, SEGMENT_PREFIX + nextSegment))) {
            return false;
        }
        nextSegment++;
        currentLines = 0;
        return true;
    }

    private void trim() {
        List<File> segments = segments();
        segments.remove(takenSegment);
        while (!segments.isEmpty() && usedBytes() > dirSize) {
            FileUtil.deleteFile(segments.remove(0));
        }
    }

    private long usedBytes() {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Closed segments, oldest first.
     */
    private List<File> segments() {
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(SEGMENT_PREFIX) && segmentNumber(file) >= 0) {
                    list.add(file);
                }
            }
        }
        list.sort((a, b) -> Long.compare(segmentNumber(a), segmentNumber(b)));
        return list;
    }

    private static long segmentNumber(File file) {
        try {
            return Long.parseLong(file.getName().substring(SEGMENT_PREFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        if (!file.isFile()) {
            return lines;
        }
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            String line;
            while ((line = source.readUtf8Line()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "Cannot read " + file.getName(), e);
        } finally {
            FileUtil.closeQuietly(source);
        }
        return lines;
    }
}
