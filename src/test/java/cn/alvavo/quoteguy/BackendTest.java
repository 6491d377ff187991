package cn.alvavo.quoteguy;

import android.content.Context;

import cn.alvavo.quoteguy.beans.LoginBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;
import cn.alvavo.quoteguy.server.ApiServer;

import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        TestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiEndpoints.LOGIN).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write("udid=test".getBytes("UTF-8"));
        out.close();
        LoginBean login = new Gson().fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), LoginBean.class);
        SharedPreferencesManager.getInstance().setHomeAgreementDialogShowed(context);
        SharedPreferencesManager.getInstance().setApiToken(context, login.getData().getApiToken());
        SharedPreferencesManager.getInstance().setUserId(context, login.getData().getId());
    }
}
