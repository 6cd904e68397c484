package com.evsafen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.sdk.utils.HttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;

import stubs.backend.BackendServer;

/**
 * Runs SDK jobs against the backend stand-in: the shared client's .example hosts go to it, and a
 * test waits for an outcome while the main looper runs what the job posts there.
 */
public final class ServerTestSupport {

    /** Starts a server on the data folder and sends the shared client's .example hosts to it. */
    public static BackendServer serve(File data) throws IOException {
        BackendServer server = new BackendServer(data).start();
        HttpClientHolder.addCustomizer(server.hostRewriter());
        return server;
    }

    /** From now on, reading the body of an answer to a request with this pid fails. */
    public static void failBodyReadFor(final String pid) {
        HttpClientHolder.addCustomizer(b -> b.addInterceptor(chain -> {
            Response r = chain.proceed(chain.request());
            if (!pid.equals(chain.request().url().queryParameter("pid"))) {
                return r;
            }
            r.close();
            return r.newBuilder().body(ResponseBody.create(null, 99, Okio.buffer(Okio.source(new PipedInputStream())))).build();
        }).build());
    }

    /** A fresh data folder holding the given files (name, content, name, content, ...). */
    public static File dataDir(String... namesAndContents) throws IOException {
        File dir = Files.createTempDirectory("backend").toFile();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.write(new File(dir, namesAndContents[i]).toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /** Polls until the condition holds, running the main looper's due tasks meanwhile; fails after 60 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the shared client has no call running, so every callback has returned. */
    public static void awaitCalls() throws Exception {
        until(() -> HttpClientHolder.getClient().dispatcher().runningCallsCount() == 0);
    }

    private ServerTestSupport() {
    }
}
