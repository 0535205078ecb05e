package com.jaltevo.scamera.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Paths and file operations under Panorama_Camera on external storage, with one subfolder per
 * panorama name.
 */
public final class FileStorage {
    /**
     * Ends with a slash, and callers append another, so paths look like
     * ".../Panorama_Camera//name/".
     */
    private static String getRootDirectory() {
        final String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final StringBuilder sb = new StringBuilder(String.valueOf(absolutePath));
        sb.append("/Panorama_Camera/");
        return sb.toString();
    }

    /**
     * Creates the folder for s when missing before returning the path.
     */
    public static String getPanoramaPicPath(final String s) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(s);
        sb.append("/");
        final String string = sb.toString();
        final File file = new File(string);
        if (!file.exists()) {
            file.mkdirs();
        }
        final StringBuilder sb2 = new StringBuilder(String.valueOf(string));
        sb2.append("PhotafPanoramaPic.jpg");
        return sb2.toString();
    }

    /**
     * Gallery export folder. It has no trailing slash, so callers add "/" before a file name.
     */
    public static String getPanoramaPicturesDir() {
        final String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final StringBuilder sb = new StringBuilder(String.valueOf(absolutePath));
        sb.append("/Pictures/Panorama_Camera");
        return sb.toString();
    }

    /**
     * n becomes part of the file name, so n=3 gives PhotafPic3.jpg.
     */
    public static String getPhotafPicPath(final String s, int n) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(s);
        sb.append("/");
        final String string = sb.toString();
        final File file = new File(string);
        if (!file.exists()) {
            file.mkdirs();
        }
        final StringBuilder sb2 = new StringBuilder(String.valueOf(string));
        sb2.append("PhotafPic");
        sb2.append(n);
        sb2.append(".jpg");
        return sb2.toString();
    }

    /**
     * Sharing and gallery export prefer this HD image over the standard picture.
     */
    public static String getHdPicPath(final String s) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(s);
        sb.append("/");
        final String string = sb.toString();
        final File file = new File(string);
        if (!file.exists()) {
            file.mkdirs();
        }
        final StringBuilder sb2 = new StringBuilder(String.valueOf(string));
        sb2.append("PhotafPanoramaPicHD.jpg");
        return sb2.toString();
    }

    public static String getConfigPath(final String s) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(s);
        sb.append("/");
        final String string = sb.toString();
        final File file = new File(string);
        if (!file.exists()) {
            file.mkdirs();
        }
        final StringBuilder sb2 = new StringBuilder(String.valueOf(string));
        sb2.append("PhotafPanoramaConfig.cfg");
        return sb2.toString();
    }

    /**
     * An empty s does nothing. Shares a copy of the HD image, or of the standard image when no HD
     * file exists. Errors are printed, not thrown.
     */
    public static void shareImage(final Context context, final String s) {
        if (s.equals("")) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        final String hdPicPath = getHdPicPath(s);
        final File file = new File(hdPicPath);
        if (!file.exists()) {
            final String panoramaPicPath = getPanoramaPicPath(s);
            final File file2 = new File(panoramaPicPath);
            try {
                // The copy is named "Temp" plus a random number plus the original name and sits in
                // the root folder. It is not deleted right away, because the receiving app reads
                // it after startActivity returns.
                final File temp = File.createTempFile("Temp", file2.getName(), new File(getRootDirectory()));
                copyFile(file2, temp);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this Panorama Camera");
                intent.putExtra(Intent.EXTRA_TEXT, "Taken with Panorama Camera");
                context.startActivity(Intent.createChooser(intent, "Send your picture using:"));
                try {
                    temp.deleteOnExit();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        else {
            try {
                final File temp2 = File.createTempFile("Temp", file.getName(), new File(getRootDirectory()));
                copyFile(file, temp2);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp2));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this Panorama Camera");
                intent.putExtra(Intent.EXTRA_TEXT, "Taken with Panorama Camera");
                context.startActivity(Intent.createChooser(intent, "Send your picture using:"));
                try {
                    temp2.deleteOnExit();
                }
                catch (Exception ex3) {
                    ex3.printStackTrace();
                }
            }
            catch (Exception ex4) {
                ex4.printStackTrace();
            }
        }
    }

    /**
     * Copies each folder's HD image, or its standard image, to
     * Pictures/Panorama_Camera/<name>.jpg, overwriting any existing file. A failing folder is
     * skipped. After a cancel, the files already copied are still scanned.
     */
    public static void exportFilesToGallery(final AsyncTask asyncTask, final Context context) {
        final String[] folderNames = listFolderNames();
        final MediaScanClient client = new MediaScanClient();
        final String panoramaPicturesDir = getPanoramaPicturesDir();
        for (final String s : folderNames) {
            if (asyncTask != null && asyncTask.isCancelled()) {
                Log.d("Panorama_Camera", "Canceled exportFilesToGallery!!");
                break;
            }
            try {
                final String hdPicPath = getHdPicPath(s);
                File file = new File(hdPicPath);
                if (!file.exists()) {
                    final String panoramaPicPath = getPanoramaPicPath(s);
                    file = new File(panoramaPicPath);
                }
                if (file.exists()) {
                    final File parent = new File(panoramaPicturesDir);
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    final StringBuilder sb = new StringBuilder(String.valueOf(panoramaPicturesDir));
                    sb.append("/");
                    sb.append(s);
                    sb.append(".jpg");
                    final String s2 = sb.toString();
                    final File file2 = new File(s2);
                    copyFile(file, file2);
                    final String path = file2.getPath();
                    client.paths.add(path);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // connect returns at once. Scanning runs later in onMediaScannerConnected.
        client.scanner = new MediaScannerConnection(context, client);
        client.scanner.connect();
    }

    /**
     * Overwrites file2 in 1 KB chunks until read reports end of stream.
     */
    private static void copyFile(final File file, final File file2) throws IOException {
        final FileInputStream fileInputStream = new FileInputStream(file);
        final FileOutputStream fileOutputStream = new FileOutputStream(file2);
        final byte[] b = new byte[1024];
        try {
            while (true) {
                final int read = fileInputStream.read(b);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(b, 0, read);
            }
        }
        finally {
            fileInputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * Queues the folder path and its direct files for media scanning, but not subfolders. Any
     * exception is printed, not thrown.
     */
    public static void scanFolder(final String s, final Context context) {
        try {
            final StringBuilder sb = new StringBuilder("scanFolder called ");
            sb.append(s);
            Log.d("Panorama_Camera", sb.toString());
            if (!isExternalStorageAvailable()) {
                return;
            }
            final StringBuilder sb2 = new StringBuilder(String.valueOf(getRootDirectory()));
            sb2.append("/");
            sb2.append(s);
            sb2.append("/");
            final File file = new File(sb2.toString());
            if (!file.exists()) {
                Log.d("Panorama_Camera", "scanFolder doesnt exists!");
                return;
            }
            if (!file.isDirectory()) {
                Log.d("Panorama_Camera", "scanFolder is not directory!");
                return;
            }
            final StringBuilder sb3 = new StringBuilder("scanFolder exists ");
            sb3.append(s);
            Log.d("Panorama_Camera", sb3.toString());
            final MediaScanClient mediaScanClient = new MediaScanClient();
            mediaScanClient.paths.add(file.getPath());
            final File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (int length = listFiles.length, i = 0; i < length; ++i) {
                    final File file2 = listFiles[i];
                    if (file2.isFile()) {
                        final StringBuilder sb4 = new StringBuilder("scanFolder Adding file ");
                        sb4.append(file2.getPath());
                        Log.d("Panorama_Camera", sb4.toString());
                        mediaScanClient.paths.add(file2.getPath());
                    }
                }
            }
            mediaScanClient.scanner = new MediaScannerConnection(context, mediaScanClient);
            mediaScanClient.scanner.connect();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Children go first, since File.delete fails on a non-empty directory. Only the result for
     * file itself is returned.
     */
    private static boolean deleteRecursively(final File file) {
        if (file.exists()) {
            final File[] listFiles = file.listFiles();
            for (int i = 0; i < listFiles.length; ++i) {
                if (listFiles[i].isDirectory()) {
                    deleteRecursively(listFiles[i]);
                }
                else {
                    listFiles[i].delete();
                }
            }
        }
        return file.delete();
    }

    public static void deleteFolder(final String s) {
        // The empty-name check matters: without it the path resolves to the root folder and every
        // panorama would be deleted.
        if (!isExternalStorageAvailable() || !isExternalStorageWritable() || s.equals("")) {
            return;
        }
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(s);
        sb.append("/");
        deleteRecursively(new File(sb.toString()));
    }

    /**
     * Returns an empty array when storage is unavailable or the root cannot be listed. Otherwise
     * returns only directory names, newest first.
     */
    public static String[] listFolderNames() {
        String[] array = new String[0];
        if (!isExternalStorageAvailable()) {
            return array;
        }
        final File[] listFiles = new File(getRootDirectory()).listFiles();
        if (null != listFiles) {
            // Newest folders first
            Arrays.sort(listFiles, new LastModifiedComparator());
            final ArrayList<String> list = new ArrayList<String>();
            final int length;
            int i = 0;
            File file;
            for (length = listFiles.length; i < length; ++i) {
                file = listFiles[i];
                if (file.isDirectory()) {
                    list.add(file.getName());
                }
            }
            list.toArray(array = new String[list.size()]);
        }
        return array;
    }

    /**
     * True when the path can be canonicalized. It does not check that the file exists.
     */
    public static boolean isValidPath(final String pathname) {
        final File file = new File(pathname);
        boolean b = false;
        try {
            file.getCanonicalPath();
            b = true;
        }
        catch (IOException ex) {
            b = false;
        }
        return b;
    }

    /**
     * Returns true without renaming when storage is not writable. Returns false when the target
     * exists or an exception occurs. The new name is rescanned whether or not the rename
     * succeeded.
     */
    public static boolean renameFolder(final String s, final String s2, final Context context) {
        try {
            if (!isExternalStorageWritable()) {
                return true;
            }
            final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
            sb.append("/");
            sb.append(s);
            sb.append("/");
            final StringBuilder sb2 = new StringBuilder(String.valueOf(getRootDirectory()));
            sb2.append("/");
            sb2.append(s2);
            sb2.append("/");
            final File file = new File(sb.toString());
            final File file2 = new File(sb2.toString());
            if (!file2.exists()) {
                final boolean renameTo = file.renameTo(file2);
                Log.d("Panorama_Camera", "rename retVal = " + renameTo);
                Log.d("Panorama_Camera", "rename exist? " + file2.exists());
                scanFolder(s2, context);
                return renameTo;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isExternalStorageAvailable() {
        final String externalStorageState = Environment.getExternalStorageState();
        final StringBuilder sb = new StringBuilder("isExternalStorageAvailable: ");
        sb.append(externalStorageState);
        Log.d("Panorama_Camera", sb.toString());
        // Read-only media still counts as available.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
    }

    public static boolean isExternalStorageWritable() {
        final String externalStorageState = Environment.getExternalStorageState();
        final StringBuilder sb = new StringBuilder("isExternalStorageWriteable: ");
        sb.append(externalStorageState);
        Log.d("Panorama_Camera", sb.toString());
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    // Reports true when storage is not writable, since the folder cannot be checked then.
    public static boolean folderExists(final String s) {
        boolean b = true;
        if (isExternalStorageWritable()) {
            final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
            sb.append("/");
            sb.append(s);
            sb.append("/");
            final File file = new File(sb.toString());
            if (!file.exists()) {
                b = false;
            }
        }
        return b;
    }

    /**
     * True when the folder already exists. A new folder gets an empty .nomedia file so the media
     * scanner skips its contents. A failure there is printed and still returns true.
     */
    public static boolean createFolder(final String s) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(s);
        sb.append("/");
        final String string = sb.toString();
        final File file = new File(string);
        final boolean exists = file.exists();
        boolean b = true;
        if (!exists) {
            b = file.mkdirs();
            if (b) {
                final StringBuilder sb2 = new StringBuilder(String.valueOf(string));
                sb2.append(".nomedia");
                try {
                    new File(sb2.toString()).createNewFile();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return b;
    }

    /**
     * Returns null when the address is malformed, when the connection or read fails, or when the
     * data cannot be decoded.
     */
    public static Bitmap loadBitmapFromUrl(final String s, final BitmapFactory.Options options) {
        final StringBuilder sb = new StringBuilder("Loading from url:");
        sb.append(s);
        Log.d("Panorama_Camera", sb.toString());
        URL url;
        try {
            url = new URL(s);
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
            return null;
        }
        Bitmap decodeStream = null;
        try {
            final HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            decodeStream = BitmapFactory.decodeStream(httpURLConnection.getInputStream(), null, options);
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            decodeStream = null;
        }
        return decodeStream;
    }

    /**
     * Requests n2 rows starting at position n. Returns one string pair per row. Each row is a JSON
     * array given as a string and parsed again.
     */
    public static String[][] fetchPanoramaList(final int n, final int n2) {
        String[][] array = new String[0][];
        DefaultHttpClient defaultHttpClient;
        try {
            defaultHttpClient = new DefaultHttpClient();
            final HttpResponse execute = defaultHttpClient.execute(new HttpGet("https://play.google.com/store/apps/details?id=com.jaltevo.camera/pano_list.php?pos=" + n + "&rows=" + n2));
            final HttpEntity entity = execute.getEntity();
            if (entity != null) {
                final String string = EntityUtils.toString(entity);
                Log.v("Panorama_Camera", "RESPONSE: " + string);
                try {
                    final JSONArray jsonArray = new JSONArray(string);
                    if (jsonArray.length() > 0) {
                        // Rows without exactly two items keep nulls, and a parse error leaves
                        // later rows null.
                        array = new String[jsonArray.length()][2];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            final JSONArray jsonArray2 = new JSONArray(jsonArray.getString(i));
                            if (jsonArray2.length() == 2) {
                                array[i][0] = jsonArray2.getString(0);
                                array[i][1] = jsonArray2.getString(1);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                entity.consumeContent();
            }
            defaultHttpClient.getConnectionManager().shutdown();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            return array;
        }
        return array;
    }
}
