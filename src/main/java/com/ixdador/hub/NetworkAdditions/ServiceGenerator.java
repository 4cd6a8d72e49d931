/*
 * Builds a Retrofit service in which every request carries a JSON content type and an
 * Authorization key read from the server_key string resource, with basic request logging and Gson
 * conversion. Callers pass the service interface and a Context, and the interceptor keeps that
 * Context to read the key on each request.
 */
package com.ixdador.hub.NetworkAdditions;

import android.content.Context;

import com.ixdador.hub.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {


    public static final String API_BASE_URL = "https://fcm.googleapis.com/";

    private static HttpLoggingInterceptor logging = null;
    private static OkHttpClient.Builder httpClient = null;
    private static Retrofit.Builder builder = null;


    public static <S> S createService(Class<S> serviceClass, final Context context) {
        if (logging == null) logging = new HttpLoggingInterceptor();
        if (httpClient == null) httpClient = new OkHttpClient.Builder();
        if (builder == null) builder = new Retrofit.Builder();


        // BASIC keeps the Authorization header out of the logs
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Each call starts from a fresh OkHttp builder, so the client gets only the two
        // interceptors added below.
        httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request request = chain.request().newBuilder()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", "key=" + context.getString(R.string.server_key))
                        .build();
                return chain.proceed(request);
            }
        }).build();


        // Logging is added after the header interceptor, so it sees the request with both headers
        // already attached.
        OkHttpClient client = httpClient.addInterceptor(logging).build();
        // The fcm.base.url system property can override the base URL; when it is absent,
        // API_BASE_URL is used.
        builder.client(client).baseUrl(System.getProperty("fcm.base.url", API_BASE_URL));


        Retrofit retrofit = builder.addConverterFactory(GsonConverterFactory.create()).build();
        return retrofit.create(serviceClass);


    }

}
