package com.dratanix.ecp.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Thumbnail helpers. Each one creates the destination directory if needed and writes to destPath +
 * separator + destFileName. The output format follows the extension of destFileName.
 */
public class PictureUtil {

    /**
     * @param sourceFile
     *            源图像文件
     * @param destPath
     *            目标文件存放的目录
     * @param destFileName
     *            目标文件名称
     * @param width
     *            设置压缩后的图片的宽
     * @param height
     *            设置压缩后的图片的高
     * @throws IOException
     */
    public static void fixedSize(final File sourceFile, final String destPath, final String destFileName, final int width, final int height)
            throws IOException {
        checkDestPath(destPath);
        // Thumbnailator keeps the aspect ratio here, so the image fits within width x height
        // rather than being stretched to it.
        Thumbnails.of(sourceFile).size(width, height).toFile(destPath + File.separator + destFileName);
    }

    /**
     * @param sourceIs
     *            源图像文件
     * @param destPath
     *            目标文件存放的目录
     * @param destFileName
     *            目标文件名称
     * @param width
     *            设置压缩后的图片的宽
     * @param height
     *            设置压缩后的图片的高
     * @throws IOException
     */
    public static void fixedSize(final InputStream sourceIs, final String destPath, final String destFileName, final int width, final int height)
            throws IOException {
        checkDestPath(destPath);
        Thumbnails.of(sourceIs).size(width, height).toFile(destPath + File.separator + destFileName);
    }

    /**
     * @param url
     *            源图像文件
     * @param destPath
     *            目标文件存放的目录
     * @param destFileName
     *            目标文件名称
     * @param width
     *            设置压缩后的图片的宽
     * @param height
     *            设置压缩后的图片的高
     * @throws IOException
     */
    public static void fixedSize(final URL url, final String destPath, final String destFileName, final int width, final int height)
            throws IOException {
        checkDestPath(destPath);
        Thumbnails.of(url).size(width, height).toFile(destPath + File.separator + destFileName);
    }

    /**
     * @param sourceFile
     *            源图像文件
     * @param destPath
     *            目标文件存放的目录
     * @param destFileName
     *            目标文件名称
     * @param ratio
     *            设置压缩后的大小与压缩前的比例
     * @throws IOException
     */
    public static void scaleRatio(final File sourceFile, final String destPath, final String destFileName, final double ratio) throws IOException {
        checkDestPath(destPath);
        // ratio scales both sides. For example, 0.25 turns 800x600 into 200x150, and values above
        // 1 enlarge.
        Thumbnails.of(sourceFile).scale(ratio).toFile(destPath + File.separator + destFileName);
    }

    /**
     * @param sourceIs
     *            源图像文件
     * @param destPath
     *            目标文件存放的目录
     * @param destFileName
     *            目标文件名称
     * @param ratio
     *            设置压缩后的大小与压缩前的比例
     * @throws IOException
     */
    public static void scaleRatio(final InputStream sourceIs, final String destPath, final String destFileName, final double ratio) throws IOException {
        checkDestPath(destPath);
        Thumbnails.of(sourceIs).scale(ratio).toFile(destPath + File.separator + destFileName);
    }

    /**
     * @param url
     *            源图像文件
     * @param destPath
     *            目标文件存放的目录
     * @param destFileName
     *            目标文件名称
     * @param ratio
     *            设置压缩后的大小与压缩前的比例
     * @throws IOException
     */
    public static void sacleRatio(final URL url, final String destPath, final String destFileName, final double ratio) throws IOException {
        checkDestPath(destPath);
        Thumbnails.of(url).scale(ratio).toFile(destPath + File.separator + destFileName);
    }

    /**
     * @param destPath
     *            目标文件存在的目录
     */
    private static void checkDestPath(final String destPath) {
        // The result of mkdirs is ignored, so a failure to create the directory is not reported
        // here and shows up only when the file is written.
        File file = new File(destPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Sample run that writes the same image at quarter, 1.1x and original scale into one
     * directory.
     */
    public static void main(final String[] args) throws IOException {
        File sourceFile = new File("C:/1399186770358.jpg");
        String destPath = "C:/";

        String name025 = "ratio025.jpg";
        String name11 = "ratio011.jpg";
        String name1 = "ratio01.jpg";
        scaleRatio(sourceFile, destPath, name025, 0.25);
        scaleRatio(sourceFile, destPath, name11, 1.1);
        scaleRatio(sourceFile, destPath, name1, 1.0);

    }

}
