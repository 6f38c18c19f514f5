package net.brilazo.yottaservices;

import yottastub.StubServers;
import yottastub.YottaApiServer;

/**
 * Starts the web API stand-in and the S3 stand-in (stubs/yotta-api) once per test JVM on free
 * loopback ports, and points the app at them through the system properties yotta.api.url
 * (APIUtils, UrlBuilder) and yotta.s3.endpoint (YottaStorageService). Call start() before the app
 * first reads either setting, e.g. in a @BeforeClass method. The API data is a fresh copy of
 * stubs/yotta-api/data.json; what the calls change stays for the rest of the JVM.
 */
public final class TestServers {

    public static final String API_URL = "yotta.api.url";
    public static final String S3_ENDPOINT = "yotta.s3.endpoint";

    private static StubServers servers;

    private TestServers() {
    }

    public static synchronized StubServers start() {
        if (servers == null) {
            try {
                servers = StubServers.start(0, 0, YottaApiServer.dataFile(), null);
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in servers did not start", e);
            }
            System.setProperty(API_URL, servers.apiUrl());
            System.setProperty(S3_ENDPOINT, servers.s3Endpoint());
            StubServers running = servers;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    running.stop();
                } catch (Exception ignored) {
                    // the JVM is ending anyway
                }
            }));
        }
        return servers;
    }
}
