/*
 * Declares a Retrofit interface that posts a SendData body and parses a ResponseReturn.
 */
package com.ixdador.hub.NetworkAdditions;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class WebServices {
    public interface RegisterUser {
        /**
         * The leading slash makes Retrofit resolve this path from the host root, ignoring any path
         * in the base URL.
         */
        @POST("/fcm/send")
        Call<ResponseReturn> registerUser(@Body SendData request);

    }


}
