package cn.alvavo.quoteguy;

import android.content.Context;

import cn.alvavo.quoteguy.beans.LoginBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;
import cn.alvavo.quoteguy.server.ApiServer;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Base of the tests that run against the backend stand-in: it runs at the app's address (the
 * setting quoteguy.api) for the whole class, and each test starts as a user who accepted the agreement and logged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(new URL(ApiEndpoints.BASE_URL).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void logIn() throws Exception {
        // Singletons first, so the token and id written below are not masked by a cached instance
        // from the last test.
        TestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        LoginBean login = new Gson().fromJson(post(ApiEndpoints.LOGIN, "udid", "test"), LoginBean.class);
        // Marked accepted, so no screen stops at the agreement dialog.
        SharedPreferencesManager.getInstance().setHomeAgreementDialogShowed(context);
        SharedPreferencesManager.getInstance().setApiToken(context, login.getData().getApiToken());
        SharedPreferencesManager.getInstance().setUserId(context, login.getData().getId());
    }

    /** In the stand-in's place on its port, until restored: a server that answers every request with this reply. */
    protected static HttpServer replyInstead(final String reply) throws Exception {
        int port = server.getPort();
        // Stopped first: the replacement binds the same port, which must be free.
        server.stop();
        // A backlog of 0 takes the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = reply.getBytes("UTF-8");
                // A fixed length sends Content-Length; an empty reply gives 0, which HttpServer
                // takes as chunked.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
        return http;
    }

    /** The stand-in back on its port in place of replyInstead's server. */
    protected void restore(HttpServer http) throws Exception {
        http.stop(0);
        restart(http.getAddress().getPort());
    }

    /** The stand-in back on its port, with the user logged in again (it forgot its users). */
    protected void restart(int port) throws Exception {
        server = ApiServer.start(port);
        // logIn also resets the singletons, dropping Volley's queue along with anything held for
        // the replaced server.
        logIn();
    }

    /** Test setup: a form POST to the stand-in as the logged-in user (key, value, ...); the reply. */
    protected static String post(String url, String... keysAndValues) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + SharedPreferencesManager.getInstance().getApiToken(RuntimeEnvironment.getApplication()));
        StringBuilder form = new StringBuilder();
        // Taken in key, value pairs; an odd count throws on the last key. Only values are
        // URL-encoded.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        // "\\A" reads the whole body as one token; an empty body makes next() throw, and a 4xx or
        // 5xx status throws from getInputStream.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
