package com.miviza.guest.data.Api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.miviza.v2programmer.data.Api.WebService;
import com.miviza.v2programmer.help.Constants;

import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one WebService of the app. It is built when this class is first used, against
 * Constants.BASE_URL as it stands then. Replies are handed to the callbacks on the main thread.
 */
public class ApiHelper {

    public static final WebService service = new Retrofit.Builder()
            .baseUrl(Constants.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .build()
            .create(WebService.class);

    public static WebService getService() {
        return service;
    }

    /**
     * Failed replies carry {"success": false, "data": message}; the message is what the user sees.
     * A body in any other form gives the general error text.
     */
    public static String handleApiError(ResponseBody errorBody) {
        try {
            JsonElement data = JsonParser.parseString(errorBody.string()).getAsJsonObject().get("data");
            if (data != null && data.isJsonPrimitive()) return data.getAsString();
        } catch (Exception ignored) {
            // falls through to the general message
        }
        return "Oops! looks like we are having internal problems. Please try again later.";
    }
}
