/*
 * Builds one multipart/form-data POST in order. The constructor opens the connection and its
 * output stream at once; addFormField and addFilePart each write one part straight to that stream
 * in call order; finish writes the closing delimiter, closes the stream and reads the reply
 * through API.read, which disconnects. Parts have to be added before finish, and each instance
 * sends one request.
 */
package com.mirilia.sepriwias.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A multipart/form-data POST. It blocks on the network, so it must be used off the main thread.
 */
public class MultipartUtility {
    private static final String CRLF = "\r\n";
    /**
     * Made from the current time, once per instance; every part and the Content-Type header use
     * this same value.
     */
    private final String boundary = "----sepriwias" + System.currentTimeMillis();
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(String url) throws IOException {
        // Goes through API.url so the same server override applies as for plain form posts.
        connection = (HttpURLConnection) new URL(API.url(url)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF + value + CRLF);
    }

    public void addFilePart(String name, InputStream input, String fileName) throws IOException {
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: application/octet-stream" + CRLF + CRLF);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
        input.close();
        write(CRLF);
    }

    /**
     * Closes the form and returns the reply text.
     */
    public String finish() throws IOException {
        // The final delimiter ends with "--", telling the server no parts follow.
        write("--" + boundary + "--" + CRLF);
        out.close();
        return API.read(connection);
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
