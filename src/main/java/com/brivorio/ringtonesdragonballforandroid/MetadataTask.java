/*
 * doInBackground fetches and parses the page and keeps the url and an error code in fields, then
 * onPostExecute reports to the listener. On failure onError is called first, and onTrackInfo then
 * receives an empty info. Listeners therefore get onTrackInfo either way.
 */
package com.brivorio.ringtonesdragonballforandroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTCAST status page "7.html" from the root of a live stream's server (the stream
 * url's scheme, host and port) and reads its status line.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface SelectionListener {
        void onTrackInfo(ShoutcastInfo shoutcastInfo);

        /**
         * @param url the stream's address
         * @param errorCode -1 when the page could not be read, -3 when it holds no status line
         */
        void onError(String url, int errorCode);
    }

    private final SelectionListener listener;
    private String url;
    private int errorCode;

    public MetadataTask(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html").toString());
        } catch (IOException e) {
            // A malformed url also lands here, since MalformedURLException is an IOException.
            errorCode = -1;
            return null;
        }
        // The line sits in the page's body, between tags.
        for (String text : page.split("<[^>]*>")) {
            ShoutcastInfo info = ShoutcastInfo.parse(text);
            if (info != null) {
                return info;
            }
        }
        errorCode = -3;
        return null;
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // SHOUTCAST servers answer browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to one character, so no response fails to decode.
            return bytes.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
