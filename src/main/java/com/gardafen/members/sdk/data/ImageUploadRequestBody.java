package com.gardafen.members.sdk.data;

import android.content.Context;

import com.gardafen.members.sdk.utils.ImageUploader;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Upload body of a photo or file, reporting the bytes sent so far to the listener.
 */
public final class ImageUploadRequestBody extends RequestBody {
    private static final int CHUNK_SIZE = 2048;

    public interface ProgressListener {
        void transferred(long num);
    }

    private final Context context;
    private final Photo photo;
    private final ProgressListener listener;

    public ImageUploadRequestBody(Context context, Photo photo, ProgressListener listener) {
        this.context = context;
        this.photo = photo;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(photo.getContentType(context));
    }

    /**
     * Unknown (-1), so the body is sent chunked: ImageUploader's size comes from available(),
     * which is only an estimate for content streams.
     */
    @Override
    public long contentLength() {
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (InputStream in = ImageUploader.getCompressedInputStreamFromPhoto(context, photo)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                total += read;
                if (listener != null) {
                    listener.transferred(total);
                }
            }
        }
    }
}
