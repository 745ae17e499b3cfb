package app.talvevio.tools.security;

import com.loopj.android.http.RequestParams;

/**
 * Builds the query parameters of the app's server requests.
 */
public class ParamsJuggler {

    public static RequestParams juggleSendInvite(String appId, String email, String isParent) {
        RequestParams params = new RequestParams();
        params.put("appid", appId);
        params.put("email", email);
        params.put("parent", isParent);
        return params;
    }

    public static RequestParams juggleGcmRegParams(String appId, String token) {
        RequestParams params = new RequestParams();
        params.put("appid", appId);
        params.put("token", token);
        return params;
    }
}
