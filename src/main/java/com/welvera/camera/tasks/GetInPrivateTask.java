/*
 * Reads a camera's hardware settings from a remote XML API and reports whether privacy masking is
 * enabled. The serial and access token go in headers, and the Simple XML converter parses the
 * reply into Hardware. The call is enqueued, so doInBackground returns at once. The listener is
 * called from Retrofit's callback, not from onPostExecute.
 */
package com.welvera.camera.tasks;

import android.os.AsyncTask;

import com.welvera.camera.models.Hardware;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;

public class GetInPrivateTask extends AsyncTask<String, Void, Void> {
    /**
     * Base URL taken from a system property, falling back to the default; Retrofit needs it to end
     * in "/", as the default does.
     */
    private final String url = System.getProperty("hik.openapi.isapi.url", "https://ieuopen.ezvizlife.com/api/hikvision/ISAPI/");
    /**
     * Holds the last parsed reply.
     */
    private Hardware hardware = null;
    private final GetInPrivateTask.TaskResult listener;

    public GetInPrivateTask(GetInPrivateTask.TaskResult listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        //first is serial, second is token
        String serial = params[0];
        String token = params[1];
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(url)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();
        RetrofitService retrofitService = retrofit.create(RetrofitService.class);
        // params[0] is the device serial and params[1] the access token.
        Call<Hardware> call = retrofitService.getStatus(token, serial);
        call.enqueue(new Callback<Hardware>() {
            @Override
            public void onResponse(Call<Hardware> call, Response<Hardware> response) {
                Hardware result = response.body();
                // A reply without a parsed body, such as a non-2xx status, is a failure.
                if (result != null) {
                    hardware = result;
                    listener.onGetInPrivateSuccess(hardware.getPrivateMaskEnabled());
                } else {
                    listener.onGetInPrivateFail(response.message());
                }
            }

            @Override
            public void onFailure(Call<Hardware> call, Throwable t) {
                // Transport or parsing failures land here; the message passed on may be null.
                listener.onGetInPrivateFail(t.getMessage());
            }
        });
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    public interface TaskResult {
        void onGetInPrivateSuccess(Boolean value);

        void onGetInPrivateFail(String msg);
    }

    interface RetrofitService {
        @GET("System/Hardware")
        @Headers("Content-Type: text/xml")
        Call<Hardware> getStatus(@Header("EZO-AccessToken") String token, @Header("EZO-DeviceSerial") String serial);
    }
}
