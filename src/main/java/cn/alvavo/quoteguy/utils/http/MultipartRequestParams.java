/*
 * Keeps one MultipartEntity for the life of the object; put adds text parts and the progress
 * listener to it, and both getters return that same instance.
 */
package cn.alvavo.quoteguy.utils.http;

import org.apache.http.HttpEntity;

/**
 * multipart 请求参数：文本字段与文件都写进同一个 MultipartEntity
 */
public class MultipartRequestParams {

    private final MultipartEntity multipartEntity = new MultipartEntity();

    public void put(String key, String value) {
        multipartEntity.addPart(key, value);
    }

    public void setProgressResponseListener(FileProgressResponseListener listener) {
        multipartEntity.setProgressResponseListener(listener);
    }

    public HttpEntity getEntity() {
        return multipartEntity;
    }

    public MultipartEntity getMultipartEntity() {
        return multipartEntity;
    }
}
