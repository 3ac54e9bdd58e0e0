package com.dordedor.gitapp.host;

import stubs.host.JiraHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Test helper: the stand-in Jira host with the app in it, on a free port with the given home folder, and plain HTTP
 * calls to it. Users (password = name): admin (admin and system admin), jadmin (admin only), user (plain).
 * Issues: TEST-1..TEST-3, DEMO-1. One host at a time per JVM (ComponentAccessor is static).
 */
public final class TestHost implements AutoCloseable {
    public static final String USERS = "admin=admin,admin@example.com,admin,sysadmin\n"
            + "jadmin=jadmin,jadmin@example.com,admin\nuser=user,user@example.com\n";
    public static final String ISSUES = "TEST-1=First\nTEST-2=Second\nTEST-3=Third\nDEMO-1=Demo\n";
    /** The REST base path (descriptor's rest module). */
    public static final String REST = "/rest/git/1.0";

    public final Path home;
    public final JiraHost host;

    private TestHost(Path home, JiraHost host) {
        this.home = home;
        this.host = host;
    }

    /** Starts the host in this home folder (the users and issues files are written if missing). */
    public static TestHost start(Path home) throws Exception {
        TestGitHost.get(); // its trust store must exist before the JVM's first TLS use
        if (!Files.exists(home.resolve("users.properties"))) {
            Files.write(home.resolve("users.properties"), USERS.getBytes(StandardCharsets.UTF_8));
            Files.write(home.resolve("issues.properties"), ISSUES.getBytes(StandardCharsets.UTF_8));
        }
        JiraHost.Settings settings = new JiraHost.Settings();
        settings.port = 0;
        settings.home = home.toFile();
        return new TestHost(home, JiraHost.start(settings));
    }

    public <T> T bean(Class<T> type) {
        return host.bean(type);
    }

    /** GET path as user (null: nobody logged in); redirects are not followed. */
    public Response get(String user, String path) throws IOException {
        return call("GET", user, path, null, null);
    }

    public Response post(String user, String path, String contentType, String body) throws IOException {
        return call("POST", user, path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** POST multipart/form-data as the admin form sends it: the "json" part and, when sshKey is not null, "fileSSH". */
    public Response postForm(String user, String path, String json, String sshKey) throws IOException {
        String boundary = "----testboundary";
        StringBuilder body = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"json\"; filename=\"blob\"\r\n"
                + "Content-Type: application/json\r\n\r\n" + json + "\r\n");
        if (sshKey != null) {
            body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileSSH\"; filename=\"id_rsa\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n" + sshKey + "\r\n");
        }
        body.append("--" + boundary + "--\r\n");
        return call("POST", user, path, "multipart/form-data; boundary=" + boundary, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public Response call(String method, String user, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(host.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        if (user != null) {
            String pair = user + ":" + user;
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        if (in != null) {
            try (InputStream stream = in) {
                text = new String(readAll(stream), StandardCharsets.UTF_8);
            }
        }
        return new Response(status, text, c.getHeaderField("Location"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() throws Exception {
        host.stop();
    }

    public static final class Response {
        public final int status;
        public final String body;
        /** The Location header, or null. */
        public final String location;

        Response(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
