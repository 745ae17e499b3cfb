package app.talvevio.net;

import android.content.Context;

import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

/**
 * The app's one HTTP client. Paths are joined to the server stored under "srvr".
 */
public class KCHttpClient {
    private static final String WATCH_CMD_PATH = "/api/cmd";
    private static final String JSON_TYPE = "application/json";
    private static final AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setUserAgent(Constants.USER_AGENT_STRING);
    }

    private static String getServer(Context context) {
        return new ImportTrayPreferences(context).getString(Constants.SERVER4APP_PREF, Constants.SERVER4APP_DFLT);
    }

    public static void get(Context context, String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(context, getServer(context) + path, params, handler);
    }

    public static void post(Context context, String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(context, getServer(context) + path, params, handler);
    }

    public static void postAddWatchData(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler handler) {
        client.post(context, url, entity, JSON_TYPE, handler);
    }

    /** A command for a watch, as JSON with its key, type, timeout and params. */
    public static void postWatchCmd(Context context, HttpEntity entity, AsyncHttpResponseHandler handler) {
        client.post(context, getServer(context) + WATCH_CMD_PATH, entity, JSON_TYPE, handler);
    }
}
