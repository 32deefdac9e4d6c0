/*
 * POSTs a Session as JSON to the sessions collection of one horse belonging to the stored user.
 * The superclass gets a null JSON body, so the overridden getBody builds the payload instead. It
 * serializes the session only when Volley sends the request, so changes made to the Session after
 * construction still go out. Headers come from preferences.
 */
package com.alrezo.requests.session;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alrezo.model.Session;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import java.util.Map;

import org.json.JSONObject;

public class SaveActiveSessionRequest extends JsonObjectRequest {

    private Map<String, String> headers;
    /**
     * Must be non-null by the time the request is sent, because getBody dereferences it.
     */
    private Session session;

    public SaveActiveSessionRequest(Context context, Response.Listener<JSONObject> responseListener, Response.ErrorListener onError, Session session, String horseId){
        super(Method.POST, getCustomUrl(context, horseId), null, responseListener, onError);
        this.headers = ClockitPreferences.getRequestHeaders(context);
        this.session = session;
    }

    @Override
    public byte[] getBody() {
        JSONObject obj = this.session.toJSONObject();
        // Encoded with the platform default charset, while the content type header declares UTF-8.
        return obj.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    private static String getCustomUrl(Context context, String horseId){
        String[] sessionTokenAndUserId = ClockitPreferences.getSessionTokenAndUserId(context);
        String userId = sessionTokenAndUserId[1];
        // For example, user "7" and horse "h1" give HOST_ADDRESS + "/users/7/horses/h1/sessions".
        String url = Constants.HOST_ADDRESS + "/users/" + userId + "/horses/" + horseId + "/sessions";
        return url;
    }

}
