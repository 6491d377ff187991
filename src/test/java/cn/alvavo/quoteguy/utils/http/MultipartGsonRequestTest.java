/*
 * Builds a multipart POST with one text field and one temporary file sent under the part name
 * "file". It then reads getBody twice, as Volley does when it retries. The file must appear
 * exactly once in the body, and the second read must give the same bytes as the first.
 */
package cn.alvavo.quoteguy.utils.http;

import static org.junit.Assert.assertEquals;

import cn.alvavo.quoteguy.beans.BaseJsonBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MultipartGsonRequestTest {

    /** Volley asks for the body again when it retries: the same parts go out once each. */
    @Test
    public void aRetrySendsTheSameBody() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "jpeg".getBytes("UTF-8"));
        MultipartRequestParams params = new MultipartRequestParams();
        params.put("name", "小王");
        MultipartGsonRequest<BaseJsonBean> request = new MultipartGsonRequest<BaseJsonBean>(RuntimeEnvironment.getApplication(),
                Request.Method.POST, ApiEndpoints.LOGIN, BaseJsonBean.class, null, null, null, "file", Collections.singletonList(photo), params);
        String first = new String(request.getBody(), "UTF-8");
        // Splitting on the file's filename header gives 2 pieces only if that header occurs
        // exactly once, which rules out parts added twice.
        assertEquals(2, first.split("filename=\"" + photo.getName()).length);
        assertEquals(first, new String(request.getBody(), "UTF-8"));
    }
}
