/*
 * Starter for the two stand-in servers the app needs on loopback: the web API stand-in
 * (YottaApiServer) and S3 (org.gaul:s3proxy, no authentication, over a transient in-memory store
 * or a folder store), with the bucket that the API data's essentials name already created and a
 * small stand-in file under each project attachment that the data names.
 * Test-side code only. One command:  mvn -q test-compile exec:java@servers
 * (ports: -Dyotta.api.port=8480, -Dyotta.s3.port=8481; -Dyotta.s3.dir=FOLDER for a folder store).
 */
package yottastub;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class StubServers {

    public final YottaApiServer api;
    public final S3Proxy s3;
    private final BlobStoreContext blobs;

    private StubServers(YottaApiServer api, S3Proxy s3, BlobStoreContext blobs) {
        this.api = api;
        this.s3 = s3;
        this.blobs = blobs;
    }

    /**
     * Starts both on 127.0.0.1 (port 0 = any free port). s3Dir null gives a transient store.
     */
    public static StubServers start(int apiPort, int s3Port, Path data, Path s3Dir) throws Exception {
        YottaApiServer api = YottaApiServer.start(apiPort, data);
        BlobStoreContext blobs;
        if (s3Dir == null) {
            blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        } else {
            Files.createDirectories(s3Dir);
            Properties p = new Properties();
            p.setProperty("jclouds.filesystem.basedir", s3Dir.toAbsolutePath().toString());
            blobs = ContextBuilder.newBuilder("filesystem").overrides(p).build(BlobStoreContext.class);
        }
        BlobStore store = blobs.getBlobStore();
        store.createContainerInLocation(null, api.bucketName());
        for (String key : api.attachmentKeys()) {
            if (!store.blobExists(api.bucketName(), key)) {
                byte[] text = ("Stand-in file for " + key + "\n").getBytes(StandardCharsets.UTF_8);
                store.putBlob(api.bucketName(), store.blobBuilder(key).payload(text).contentLength(text.length).build());
            }
        }
        S3Proxy s3 = S3Proxy.builder()
                .blobStore(store)
                .endpoint(URI.create("http://127.0.0.1:" + s3Port))
                .awsAuthentication(AuthenticationType.NONE, null, null)
                .build();
        s3.start();
        while (!"STARTED".equals(s3.getState())) {
            if ("FAILED".equals(s3.getState())) {
                throw new IllegalStateException("s3proxy failed to start on port " + s3Port);
            }
            Thread.sleep(5);
        }
        return new StubServers(api, s3, blobs);
    }

    /** Value for the system property yotta.api.url. */
    public String apiUrl() {
        return api.url();
    }

    /** Value for the system property yotta.s3.endpoint (path-style). */
    public String s3Endpoint() {
        return "http://127.0.0.1:" + s3.getPort();
    }

    public void stop() throws Exception {
        api.stop();
        s3.stop();
        blobs.close();
    }

    public static void main(String[] args) throws Exception {
        String dir = System.getProperty("yotta.s3.dir");
        StubServers servers = start(Integer.parseInt(System.getProperty("yotta.api.port", "8480")),
                Integer.parseInt(System.getProperty("yotta.s3.port", "8481")),
                YottaApiServer.dataFile(), dir == null || dir.isEmpty() ? null : Paths.get(dir));
        System.out.println("web API stand-in: " + servers.apiUrl() + "   (-Dyotta.api.url=" + servers.apiUrl() + ")");
        System.out.println("S3 stand-in:      " + servers.s3Endpoint() + "   (-Dyotta.s3.endpoint="
                + servers.s3Endpoint() + "), bucket " + servers.api.bucketName()
                + (dir == null || dir.isEmpty() ? ", transient store" : ", folder " + dir));
        System.out.println("Ctrl-C stops both.");
        Thread.currentThread().join();
    }
}
