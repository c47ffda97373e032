/*
 * JUnit runs before ahead of each test and after once the test ends, even when it fails, so every
 * test gets its own running server.
 */
package com.pelverix;

import org.junit.rules.ExternalResource;

import stubs.platform.PlatformServer;

/** A test rule: the platform server stand-in runs on the app's port around each test. */
public class ServerStandIn extends ExternalResource {

    private PlatformServer server;

    @Override
    protected void before() throws Exception {
        server = PlatformServer.start(18480);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
