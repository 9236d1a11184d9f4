/*
 * Static helpers that fetch images over HTTP as bytes, as a Bitmap or into a file, plus a cache
 * warmer and an AsyncTask that saves a proxied image to the public Pictures folder. The static
 * methods block on network I/O. cacheImage swallows its errors, while the other static methods
 * throw them to the caller. DownloadImageToDisk posts one notification under id 0 and updates it
 * when the file already exists or when the save succeeds.
 */
package com.melmevel.resource.web;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.melmevel.R;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Image downloader.
 * 
 */
public class ImageDownloader {

    /**
     * Return Image as byte[] from a given URL
     * 
     * @param url
     *            Image File at given URL
     * 
     * @return Image as byte[]
     * 
     * @throws Exception
     */
    public static byte[] getImage(URL url) throws Exception {
        Log.d("ImageDownloader", "Image url=" + url);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setChunkedStreamingMode(0);
        InputStream is = new BufferedInputStream(con.getInputStream());

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        o.inJustDecodeBounds = true;
        o.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeStream(is);
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();

        // Re-encodes whatever format was downloaded as JPEG at quality 100, so the returned bytes
        // are JPEG; an undecodable body gives a null bitmap and this call then throws
        // NullPointerException.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
        return byteArrayBitmapStream.toByteArray();
    }

    /**
     * Return Image as Bitmap from a given URL (can then be converted to byte[],
     * if needed.)
     * 
     * @param url
     *            Image File at given URL
     * 
     * @return Image as Bitmap
     * 
     * @throws Exception
     */
    public static Bitmap getImageBitmap(URL url) throws Exception {
        URLConnection connection = url.openConnection();
        // Allows an installed response cache to serve the image instead of the network.
        connection.setUseCaches(true);
        Object response = connection.getContent();
        // The cast assumes getContent returns an InputStream; BitmapFactory returns null when the
        // bytes are not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeStream((InputStream) response);
        return bitmap;
    }

    public static byte[] getBytesFromImageUrl(String picUrl)
            throws IOException {

        URL u = new URL(picUrl);
        URLConnection uc = u.openConnection();
        String contentType = uc.getContentType();
        int contentLength = uc.getContentLength();
        // Rejects text responses and responses without a known Content-Length, since the read loop
        // below needs the exact length to know when to stop.
        if (contentType.startsWith("text/") || contentLength == -1) {
            throw new IOException("This is not a binary file.");
        }
        InputStream raw = uc.getInputStream();
        InputStream in = new BufferedInputStream(raw);
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead = 0;
        int offset = 0;
        // Reads at most 1024 bytes per call, capped by what remains: for 2500 bytes the reads ask
        // for 1024, 1024, then 452.
        while (offset < contentLength) {
            bytesRead = in.read(buffer, 0,
                    Math.min(buffer.length, contentLength - offset));
            // The stream ended before Content-Length bytes arrived; the check after the loop turns
            // this into an error.
            if (bytesRead == -1)
                break;
            dataStream.write(buffer, 0, bytesRead);
            offset += bytesRead;
        }
        in.close();
        byte[] data = dataStream.toByteArray();

        // Short reads are reported only here, after the stream is closed, so a truncated image is
        // never returned.
        if (offset != contentLength) {
            throw new IOException("Only read " + offset + " bytes; Expected "
                    + contentLength + " bytes");
        }

        return data;

    }

