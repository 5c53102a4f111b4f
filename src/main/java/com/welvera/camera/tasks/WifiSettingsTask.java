/*
 * Has a camera join a Wi-Fi network by sending, with PUT, a Wireless XML document that carries the
 * SSID and a WPA2-personal AES key. The request goes to the camera's wireless-interface endpoint
 * at a fixed local address over plain HTTP. Reaching that address relies on the device being on
 * the camera's own network, which WifiService sets up first. doInBackground returns true only for
 * a 2xx reply. onPostExecute then calls onWifiSettingsSuccess, or onWifiSettingsFail with a null
 * exception.
 */
package com.welvera.camera.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.videogo.exception.BaseException;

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
import retrofit2.http.PUT;

public class WifiSettingsTask extends AsyncTask<String, Void, Boolean> {
    private TaskResult listener;
    /**
     * Camera address from a system property, with a built-in default.
     */
    private String defaultIp = System.getProperty("hik.camera.address", "192.168.8.253");
    /**
     * The leading "/" makes Retrofit resolve the path from the root of the host.
     */
    private final static String WIFI_API_ENDPOINT = "/ISAPI/System/Network/interfaces/2/wireless";

    public WifiSettingsTask(TaskResult listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is the SSID and params[1] the passphrase; both are escaped so characters such
        // as & or < cannot break the document.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<Wireless version=\"2.0\" xmlns=\"http://www.hikvision.com/ver20/XMLSchema\"> \n" +
                "<enabled>true</enabled>\n" +
                "<wirelessNetworkMode>infrastructure</wirelessNetworkMode>\n" +
                "<channel>auto</channel>\n" +
                "<ssid>" + escapeXml(params[0]) + "</ssid>\n" +
                "<wmmEnabled>false</wmmEnabled>\n" +
                "<WirelessSecurity>\n" +
                "<securityMode>WPA2-personal</securityMode>\n" +
                "<WPA version=\"2.0\" xmlns=\"http://www.hikvision.com/ver20/XMLSchema\">\n" +
                "<algorithmType>AES</algorithmType>\n" +
                "<sharedKey>" + escapeXml(params[1]) + "</sharedKey>\n" +
                "<wpaKeyLength>63</wpaKeyLength>\n" +
                "</WPA>\n" +
                "<support64bitKey>WPA-personal,WPA2-personal</support64bitKey>\n" +
                "</WirelessSecurity>\n" +
                "</Wireless>";
        // Base URL is the bare host with no path.
        String url = String.format("http://%s", this.defaultIp);
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(url)
                .build();
        RetrofitService service = retrofit.create(RetrofitService.class);
        RequestBody body = RequestBody.create(MediaType.parse("text/xml"), xml);

        Call<ResponseBody> call = service.update(body);
        try {
            Response<ResponseBody> response = call.execute();

            // Any 2xx counts as success; the reply content is not checked.
            if (response.isSuccessful()) {
                response.body().string();
                return true;
            }

            Log.d("Retrofit", response.message());
        } catch (IOException ignored) {
        }

        // Reached when the camera refused the request or an IOException occurred; the exception is
        // discarded.
        return false;
    }

    // Escapes text so it can be placed inside an XML element
    private static String escapeXml(String value) {
        // String.valueOf turns a null argument into the literal text "null" instead of throwing.
        String text = String.valueOf(value);
        // & is replaced first so the entities added by the later replacements are not escaped
        // again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // result is never null, since doInBackground returns only true or false.
        if (result) {
            listener.onWifiSettingsSuccess();
        } else {
            // No exception is available here, so listeners always receive null.
            listener.onWifiSettingsFail(null);
        }
    }

    public interface TaskResult {
        void onWifiSettingsSuccess();

        void onWifiSettingsFail(BaseException e);
    }

    interface RetrofitService {
        @PUT(WIFI_API_ENDPOINT)
        Call<ResponseBody> update(@Body RequestBody requestBody);
    }
}
