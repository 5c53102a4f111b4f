/*
 * Turns a camera's privacy mask on or off by sending a HardwareService XML document with PUT to a
 * remote API. The access token comes from the global SDK and the serial from the device, both as
 * headers. The request runs synchronously in the background. The outcome reaches the listener in
 * onPostExecute.
 */
package com.welvera.camera.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.welvera.camera.models.HikDevice;
import com.videogo.openapi.EZGlobalSDK;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PUT;

public class InPrivateTask extends AsyncTask<Boolean, Void, Boolean> {
    /**
     * Base URL from a system property with a fallback that ends in "/", as Retrofit requires.
     */
    private final String url = System.getProperty("hik.openapi.isapi.url", "https://ieuopen.ezvizlife.com/api/hikvision/ISAPI/");
    private TaskResult listener;
    private HikDevice device;
    private Exception e;

    public InPrivateTask(HikDevice device, TaskResult listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        // params[0] is written as text, so false gives
        // "<enablePrivateMask>false</enablePrivateMask>" and null gives "null". The IR light, LED
        // and rotate fields are sent with the same values on every call.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<HardwareService version=\"2.0\" xmlns=\"http://www.hikvision.com/ver20/XMLSchema\">\n" +
                "<IrLightSwitch>\n" +
                "<mode>open</mode>\n" +
                "</IrLightSwitch>\n" +
                "<LED>\n" +
                "<enabled>true</enabled>\n" +
                "</LED>\n" +
                "<enablePrivateMask>" + params[0] + "</enablePrivateMask>\n" +
                "<enableRotate>false</enableRotate>\n" +
                "</HardwareService>";
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(url)
                .build();
        RetrofitService service = retrofit.create(RetrofitService.class);
        RequestBody body = RequestBody.create(MediaType.parse("text/xml"), xml);

        // The token is read from the SDK singleton each time the task runs.
        Call<ResponseBody> call = service.update(EZGlobalSDK.getInstance().getEZAccessToken().getAccessToken(), device.getSerial(), body);
        try {
            Response<ResponseBody> response = call.execute();

            if (response.isSuccessful()) {
                // The body is read to completion and its content ignored; string() also closes it.
                response.body().string();
                return true;
            }

            // A refused reply is only logged and falls through to return null with no exception
            // stored.
            Log.d("Retrofit", response.message());
        } catch (IOException exception) {
            this.e = exception;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Listeners receive onInPrivateSuccess with true on success and with null on a refused
        // reply, and onInPrivateFail when the request itself failed.
        if (this.e == null) {
            listener.onInPrivateSuccess(result);
        } else {
            listener.onInPrivateFail(e);
        }
    }

    public interface TaskResult {
        void onInPrivateSuccess(Boolean value);

        void onInPrivateFail(Exception e);
    }

    interface RetrofitService {
        @Headers("Content-Type: text/xml")
        @PUT("System/Hardware")
        Call<ResponseBody> update(@Header("EZO-AccessToken") String token, @Header("EZO-DeviceSerial") String serial, @Body RequestBody requestBody);
    }
}
