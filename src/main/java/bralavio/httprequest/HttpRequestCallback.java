package bralavio.httprequest;

import org.json.JSONObject;

/**
 * Answer of an HttpRequest, delivered on the main thread.
 */
public interface HttpRequestCallback {
    void onSuccess(JSONObject response);
    void onError(HttpRequestException e);
}
