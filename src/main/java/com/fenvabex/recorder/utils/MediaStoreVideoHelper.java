/*
 * Creates, opens, finalizes and copies MP4 videos in the shared DCIM/recorder gallery folder. On
 * Android 10+ it uses MediaStore inserts, and on older releases it writes plain files and requests
 * a media scan. In the direct flow a caller gets a content URI string from createVideoFileUri and
 * opens a writable descriptor for it, which openVideoFileForRecorder also hands to MediaRecorder.
 * The caller then records, closes the descriptor with closeParcelFileDescriptor, and calls
 * finalizeVideoFile so the video becomes visible. In the copy flow, saveToGallery copies an
 * already finished private file out in one call. All methods are static, share only the sub-folder
 * constant, and report failure by logging and returning null rather than throwing.
 */
package com.fenvabex.recorder.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MediaStore 视频辅助类 - 统一处理 Android 10+ MediaStore 视频操作
 * 提供完整的创建、写入、完成流程管理
 */
public class MediaStoreVideoHelper {
    private static final String TAG = "WJUT##MediaStoreVideo";
    /**
     * Sub-folder under DCIM used by both the MediaStore RELATIVE_PATH and the legacy File path, so
     * every branch ends up in DCIM/recorder.
     */
    private static final String GALLERY_SUB_DIR = "recorder";

    /**
     * 创建视频文件 URI（Android 10+ 使用 MediaStore）
     *
     * @param context Context
     * @return 视频文件 URI 字符串，失败返回 null
     */
    public static String createVideoFileUri(Context context) {
        // Inserts a MediaStore row with no data yet and returns its content URI as a string.
        // Callers must then write through openVideoFileForRecorder or openParcelFileDescriptor and
        // call finalizeVideoFile. Any exception, including one thrown by the insert, yields null.
        try {
            ContentValues values = new ContentValues();
            // 创建命名规范的视频文件名
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "REC_" + System.currentTimeMillis() + ".mp4");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            // The display name is REC_ followed by the current epoch milliseconds, so recordings
            // started in different milliseconds get distinct names.

            // Android 10+ 使用 IS_PENDING 标记
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The relative path column exists from Android 10 on.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + GALLERY_SUB_DIR);
                // While IS_PENDING is 1 the item is hidden from other apps. It stays pending until
                // finalizeVideoFile sets it back to 0, so without that call the video does not
                // appear in the gallery.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            }

            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            // insert can return null instead of throwing, and both outcomes give null to the
            // caller.
            if (uri == null) {
                Log.e(TAG, "MediaStore insert returned null");
                return null;
            }

