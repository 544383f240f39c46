package com.fenvabex.network.callback;

import com.fenvabex.network.http.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves a response body to destFileDir/destFileName and reports download progress through the
 * shared handler. A partial response (206, the answer to a Range request) is appended to the file.
 */
public abstract class FileCallBack extends Callback<File> {
    private String destFileDir;
    private String destFileName;
    private boolean append;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseResponse(Response response) throws IOException {
        append = response.code() == 206;
        return parseResponse(response.body());
    }

    @Override
    public File parseResponse(ResponseBody responseBody) throws IOException {
        return saveFile(responseBody);
    }

    private File saveFile(ResponseBody body) throws IOException {
        InputStream inputStream = null;
        byte[] buf = new byte[2048];
        int len;
        FileOutputStream fos = null;
        try {
            inputStream = body.byteStream();

            final long total = body.contentLength();
            long sum = 0;

            File dir = new File(destFileDir);
            if (!dir.exists())
                dir.mkdirs();

            File file = new File(dir, destFileName);
            // A full response replaces any existing file of the same name; a partial one goes on
            // after it. A failed mkdirs above surfaces here as FileNotFoundException.
            fos = new FileOutputStream(file, append);

            while ((len = inputStream.read(buf)) != -1) {
                sum += len;
                // The Runnable runs later on the handler while sum keeps growing, so each post
                // captures its own copy.
                final long finalSum = sum;
                fos.write(buf, 0, len);
                // Each read returns at most 2048 bytes, so a 10,000-byte body posts at least 5
                // progress updates.
                HttpUtils.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The bytes received on this connection, and the length of this body.
                        onDownProgress(finalSum, total);
                    }
                });


            }
            fos.flush();


            return file;
        } finally {
            if (body != null) {
                try {
                    body.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {

                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
