/*
 * Builds a multipart/form-data body as a list of byte-array headers and File references, and reads
 * the files only when writeTo streams them. getContentLength adds up the same chunks plus the
 * closing boundary, so it matches what writeTo sends as long as the files do not change size in
 * between. writeTo reports the running byte total to the progress listener after every write.
 */
package cn.alvavo.quoteguy.utils.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * multipart/form-data 请求体：文本字段与文件依次写出，写出的字节数报给进度监听
 */
public class MultipartEntity implements HttpEntity {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Random for each instance and fixed for its lifetime, so the Content-Type header and the body
     * always use the same boundary.
     */
    private final String boundary = "QuoteGuy" + UUID.randomUUID().toString().replace("-", "");
    /**
     * 依次写出的内容：byte[] 或 File
     */
    private final List<Object> chunks = new ArrayList<Object>();
    private ProgressResponseListener progressListener;

    public void setProgressResponseListener(ProgressResponseListener listener) {
        progressListener = listener;
    }

    public void addPart(String name, String value) {
        // The value is added as UTF-8 text; a null value becomes the text "null".
        chunks.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n").getBytes(UTF8));
    }

    /**
     * 结束分隔符由 writeTo 写出，isLast 不影响内容
     */
    public void addPart(String name, File file, boolean isLast) {
        chunks.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
        // Only the File is stored; its contents are read in writeTo, which throws
        // FileNotFoundException if the file is gone by then.
        chunks.add(file);
        // The CRLF after the file data ends the part before the next boundary or the final one.
        chunks.add("\r\n".getBytes(UTF8));
    }

    private byte[] getEnding() {
        // The trailing "--" marks the end of the body.
        return ("--" + boundary + "--\r\n").getBytes(UTF8);
    }

    @Override
    public long getContentLength() {
        long length = getEnding().length;
        for (Object chunk : chunks) {
            // File.length() is 0 for a missing file, so the length can be counted even when
            // writeTo would fail.
            length += (chunk instanceof File) ? ((File) chunk).length() : ((byte[]) chunk).length;
        }
        return length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        long written = 0;
        byte[] buffer = new byte[8192];
        for (Object chunk : chunks) {
            if (chunk instanceof File) {
                InputStream in = new FileInputStream((File) chunk);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        // Reports are cumulative: a 150-byte header, then a 10000-byte file read
                        // as 8192 + 1808, report 150, 8342 and 10150.
                        written = transferred(written + n);
                    }
                } finally {
                    // Closes the stream even when a write throws.
                    in.close();
                }
            } else {
                out.write((byte[]) chunk);
                written = transferred(written + ((byte[]) chunk).length);
            }
        }
        byte[] ending = getEnding();
        out.write(ending);
        // The last report equals getContentLength when the files have not changed.
        transferred(written + ending.length);
        out.flush();
    }

    private long transferred(long num) {
        if (progressListener != null) {
            progressListener.transferred(num);
        }
        return num;
    }

    @Override
    public boolean isRepeatable() {
        // The chunks can be written again, and the files are reopened on each writeTo.
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() {
        // Callers must use writeTo; this entity provides no input stream.
        throw new UnsupportedOperationException("使用 writeTo 写出 multipart 内容");
    }

    @Override
    public void consumeContent() {
    }
}