            return uri.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to create video file: " + e.getMessage());
            return null;
        }
    }

    /**
     * 获取 ParcelFileDescriptor 用于写入视频（Android 10+）
     *
     * @param context Context
     * @param uriString 视频文件 URI 字符串
     * @return ParcelFileDescriptor，失败返回 null
     */
    public static ParcelFileDescriptor openParcelFileDescriptor(Context context, String uriString) {
        // Opens the URI in write-only mode "w", and the caller owns the returned descriptor and
        // must close it, for example via closeParcelFileDescriptor. A null uriString makes
        // Uri.parse throw, which is caught and turned into null.
        try {
            Uri uri = Uri.parse(uriString);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
            return pfd;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open ParcelFileDescriptor: " + e.getMessage());
            return null;
        }
    }

    /**
     * 配置 MediaRecorder 输出文件（Android 10+）
     *
     * @param context Context
     * @param uriString 视频文件 URI 字符串
     * @param mediaRecorder MediaRecorder 实例
     * @return 已设置为输出的 ParcelFileDescriptor，失败返回 null
     */
    public static ParcelFileDescriptor openVideoFileForRecorder(Context context, String uriString, MediaRecorder mediaRecorder) {
        // Opens the URI the same way as openParcelFileDescriptor, then passes the raw
        // FileDescriptor to MediaRecorder. The returned ParcelFileDescriptor owns that descriptor,
        // so it must stay open while the recorder writes and be closed after recording stops,
        // before finalizeVideoFile.
        try {
            Uri uri = Uri.parse(uriString);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                // This only sets the target; as with any MediaRecorder output, it has to happen
                // before the caller invokes prepare.
                mediaRecorder.setOutputFile(fd);
                return pfd;
            } else {
                Log.e(TAG, "Failed to open ParcelFileDescriptor");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Failed to set output file: " + e.getMessage());
            return null;
        }
    }

    /**
     * 标记视频文件完成写入（清除 IS_PENDING 标记）
     *
     * @param context Context
     * @param uriString 视频文件 URI 字符串
     */
    public static void finalizeVideoFile(Context context, String uriString) {
        // Null or empty URI strings are ignored, so callers can invoke this unconditionally even
        // after a failed create.
        if (uriString == null || uriString.isEmpty()) {
            return;
        }

        try {
            Uri uri = Uri.parse(uriString);

            // On Android 10+ clearing IS_PENDING publishes the row inserted by createVideoFileUri.
            // The update has no selection, so it affects only the single item the URI names.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
            } else {
                // Android 9 及以下：触发媒体扫描
                MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, new String[]{"video/mp4"}, (path, scanUri) -> {
                    // The scan runs asynchronously and this callback only logs, so
                    // finalizeVideoFile returns before the scan completes.
                    Log.d(TAG, "MediaScanner scan completed: " + path);
                });
            }
        } catch (Exception e) {
            // The method returns nothing, so a failure here is visible only in the log.
            e.printStackTrace();
            Log.w(TAG, "Failed to finalize video file: " + e.getMessage());
        }
    }

    /**
     * 关闭 ParcelFileDescriptor
     *
     * @param pfd ParcelFileDescriptor
     */
    public static void closeParcelFileDescriptor(ParcelFileDescriptor pfd) {
        // Null is accepted, so callers can pass the result of a failed open directly; close errors
        // are logged and not rethrown.
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close ParcelFileDescriptor: " + e.getMessage());
            }
        }
    }

    /**
     * 将已录制完成的私有目录视频文件复制到公共相册目录
     * Android 10+ 使用 MediaStore，低版本使用传统文件复制 + MediaScanner 扫描
     *
     * @param context   Context
     * @param srcPath   私有目录下的视频文件绝对路径
     * @return 公共相册中的文件路径（失败返回 null）
     */
    public static String saveToGallery(Context context, String srcPath) {
        // Validates the source before branching by SDK level: a null or empty path, a missing file
        // or an unreadable file each return null without touching the gallery. The returned string
        // differs by branch: a content URI on Android 10+ and an absolute file path below.
        if (srcPath == null || srcPath.isEmpty()) {
            Log.e(TAG, "saveToGallery: srcPath is empty");
            return null;
        }
        File srcFile = new File(srcPath);
        if (!srcFile.exists() || !srcFile.canRead()) {
            Log.e(TAG, "saveToGallery: srcFile not exist or unreadable: " + srcPath);
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用 MediaStore 写入公共相册
            return saveToGalleryViaMediaStore(context, srcFile);
        } else {
            // Android 9 及以下：直接文件复制到公共 DCIM 目录
            return saveToGalleryViaLegacyFile(context, srcFile);
        }
    }

    /**
     * Android 10+ 通过 MediaStore 将文件写入公共相册
     */
    private static String saveToGalleryViaMediaStore(Context context, File srcFile) {
        // Inserts a pending row named after the source file, streams the bytes into it, then
        // clears IS_PENDING. galleryUri is declared outside the try so the catch can delete a
        // half-written row.
        ContentResolver resolver = context.getContentResolver();
        Uri galleryUri = null;
        try {
            ContentValues values = new ContentValues();
            // Reuses the source file's name, so a private REC_x.mp4 keeps that name in the
            // gallery. The MIME type is always video/mp4 whatever the source extension.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, srcFile.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + GALLERY_SUB_DIR);
            values.put(MediaStore.Video.Media.IS_PENDING, 1);

            galleryUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (galleryUri == null) {
                Log.e(TAG, "saveToGalleryViaMediaStore: insert returned null");
                return null;
            }

            // try-with-resources closes both streams before the pending flag is cleared, so the
            // row is published only after the output is flushed and closed.
            try (InputStream in = new FileInputStream(srcFile);
                 OutputStream out = resolver.openOutputStream(galleryUri)) {
                // When openOutputStream returns null, the empty pending row is deleted so no
                // placeholder remains, and the input stream is still closed by the try.
                if (out == null) {
                    Log.e(TAG, "saveToGalleryViaMediaStore: openOutputStream returned null");
                    resolver.delete(galleryUri, null, null);
                    return null;
                }
                copyStream(in, out);
            }

            // Clearing the earlier columns makes this update touch only IS_PENDING, without
            // rewriting the name, type or path.
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            resolver.update(galleryUri, values, null, null);

            Log.d(TAG, "saveToGalleryViaMediaStore success: " + galleryUri);
            return galleryUri.toString();
        } catch (Exception e) {
            Log.e(TAG, "saveToGalleryViaMediaStore failed: " + e.getMessage());
            // Any failure after the insert removes the row. A failing delete is ignored, so the
            // method still returns null.
            if (galleryUri != null) {
                try {
                    resolver.delete(galleryUri, null, null);
                } catch (Exception ignore) {
                }
            }
            return null;
        }
    }

    /**
     * Android 9 及以下：直接文件复制到 DCIM/recorder 目录，并触发媒体库扫描
     */
    private static String saveToGalleryViaLegacyFile(Context context, File srcFile) {
        try {
            // Writes straight into the public DCIM directory, which on these releases requires the
            // external storage write permission.
            File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File targetDir = new File(dcimDir, GALLERY_SUB_DIR);
            // Creates DCIM/recorder on first use; if it is absent and cannot be created, nothing
            // is copied and null is returned.
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                Log.e(TAG, "saveToGalleryViaLegacyFile: mkdirs failed: " + targetDir);
                return null;
            }
            // A file with the same name already in the target directory is overwritten, because
            // FileOutputStream truncates it.
            File destFile = new File(targetDir, srcFile.getName());
            try (InputStream in = new FileInputStream(srcFile);
                 OutputStream out = new FileOutputStream(destFile)) {
                copyStream(in, out);
            }
            // The scan is requested only after both streams are closed, so the scanner sees the
            // complete file. The scan runs asynchronously and the path is returned without waiting
            // for it.
            String destPath = destFile.getAbsolutePath();
            // 通知媒体库扫描新文件
            MediaScannerConnection.scanFile(context, new String[]{destPath}, new String[]{"video/mp4"}, (path, uri) -> {
                Log.d(TAG, "saveToGalleryViaLegacyFile scanned: " + path);
            });
            Log.d(TAG, "saveToGalleryViaLegacyFile success: " + destPath);
            return destPath;
        } catch (Exception e) {
            Log.e(TAG, "saveToGalleryViaLegacyFile failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. For example, a 20,000 byte file is written as
     * 8192, 8192 and 3616 bytes. The streams are flushed but not closed here, because the callers
     * own them.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }
}
