package com.xiaomi.ggsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adconfig.AdConfigs;
import adserver.AdServer;
import config.AdApiConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts the ad server's stand-in for a test and points the SDK at it. */
public final class StandIn {
    public static final String KEY = "test-key";

    private StandIn() {
    }

    /** A fresh SDK state, initialised with the key, against a stand-in on a free port. */
    public static AdServer start() throws IOException {
        // Port 0 picks a free port, so tests never clash on one.
        AdServer server = new AdServer(0, KEY, new File("stubs/ad-server/data"));
        // The SDK reads its server address from this property at request time, so tests may
        // repoint it after init.
        System.setProperty(AdApiConfig.SERVER_PROPERTY, server.url());
        // Static state outlives a test; clearing it makes every test start with no config loaded.
        AdConfigs.AdConfigState.config = null;
        MiGlobalGameSdk.init(RuntimeEnvironment.getApplication(), KEY, true, false);
        return server;
    }

    /** A server that answers every request with 200 and the body, the SDK pointed at it. */
    public static HttpServer serve(String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same 200 reply with a body of fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(AdApiConfig.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /**
     * Runs the main looper, its clock moving a millisecond at a time (frames and delays run as it
     * passes them), until the condition holds, failing after 10 s.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time; each spin moves the looper clock 1 ms and sleeps at
        // least 5 ms, so a 2 s delay would need over 10 s and time out; move the clock directly
        // for such waits.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            try {
                // Real time lets the SDK's background threads, which the looper does not run, make
                // progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
