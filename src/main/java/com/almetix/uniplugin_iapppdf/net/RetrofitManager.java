package com.almetix.uniplugin_iapppdf.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.almetix.uniplugin_iapppdf.SharedPreferenceUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {
    /**
     * Used when the "baseUrl" setting is not set.
     */
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090/";

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * A Retrofit for the cloud document server named by the "baseUrl" setting (read on each
     * call). Callbacks run on the main thread, where the screen's dialogs and toasts live.
     */
    public static Retrofit getRetrofit(Context context) {
        String baseUrl = SharedPreferenceUtils.getValue(context, "baseUrl", DEFAULT_BASE_URL);
        final Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(CLIENT)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        main.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
