/*
 * Decodes an image file from the app's private file storage into an RGB_565 bitmap and copies its
 * pixels into a direct, native-ordered ByteBuffer. The buffer, its byte count and the pixel size
 * are kept in public fields that loadFromFile alone fills. Once all four hold a complete image,
 * later calls return true without reading the file again. Any failure, including an empty name or
 * an exception, leaves all four fields cleared and returns false.
 */
package com.zalridex.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BitmapBuffer {

    public ByteBuffer buffer = null;
    public int bufferSize = 0;
    public int width = 0;
    public int height = 0;


    /**
     * This is the single success test: a buffer without a positive size or dimensions counts as
     * not loaded.
     */
    private boolean isLoaded() { return buffer != null && bufferSize > 0 && width > 0 && height > 0; }

    public final boolean loadFromFile(Context context, String fileName) {
        final Bitmap.Config config = Bitmap.Config.RGB_565;

        // Because of this early return, the file name passed to a later call is ignored while an
        // image is loaded.
        if (isLoaded()) { return true; }

        buffer = null;
        bufferSize = 0;
        width = 0;
        height = 0;

        FileInputStream fileStream = null;
        try {
            // An empty name skips decoding, so the method falls through to return false.
            if (fileName.length() > 0) {
                fileStream = context.openFileInput(fileName);

                if (fileStream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = config;
                    Bitmap bitmap = BitmapFactory.decodeStream(fileStream, null, options);

                    // inPreferredConfig is only a request, so a decoded bitmap in another format
                    // is converted to RGB_565 here.
                    if (bitmap != null && bitmap.getConfig() != config) {
                        bitmap = bitmap.copy(config, false);
                    }

                    if (bitmap != null) {
                        Bitmap.Config bitmapConfig = bitmap.getConfig();
                        int rowBytes = bitmap.getRowBytes();
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();

                        // The size uses rowBytes, which may be larger than width times two bytes.
                        // For example, a 100x50 image with 200 row bytes needs 10000 bytes.
                        if (bitmapConfig == config && rowBytes > 0 && bitmapWidth > 0 && bitmapHeight > 0) {
                            bufferSize = rowBytes * bitmapHeight;
                            buffer = ByteBuffer.allocateDirect(bufferSize);
                            buffer.order(ByteOrder.nativeOrder());
                            bitmap.copyPixelsToBuffer(buffer);
                            ((Buffer) buffer).position(0);
                            width = bitmapWidth;
                            height = bitmapHeight;
                        }

                        // The pixels now live in the buffer, so the bitmap is recycled.
                        bitmap.recycle();
                    }

                    fileStream.close();
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a null name or context, closes the stream and
            // clears the fields.
            try { if (fileStream != null) fileStream.close(); } catch (Exception ignored) { }
            buffer = null;
            bufferSize = 0;
            width = 0;
            height = 0;
        }
        return isLoaded();
    }

    public BitmapBuffer() { }

}
