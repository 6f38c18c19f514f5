package net.brilazo.yottaservices.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * One Retrofit instance per base URL, kept while the URL stays the same. The scalars converter
 * comes first so that calls declared as Call<String> get the plain body; every other type goes
 * through Gson. Callbacks run on the main thread, as the screens that receive them expect.
 */
public class RetrofitClient {

    private static Retrofit retrofit = null;
    private static String clientBaseUrl = null;

    private RetrofitClient() {}

    public static synchronized Retrofit getClient(String baseUrl) {
        if (retrofit == null || !baseUrl.equals(clientBaseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
            clientBaseUrl = baseUrl;
        }
        return retrofit;
    }
}
