package com.garmeto.tracker;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one HTTPS request in the background: params[0] is the url and params[1], when given, the
 * device type sent as the DeviceType header. The result is the response body, or "" on any
 * failure.
 */
class DXHttpRequest extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        HttpsURLConnection connection = null;
        try {
            // Only an https url works here: any other scheme fails this cast, and that exception
            // ends in the empty result below.
            connection = (HttpsURLConnection) new URL(params[0]).openConnection();
            if (params.length > 1 && params[1] != null) {
                connection.setRequestProperty("DeviceType", params[1]);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            // An error status (getInputStream throws) or a call with no url also ends here, so ""
            // looks the same as an empty body.
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
