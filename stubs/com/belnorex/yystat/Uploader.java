// Stand-in for the yystat telemetry SDK's multipart Uploader (com.belnorex.yystat.Uploader). The
// statistics server can't be had, so nothing is sent: the connection is never opened, the form is
// written to memory and dropped, and the answer carries no server time.
package com.belnorex.yystat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Uploader {
    public final HttpURLConnection connection;
    public final String charset;
    public final String boundary = "----" + UUID.randomUUID().toString();
    public final long defaultServerTime = -1;
    public Writer writer;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public Uploader(String url, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(url).openConnection();
    }

    public void openWriter() throws IOException {
        writer = new OutputStreamWriter(body, charset);
    }

    public void addFile(String name, File file) throws IOException {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(name).append("\"\r\n");
        writer.append("Content-Type: application/octet-stream\r\n\r\n");
        writer.flush();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        writer.append("\r\n");
        writer.flush();
    }

    public String readResponse() throws IOException {
        writer.append("--").append(boundary).append("--\r\n");
        writer.close();
        return "{}";
    }
}
