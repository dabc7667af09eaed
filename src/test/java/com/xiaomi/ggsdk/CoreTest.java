/*
 * Runs MiGlobalGameSdk's config loading and event tracking against the local AdServer under
 * Robolectric. Each test starts from a fresh server and SDK state made by StandIn.start.
 * loadConfig turns the asynchronous load into a blocking step: it clears the shared calls list,
 * then drives the main looper until the listener has recorded a result.
 */
package com.xiaomi.ggsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;
import config.AdApiConfig;
import stats.AdTracker;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private AdServer server;
    /**
     * Each assertion compares the list's full string form, so an extra or repeated callback fails
     * the test.
     */
    private final List<String> calls = new ArrayList<>();
    private final AdConfigListener listener = new AdConfigListener() {
        @Override
        public void onAdConfigLoadSuccess() {
            calls.add("success");
        }

        @Override
        public void onAdConfigLoadFailed() {
            calls.add("failed");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void loadConfig() {
        calls.clear();
        MiGlobalGameSdk.loadAdConfig(listener);
        StandIn.waitUntil(() -> !calls.isEmpty());
    }

    @Test
    public void loadAdConfigFollowsTheServedConfig() {
        // Before any load, both flags are false, because start cleared the cached config.
        assertFalse(MiGlobalGameSdk.isAdConfigReady());
        assertFalse(MiGlobalGameSdk.isAdEnable());
        loadConfig();
        assertEquals("[success]", calls.toString());
        assertTrue(MiGlobalGameSdk.isAdConfigReady());
        assertTrue(MiGlobalGameSdk.isAdEnable());

        // the sandbox env is served a config with ads disabled
        MiGlobalGameSdk.init(RuntimeEnvironment.getApplication(), StandIn.KEY, true, true);
        loadConfig();
        assertEquals("[success]", calls.toString());
        assertTrue(MiGlobalGameSdk.isAdConfigReady());
        assertFalse(MiGlobalGameSdk.isAdEnable());
    }

    @Test
    public void failedConfigLoadLeavesConfigNotReady() throws Exception {
        MiGlobalGameSdk.init(RuntimeEnvironment.getApplication(), "wrong-key");
        loadConfig();
        assertEquals("[failed]", calls.toString());

        MiGlobalGameSdk.init(RuntimeEnvironment.getApplication(), StandIn.KEY);
        // Binding port 0 picks a free port, and closing the socket at the end of the block leaves
        // nothing listening there, so the next load's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(AdApiConfig.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        loadConfig();
        assertEquals("[failed]", calls.toString());
        // Neither of the two failed loads marks the config ready.
        assertFalse(MiGlobalGameSdk.isAdConfigReady());
    }

    @Test
    public void getSecretKeyBeforeInitThrows() throws Exception {
        // Clears the static key through reflection to recreate the state before init, since init
        // in setUp has already set it.
        Field key = MiGlobalGameSdk.class.getDeclaredField("sSecretKey");
        key.setAccessible(true);
        key.set(null, null);
        assertThrows(RuntimeException.class, MiGlobalGameSdk::getSecretKey);
    }

    @Test
    public void trackedEventReachesTheServerWithItsParams() throws Exception {
        // failParams(2, "parse") becomes the event's params, which the server records as a JSON
        // string with code and msg fields.
        AdTracker.track("Ad_Test", AdTracker.failParams(2, "parse"));
        StandIn.waitUntil(() -> !server.events().isEmpty());
        AdServer.Event event = server.events().get(0);
        assertEquals("Ad_Test", event.name);
        JSONObject params = new JSONObject(event.params);
        assertEquals(2, params.getInt("code"));
        assertEquals("parse", params.getString("msg"));
    }
}
