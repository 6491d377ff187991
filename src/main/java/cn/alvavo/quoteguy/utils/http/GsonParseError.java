/*
 * Volley error type for the JSON request path. It holds a server error message, a parse exception
 * or a raw non-success response; GsonErrorListener shows its message as toast text.
 */
package cn.alvavo.quoteguy.utils.http;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * gson error类
 */
public class GsonParseError extends VolleyError {

    public GsonParseError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public GsonParseError(Throwable throwable) {
        super(throwable);
    }

    public GsonParseError(String exceptionMessage) {
        super(exceptionMessage);
    }
}
