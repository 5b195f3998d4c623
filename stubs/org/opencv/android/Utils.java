// Stand-in for OpenCV for Android's Utils: converts between an Android Bitmap and an RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Fills mat with the bitmap's pixels as CV_8UC4, in RGBA order. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth(), height = bmp.getHeight();
        int[] pixels = new int[width * height];
        // getPixels gives unpremultiplied colour, while the real call copies the bitmap's
        // premultiplied bytes; the two differ only where alpha is below 255.
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Writes a gray, RGB or RGBA mat of the bitmap's size into the bitmap, mutable or not. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else {
            rgba = mat;
        }
        byte[] bytes = new byte[(int) rgba.total() * 4];
        rgba.get(0, 0, bytes);
        int[] pixels = new int[bytes.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[4 * i + 3] & 0xff) << 24 | (bytes[4 * i] & 0xff) << 16
                    | (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff);
        }
        // setPixels refuses an immutable bitmap, such as one that BitmapFactory decoded: the
        // pixels go into a mutable copy (same byte order and colour space), whose bytes then
        // go into the bitmap.
        Bitmap copy = bmp.copy(bmp.getConfig(), true);
        copy.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
        ByteBuffer buffer = ByteBuffer.allocate(copy.getByteCount());
        copy.copyPixelsToBuffer(buffer);
        buffer.rewind();
        bmp.copyPixelsFromBuffer(buffer);
    }
}
