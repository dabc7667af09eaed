/*
 * Fetches a URL with a blocking GET and returns its status and whole body, for success and error
 * replies alike. download builds on get to store a 200 body under a given file, writing a
 * temporary sibling first and renaming it into place; fileName turns a URL into a fixed-length hex
 * name.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Plain HTTP GET over HttpURLConnection, shared by the API client and the file cache.
 */
public final class HttpRequest {

    /**
     * Applied separately to connecting and to each read, so a silent server makes get throw an
     * IOException after ten seconds instead of blocking forever.
     */
    private static final int TIMEOUT_MS = 10000;

    public static final class Response {
        public final int status;
        public final byte[] body;

        Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private HttpRequest() {
    }

    public static Response get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            int status = conn.getResponseCode();
            // Replies of 400 and above carry their body on the error stream, which can be null; in
            // that case the body stays empty, never null.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = stream.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return new Response(status, out.toByteArray());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Saves the body of a 200 reply to file, through a temporary file beside it, making the
     * parent folders; false on any other reply or failure.
     */
    public static boolean download(String url, File file) {
        try {
            Response response = get(url);
            if (response.status != 200) {
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File tmp = new File(parent, file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(response.body);
            }
            // The body is fully written to the temporary file before the rename, so the target
            // name only appears with complete contents; the rename's own result is what the caller
            // gets.
            return tmp.renameTo(file);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The local file name of a URL: the MD5 of the URL in hex.
     */
    public static String fileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // Formats each digest byte as two lowercase hex digits, a negative byte taken as
                // unsigned: -1 gives "ff" and 10 gives "0a", so the 16-byte MD5 always yields 32
                // characters.
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