    public static void downloadImageToDisk(String urlString, File dest)
            throws IOException {
        URL url = new URL(urlString);
        // Opening the stream connects and may throw before the try, so dest is not deleted in that
        // case.
        InputStream input = url.openStream();
        try {
            // The file is created inside the try, so a failure to open it also runs the delete in
            // the catch below.
            OutputStream output = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies until end of stream with no length check; a failed download deletes the
                // partial file at dest.
                while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                // Closing here, before the outer catch runs, means dest.delete() acts on a closed
                // file.
                output.close();
            }
        } catch (IOException e) {
            dest.delete();
            throw e;
        } finally {
            input.close();
        }
    }

    /**
     * Downloads synchronously on the calling thread, so it must not run on the Android main
     * thread, where network access throws.
     */
    public static void cacheImage(Context context, String url, int sizeType) {
        // Null or empty URLs are ignored without any network or disk access.
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            // The resized URL serves both as the cache key that names the file and as the address
            // that is downloaded.
            String key = NetworkedCacheableImageView.getResizeUrl(context, url, sizeType);
            File file = AQUtility.getCacheFile(AQUtility.getCacheDir(context), key);
            if (file != null) {
                // An empty file is downloaded again; a failed download leaves no file.
                if (!file.exists() || file.length() == 0) {
                    ImageDownloader.downloadImageToDisk(key, file);
                }
            }
        } catch (Exception ex) {
            // Every failure is only printed, so the caller cannot tell whether the image was
            // cached.
            ex.printStackTrace();
        }
    }

    /**
     * Downloads an image to disk.
     * 
     * Needs to do it on another thread so the UI isn't clobbered.
     * 
     */
    public static class DownloadImageToDisk extends AsyncTask<String, Void, byte[]> {

        /**
         * Both are set in doInBackground and reused by onCancelled and onPostExecute to replace
         * the same notification.
         */
        private NotificationManager mNotifyManager;
        private NotificationCompat.Builder mBuilder;
        private Context context;
        private Boolean cancelFlag = false;

        public DownloadImageToDisk(Context con) {
            this.context = con;
        }

        /**
         * params[0] is the source image URL; the result is the saved bytes, or null on any failure
         * or when the file already exists.
         */
        @Override
        protected byte[] doInBackground(String... params) {
            try {
                // Keeps the leading slash, so for a URL ending in /pic.jpg the name is /pic.jpg; a
                // URL with no slash makes substring(-1) throw, and the last catch turns that into
                // a null result.
                String fileName = params[0].substring(params[0]
                        .lastIndexOf(("/")));
                // The source URL is encoded, so its own '&' or '?' cannot split the query.
                String downloadUrl = context.getString(R.string.image_proxy_url) + "?url="
                        + URLEncoder.encode(params[0], "UTF-8") + "&max_width=800";
                // The target is the public Pictures folder, then an app_name subfolder, then the
                // file name; File collapses the doubled slash left by the kept leading slash.
                File imgloc = new File(
                        Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        context.getResources().getString(R.string.app_name)
                                + "/" + fileName);

                mNotifyManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setContentTitle(
                        context.getResources().getString(R.string.download_image))
                        .setContentText(
                                context.getResources().getString(
                                        R.string.download_image_start))
                        .setSmallIcon(R.drawable.icon).setProgress(0, 0, true)
                        .setTicker(
                                context.getResources().getString(R.string.download_image_start));
                
				// Opens the saved image when the notification is tapped.
				final Intent resultIntent = new Intent(Intent.ACTION_VIEW);
				resultIntent.setDataAndType(Uri.fromFile(imgloc), "image/*");
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);

				mBuilder.setContentIntent(resultPendingIntent);

                // Notification id 0 is shared by every task instance, so a later download replaces
                // an earlier one's notification.
                mNotifyManager.cancel(0);
                mNotifyManager.notify(0, mBuilder.build());

                // The proxied bytes are fetched before the existence check, so an existing file
                // still costs a full download.
                byte[] imgData = getBytesFromImageUrl(downloadUrl);
                if (imgloc.exists()) {
                    // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute,
                    // which reports the file as already saved.
                    cancel(true);
                    cancelFlag = true;
                    return null;
                } else if (!imgloc.getParentFile().exists()
                        && !imgloc.getParentFile().mkdirs()) {
                    // If the folder is missing and mkdirs cannot create it, the generic catch
                    // below returns null, which leads to the error toast.
                    throw new Exception("Could not create directories, "
                            + imgloc.getAbsolutePath());
                }
                Log.d("DLImageToDisk", "length=" + imgData.length);

                FileOutputStream out = new FileOutputStream(imgloc);
                out.write(imgData);
                out.flush();
                out.close();

                // Let the media scanner pick up the new file.
                Intent intent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(imgloc));
                context.sendBroadcast(intent);

                return imgData;
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first to be reachable.
                Log.d("DLImageToDisk", "File not found");
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                // Skips the log line when the task was cancelled, though the stack trace is still
                // printed.
                if (!isCancelled()) {
                    Log.d("DLImageToDisk", "Something went really wrong...");
                }
                ex.printStackTrace();
            }
            
            //failed :(
            return null;
        }

        @Override
        protected void onCancelled() {
            // Replaces the start notification with an already-saved message, stops the progress
            // bar and lets a tap dismiss it.
            Log.d("DLImageToDisk", "Image already exists on storage!");
            mBuilder.setContentTitle(
                    context.getResources().getString(R.string.download_image))
                    .setContentText(
                            context.getResources().getString(
                                    R.string.download_image_already))
                    .setProgress(0, 0, false).setAutoCancel(true)
                    .setTicker(
                            context.getResources().getString(R.string.download_image_already));
            mNotifyManager.cancel(0);
            mNotifyManager.notify(0, mBuilder.build());
        }

        @Override
        protected void onPostExecute(byte[] imgData) {
            Log.d("DLImageToDisk", "Hey, it downloaded! Probably...");
            try {
                // A null result stands for any failure in doInBackground, so one generic error
                // toast covers them all, and the start notification stays as it was.
                if (imgData == null) {
                    Toast toast = Toast.makeText(
                            context,
                            context.getResources().getString(
                                    R.string.download_image_error),
                            Toast.LENGTH_SHORT);
                    toast.show();
                } else {

                    Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0,
                            imgData.length);

                    NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                    bigPicStyle
                            .setBigContentTitle(
                                    context.getResources().getString(R.string.download_image));
                    bigPicStyle
                            .setSummaryText(context.getResources().getString(
                                R.string.download_image_success));
                    bigPicStyle.bigPicture(bitmap);

                    mBuilder.setContentTitle(
                            context.getResources().getString(R.string.download_image))
                            .setContentText(
                                    context.getResources().getString(
                                            R.string.download_image_success))
                            .setTicker(
                                    context.getResources().getString(R.string.download_image_success))
                            .setProgress(0, 0, false)
                            .setSmallIcon(R.drawable.icon)
                            .setStyle(bigPicStyle).setAutoCancel(true);
                    // Cancel then notify with id 0 replaces the start notification with the
                    // success one.
                    mNotifyManager.cancel(0);
                    mNotifyManager.notify(0, mBuilder.build());

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
