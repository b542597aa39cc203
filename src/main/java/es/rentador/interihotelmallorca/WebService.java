/*
 * Wraps HttpURLConnection for plain GETs and for a multipart JPEG upload, and both read the body
 * through read as UTF-8. Failures come back as strings, not exceptions. get gives "", request
 * turns that into text starting with "error", and uploadImage gives "error: " plus the exception
 * message.
 */
package es.rentador.interihotelmallorca;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls to the event's web services. They block, so callers run them off the main thread.
 */
public class WebService {

    /** GETs the URL and returns the body, or "" when it cannot be had. */
    public static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A server that does not connect within 15 s, or stops sending for 30 s, raises an
            // IOException that ends as "".
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return read(connection);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Sends a command to the server and returns its reply, which starts with "error" on failure. */
    public static String request(String url) {
        String reply = get(url);
        // An empty body counts as a failure too, since get returns "" in both cases.
        return reply.equals("") ? "error: no reply" : reply;
    }

    /** POSTs the bitmap as a JPEG file in a multipart form field; the reply as request gives it. */
    public String uploadImage(String url, Bitmap bitmap, String field) {
        // The current time makes the boundary differ on each upload.
        String boundary = "----upload" + System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            // One part only. For field "photo", the header names field "photo" and file
            // "photo.jpg", and the blank line ends the part headers.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                    + "\"; filename=\"" + field + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            // The JPEG bytes, at quality 90, go straight into the body between the part header and
            // the closing boundary.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            return read(connection);
        } catch (IOException e) {
            e.printStackTrace();
            return "error: " + e.getMessage();
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
