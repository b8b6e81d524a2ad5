/*
 * Estimates photo quality with static helpers. getSharpness decodes an image file, turns it into a
 * row-major gray array, runs a 3x3 Laplacian filter over it, and returns the variance of the
 * filtered values as a sharpness score. getSimilarityPercentage compares two 64-bit average hashes
 * bit by bit. The sharpness steps keep no state between calls, and the decoded bitmap is released
 * before returning.
 */
package net.fentalio.ai;

import android.graphics.Bitmap;

import androidx.annotation.WorkerThread;

import java.math.BigInteger;
import java.util.List;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.ToastEx;

public class TakePhotoCheckerUtils {
    private static final String TAG = "TakePhotoCheckerUtils";

    @WorkerThread
    public static Double getExposure(String imagePathFullName) {
        //Do nothing
        return null;
    }

    @WorkerThread
    public static String getSimilarityWithAverageHash(String origPathFullName, List<String> allPictureFullNames, double checkRatePersent) {
        //Do nothing
        return null;
    }

    public static BigInteger getAverageHash(String imagePathFullName) {
        //Do nothing
        return null;
    }

    public static double getSimilarityPercentage(BigInteger averageHash1,BigInteger averageHash2){
        // Each set bit in the XOR marks a position where the hashes differ, so this counts the
        // matching positions out of 64. For example, hashes that differ in 8 bits give 56, and
        // 56*100/64 = 87.5 percent.
        int sameBitCount = 64 - averageHash1.xor(averageHash2).bitCount();
        return sameBitCount * 100.0D / 64.00d;
    }

    /**
     * 模糊检测
     *
     * @param filePathFullName 文件路径
     * @return 清晰度
     */


    @WorkerThread
    public static double getSharpness(String filePathFullName) {
        // Declared outside the try so that the finally block can recycle it on every exit path,
        // including the early -1 return and the -2 exception return.
        Bitmap bitmap = null;
        try {
            bitmap = ImageUtils.getBitmap(filePathFullName);
            // A file that cannot be decoded shows a toast and returns -1, a value a variance can
            // never take, so callers can tell it apart from a real score.
            if (bitmap == null) {
                ToastEx.show("\u65e0\u6cd5\u6b63\u5e38\u83b7\u53d6\u7167\u7247\u6570\u636e");
                return -1;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            //灰度化数组
            int[] data = grayImage(width, height, bitmap);

            int[] convolution = convolution(width, height, data);
            // A larger variance means the filter found more strong edges, that is, a sharper
            // image. A perfectly flat image gives 0.
            return calcVariance(convolution);
        } catch (Exception e) {
            LogEx.w(TAG, e);
            // Any failure while decoding, reading pixels or filtering ends here as -2, which is
            // also distinct from every valid variance.
            return -2;
        } finally {
            ImageUtils.recycleQuietly(bitmap);
        }
    }

    /**
     * 拉普拉斯卷积处理，灰度化处理后的数组
     *
     * @param w    图像宽
     * @param h    图像高
     * @param data 灰度化后的数组
     * @return 卷积结果
     */
    private static int[] convolution(int w, int h, int[] data) {
        // The kernel weights sum to zero, so uniform areas map to 0. For example, a centre of 100
        // with four edge neighbours of 90 gives 4*100 - 360 = 40.
        int[] laplacian = new int[]{0, -1, 0, -1, 4, -1, 0, -1, 0};
        int l1 = laplacian[0], l2 = laplacian[1], l3 = laplacian[2];
        int l4 = laplacian[3], l5 = laplacian[4], l6 = laplacian[5];
        int l7 = laplacian[6], l8 = laplacian[7], l9 = laplacian[8];

        // Only interior pixels are written, so the one-pixel border stays 0 and still counts in
        // the variance computed afterwards.
        int[] outPixels = new int[w * h];

        for (int y = 1; y < h - 1; y++) {
            int index = y * w;

            for (int x = 1; x < w - 1; x++) {
                //3x3邻域
                int v1 = data[index - w + x - 1] >> 16 & 0xff;
                int v2 = data[index - w + x + 0] & 0xff;
                int v3 = data[index - w + x + 1] & 0xff;

                int v4 = data[index + x - 1] & 0xff;
                int v5 = data[index + x + 0] & 0xff;
                int v6 = data[index + x + 1] & 0xff;

                int v7 = data[index + w + x - 1] & 0xff;
                int v8 = data[index + w + x + 0] & 0xff;
                int v9 = data[index + w + x + 1] & 0xff;

                int sum0 = v1 * l1 + v2 * l2 + v3 * l3 + v4 * l4 + v5 * l5 + v6 * l6 + v7 * l7 + v8 * l8 + v9 * l9;

                // Clamping keeps results in 0..255, so a pixel darker than its neighbours, whose
                // response is negative, contributes 0.
                if (sum0 > 255) {
                    sum0 = 255;
                } else if (sum0 < 0) {
                    sum0 = 0;
                }

                outPixels[index + x] = sum0;
            }
        }

        return outPixels;
    }

    /**
     * 计算方差
     *
     * @param data 卷积矩阵
     * @return 方差
     */
    private static double calcVariance(int[] data) {
        double ave = 0;
        int wh = data.length;
        for (int i : data) {
            ave += i; // 求平均值
        }
        // This is the population variance, divided by the count rather than count minus one. An
        // empty array would give 0/0, which is NaN.
        ave = ave / wh;

        double a = 0;
        for (int i : data) {
            a += (i - ave) * (i - ave); // 求方差
        }
        a = a / wh;

        return a;
    }

    /**
     * 图片图像灰度化处理
     *
     * @param x         图片宽
     * @param y         图片高
     * @param picBitmap 原始图像
     * @return 灰度化后的图像数组
     */
    private static int[] grayImage(int x, int y, Bitmap picBitmap) {
        int[] graypixels = new int[x * y];

        int red, green, blue;

        int pixel, gray;
        for (int i = 0; i < y; ++i) {
            for (int j = 0; j < x; ++j) {
                // One getPixel call per pixel, stored at row-major index i*x+j to match the
                // indexing used by convolution.
                pixel = picBitmap.getPixel(j, i);

                //获取颜色
                if ((pixel & 0xff000000) == 0) {
                    graypixels[i * x + j] = 0xff;
                    continue;
                }

                red = ((pixel & 0x00FF0000) >> 16);
                green = ((pixel & 0x0000FF00) >> 8);
                blue = ((pixel & 0x000000FF));

                //计算gray
                gray = (red * 306 + green * 601 + blue * 117 + 512) >> 10;

                // The gray weights 306, 601 and 117 sum to 1024, so the shift by 10 divides by
                // 1024 and the added 512 rounds to the nearest value. For example, pure red 200
                // gives (61200+512)>>10 = 60, and white 255 stays 255.
                graypixels[i * x + j] = gray;
            }
        }
        return graypixels;
    }

    private static int colorToRGB(int alpha, int red, int green, int blue) {
        int newPixel = 0;
        newPixel += alpha;

        newPixel = newPixel << 8;
        newPixel += red;

        newPixel = newPixel << 8;
        newPixel += green;

        newPixel = newPixel << 8;
        newPixel += blue;

        return newPixel;
    }



}
