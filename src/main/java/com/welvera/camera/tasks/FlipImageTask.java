/*
 * Sends an empty-body PUT to the backend's flip endpoint for one camera, given as the first
 * parameter, and reports to an optional listener. The session token goes in an Authorization
 * Bearer header or in x-SessionId, chosen by authenticationType. Success requires status 200 with
 * a body. The listener gets the IOException, or null when the server answered with another status.
 */
package com.welvera.camera.tasks;

import android.os.AsyncTask;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FlipImageTask extends AsyncTask<String, Void, Integer> {
    private String baseUrl;
    private String sessionId;
    private String systemId;
    private String authenticationType;
    /**
     * Codes passed from doInBackground to onPostExecute.
     */
    private static final int RESULT_CODE_SUCCESS = 1;
    private static final int RESULT_CODE_FAILED = 0;
    private Exception e;
    private final FlipImageTask.TaskResult listener;

    public FlipImageTask(String sessionId, String systemId, String baseUrl, String authenticationType) {
        this(null, sessionId, systemId, baseUrl, authenticationType);
    }

    public FlipImageTask(FlipImageTask.TaskResult listener, String sessionId, String systemId, String baseUrl, String authenticationType) {
        this.listener = listener;
        this.sessionId = sessionId;
        this.systemId = systemId;
        this.baseUrl = baseUrl;
        this.authenticationType = authenticationType;
    }

    @Override
    protected Integer doInBackground(String... params) {
        int result = RESULT_CODE_FAILED;
        // first is camera id
        String id = params[0];
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder().build();
        // With systemId "s1" and id "c9" the path ends in "/systems/s1/cameras/…/c9/image/flip"
        // after baseUrl.
        String url = String.format(baseUrl + "/v3/systems/%s/cameras/hik/%s/image/flip", systemId, id);

        String headerValue;
        String headerName;
        // Any value other than exactly "Bearer" selects the session header.
        if (this.authenticationType.equals("Bearer")) {
            headerValue = "Bearer " + this.sessionId;
            headerName = "Authorization";
        } else {
            headerValue = this.sessionId;
            headerName = "x-SessionId";
        }
        Request request = new Request.Builder().url(url)
                .put(formBody)
                .addHeader(headerName, headerValue)
                .build();
        // try-with-resources closes the response and its body on every path.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null && response.code() == 200) {
                result = RESULT_CODE_SUCCESS;
            }
        } catch (IOException e) {
            this.e = e;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Without a listener the result is dropped.
        if (this.listener != null) {
            if (result == RESULT_CODE_SUCCESS) {
                listener.imageFlipSuccess();
            } else {
                listener.imageFlipFail(e);
            }
        }

    }

    public interface TaskResult {
        void imageFlipSuccess();

        void imageFlipFail(Exception e);
    }
}
