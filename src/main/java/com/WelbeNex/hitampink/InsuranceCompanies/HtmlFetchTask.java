/*
 * Fetches a stream server's status page in the background and hands the parsed result, or an error
 * code, to a listener. doInBackground builds the page URL from the stream's protocol, host and
 * port, reads the body as UTF-8 and passes it to ShoutcastInfo.parse. The uri and error code are
 * kept in fields, which onPostExecute reads on the main thread to choose between the two listener
 * calls.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server: the status page (/7.html) on the stream's host
 * and port.
 */
public class HtmlFetchTask extends MetadataTask<String, ShoutcastInfo> {

    /** The server could not be reached or read. */
    static final int ERROR_NO_ANSWER = -1;
    /** The server answered, but not with a status page. */
    static final int ERROR_NO_STATUS = -3;

    /** Gets the stream's status, or the stream uri that failed with a negative code. */
    public interface Listener {
        void onTrackData(ShoutcastInfo info);

        void onError(String uri, int code);
    }

    private final Listener listener;
    private String uri;
    private int error;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        uri = uris[0];
        // NO_STATUS is the default, so a non-200 reply, or a parse that returns null, ends with
        // it; only an IOException switches the code to NO_ANSWER.
        error = ERROR_NO_STATUS;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // the server sends its status page only to a browser; to other clients it sends the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.parse(read(connection.getInputStream()));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed uri throws MalformedURLException, which is an IOException, so it too
            // reports NO_ANSWER.
            error = ERROR_NO_ANSWER;
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The stream is closed here, and the caller's finally block then disconnects.
        in.close();
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onTrackData(info);
        } else {
            listener.onError(uri, error);
        }
    }
}
