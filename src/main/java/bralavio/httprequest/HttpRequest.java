/*
 * Every request goes through send, which adds the Bearer header, queues the call on one shared
 * OkHttpClient and routes the outcome to deliver. deliver posts to the main looper, so callbacks
 * can touch views directly. Errors arrive as HttpRequestException: status 0 for network or
 * body-read failures, the HTTP code with the raw body for non-2xx answers, and the HTTP code with
 * the parse message when a 2xx body is not a JSON object.
 */
package bralavio.httprequest;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends GET and form POST requests and hands the JSON answer to the callback on the main thread.
 * The auth token set last goes with every later request as a Bearer authorization header.
 */
public class HttpRequest {
    /**
     * A single client shares its connection pool and threads across all requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Read as each request is built, so a change affects only later requests; while it is null no
     * header is sent.
     */
    private static String authToken;

    public static void setAuthToken(String authToken) {
        HttpRequest.authToken = authToken;
    }

    public static void sendGet(String url, HttpRequestCallback callback) {
        send(new Request.Builder().url(url), callback);
    }

    /**
     * Null values are left out of the form. A null callback sends the request and ignores the answer.
     */
    public static void sendPost(String url, Map<String, String> params, HttpRequestCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Example: {"a":"1","b":null} sends only a=1.
            if (param.getValue() != null) form.add(param.getKey(), param.getValue());
        }
        send(new Request.Builder().url(url).post(form.build()), callback);
    }

    private static void send(Request.Builder request, final HttpRequestCallback callback) {
        if (authToken != null) request.header("Authorization", "Bearer " + authToken);

        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, new HttpRequestException(0, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    // A response body can be read only once, so it is kept as a string for both
                    // the error path and the JSON path.
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // Non-2xx answers pass their status and raw body to onError and are never parsed.
                if (!response.isSuccessful()) {
                    deliver(callback, null, new HttpRequestException(response.code(), body));
                    return;
                }
                try {
                    deliver(callback, new JSONObject(body), null);
                } catch (JSONException e) {
                    // A 2xx body that is not a JSON object, such as an empty body or an array,
                    // ends up here.
                    deliver(callback, null, new HttpRequestException(response.code(), e.getMessage()));
                }
            }
        });
    }

    private static void deliver(final HttpRequestCallback callback, final JSONObject response, final HttpRequestException error) {
        // With no callback the answer is simply dropped, after the call has already completed.
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) callback.onSuccess(response);
            else callback.onError(error);
        });
    }
}
