/*
 * Multipart form of GsonRequest. The body is a MultipartRequestParams entity holding the caller's
 * fields, the device fields from GsonRequest.getParams, and optionally a list of files under one
 * part name. getBody builds and writes the entity once, with the optional progress listener
 * attached, and caches the bytes. getBodyContentType reads the header from the entity that getBody
 * built. Parsing and delivery are inherited unchanged.
 */
package cn.alvavo.quoteguy.utils.http;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;

public class MultipartGsonRequest<T> extends GsonRequest<T> {

    private MultipartRequestParams params = null;

    private HttpEntity httpEntity = null;

    private byte[] body = null;

    private String mFilePartName;
    private List<File> mFileParts;
    MultipartEntity multipartEntity;
    private FileProgressResponseListener fileProgressResponseListener;

    public MultipartGsonRequest(Context context, int method, String url,
                                Class<T> clazz, Response.Listener<T> listener,
                                GsonErrorListener errorListener, MultipartRequestParams params) {
        // Passing null params makes GsonRequest.getParams start from its own map, which getBody
        // then copies into the multipart fields.
        super(context, method, url, clazz, listener, errorListener, null);
        this.params =params;
    }

    /**
     * Multi-part request to add files.
     *
     * @param url
     * @param errorListener
     * @param listener
     * @param filePartName
     * @param files
     * @param params
     */
    public MultipartGsonRequest(Context context, int method, String url,Class<T> clazz,
                                Response.Listener<T> listener,GsonErrorListener errorListener,
                                FileProgressResponseListener fileProgressResponseListener,String filePartName,
                                List<File> files, MultipartRequestParams params) {
        super(context, method, url, clazz, listener, errorListener, null);
        mFilePartName=filePartName;
        mFileParts=files;
        this.params =params;
        this.fileProgressResponseListener=fileProgressResponseListener;
    }

    public MultipartGsonRequest(Context context, int method, String url, Class<T> clazz,
                                Response.Listener<T> listener, GsonErrorListener errorListener,
                                FileProgressResponseListener fileProgressResponseListener, MultipartRequestParams params) {
        super(context, method, url, clazz, listener, errorListener, null);
        this.params = params;
        this.fileProgressResponseListener=fileProgressResponseListener;
    }

    private boolean isLast;
    private void buildMultipartEntity(MultipartRequestParams multipartRequestParams) {
        // With no files this does nothing. Otherwise each file is added under the same part name
        // in list order, and the entity's content length is logged.
        if (mFileParts != null && mFileParts.size() > 0) {
            int currentIndex = 0;
            for (File file : mFileParts) {
                if (currentIndex < mFileParts.size()) {
                    isLast =false;
                } else {
                    isLast = true;
                }
                multipartRequestParams.getMultipartEntity().addPart(mFilePartName, file,isLast);
                currentIndex++;
            }
            long contentLength=multipartRequestParams.getMultipartEntity().getContentLength();
            Log.i("Upload-volley", mFileParts.size() + "个，长度："+contentLength);
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A retry sends the body built on the first call again, so no part is added twice.
        if (body != null) {
            return body;
        }

        if (params == null) {
            params = new MultipartRequestParams();
        }

        // The listener is set on the params before the entity is taken and written.
        params.setProgressResponseListener(fileProgressResponseListener);

        // Each form field, device fields included, becomes a text part of the multipart body.
        for (String key : getParams().keySet()) {
            params.put(key, getParams().get(key));
        }

        // The whole body is held in memory, so each file costs its full size in heap.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (params != null) {
            httpEntity = params.getEntity();
            buildMultipartEntity(params);
            try {
                httpEntity.writeTo(baos);
            } catch (IOException e) {
                // A part that can't be read fails the request (Volley hands it to the error
                // listener) instead of sending a cut-off body.
                throw new RuntimeException(e);
            }
        }
        body = baos.toByteArray();
        return body;
    }

    @Override
    public String getBodyContentType() {
        // httpEntity is assigned only in getBody, so this must run after getBody.
        return httpEntity.getContentType().getValue();
    }

    /**
     * Bundles an input stream with its file name and content type.
     */
    private static class FileWrapper {
        public InputStream inputStream;
        public String fileName;
        public String contentType;

        public FileWrapper(InputStream inputStream, String fileName, String contentType) {
            this.inputStream = inputStream;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public String getFileName() {
            // A null name is reported as "nofilename".
            return fileName != null ? fileName : "nofilename";
        }
    }
}
