/*
 * Builds paths for per-panorama folders under one directory on external storage, and creates,
 * lists, renames and deletes those folders. Each folder holds fixed-name files: a standard
 * picture, an HD picture, numbered pictures and a config file, and the path getters create the
 * folder when it is absent. Sharing and gallery export prefer the HD file and fall back to the
 * standard picture. Export and rescans collect paths in a MediaScanClient, which scans them once
 * its connection is made. It also downloads a bitmap from a URL and fetches a remote list of
 * string pairs parsed from JSON.
 */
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

public final class FileStorage {
    /**
     * The result ends with a slash, and callers add another before the folder name, giving e.g.
     * <storage>/Panorama_Camera//Trip/, which the file system reads as a single separator.
     */
    private static String getRootDirectory() {
        final String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final StringBuilder sb = new StringBuilder(String.valueOf(absolutePath));
        sb.append("/Panorama_Camera/");
        return sb.toString();
    }

    /**
     * Creates the folder for folderName when missing before returning the path.
     */
    public static String getPanoramaPicPath(final String folderName) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(folderName);
        sb.append("/");
        final String folderPath = sb.toString();
        final File folder = new File(folderPath);
        // mkdirs also creates the root directory if needed; its result is not checked, so the path
        // is returned even when the folder could not be made.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        final StringBuilder sb2 = new StringBuilder(String.valueOf(folderPath));
        sb2.append("PhotafPanoramaPic.jpg");
        return sb2.toString();
    }

    /**
     * A public pictures folder, separate from the root directory and with no trailing slash;
     * export appends "/" + folder name + ".jpg" to it.
     */
    public static String getPanoramaPicturesDir() {
        final String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final StringBuilder sb = new StringBuilder(String.valueOf(absolutePath));
        sb.append("/Pictures/Panorama_Camera");
        return sb.toString();
    }

    /**
     * index becomes part of the file name, so index 3 gives PhotafPic3.jpg.
     */
    public static String getPhotafPicPath(final String folderName, int index) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(folderName);
        sb.append("/");
        final String folderPath = sb.toString();
        final File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        final StringBuilder sb2 = new StringBuilder(String.valueOf(folderPath));
        sb2.append("PhotafPic");
        sb2.append(index);
        sb2.append(".jpg");
        return sb2.toString();
    }

    /**
     * Same folder handling as getPanoramaPicPath; shareImage and exportFilesToGallery look for
     * this file first.
     */
    public static String getHdPicPath(final String folderName) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(folderName);
        sb.append("/");
        final String folderPath = sb.toString();
        final File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        final StringBuilder sb2 = new StringBuilder(String.valueOf(folderPath));
        sb2.append("PhotafPanoramaPicHD.jpg");
        return sb2.toString();
    }

    /**
     * Same folder handling as the picture paths; the path is returned whether or not the config
     * file exists yet.
     */
    public static String getConfigPath(final String folderName) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(folderName);
        sb.append("/");
        final String folderPath = sb.toString();
        final File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        final StringBuilder sb2 = new StringBuilder(String.valueOf(folderPath));
        sb2.append("PhotafPanoramaConfig.cfg");
        return sb2.toString();
    }

    /**
     * An empty folderName does nothing. Shares a copy of the HD image, or of the standard image
     * when no HD file exists. Errors are printed, not thrown.
     */
    public static void shareImage(final Context context, final String folderName) {
        if (folderName.equals("")) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        final String hdPicPath = getHdPicPath(folderName);
        final File hdPicFile = new File(hdPicPath);
        // Without an HD file the standard picture is shared; apart from the source file both
        // branches run the same copy-and-send steps.
        if (!hdPicFile.exists()) {
            final String panoramaPicPath = getPanoramaPicPath(folderName);
            final File panoramaPicFile = new File(panoramaPicPath);
            try {
                // The copy goes into the root directory under a generated name that starts with
                // Temp and ends with the source name, e.g. Temp<digits>PhotafPanoramaPic.jpg, so
                // the receiving app gets a copy rather than the folder's own file.
                final File temp = File.createTempFile("Temp", panoramaPicFile.getName(), new File(getRootDirectory()));
                copyFile(panoramaPicFile, temp);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this Panorama Camera");
                intent.putExtra(Intent.EXTRA_TEXT, "Taken with Panorama Camera");
                context.startActivity(Intent.createChooser(intent, "Send your picture using:"));
                try {
                    // deleteOnExit only schedules removal when the VM exits, so the copy stays
                    // readable while the chooser and the chosen app use it.
                    temp.deleteOnExit();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            catch (Exception ex) {
                // A failure to create, copy or send is printed and the method returns without
                // sharing.
                ex.printStackTrace();
            }
        }
        else {
            try {
                final File temp = File.createTempFile("Temp", hdPicFile.getName(), new File(getRootDirectory()));
                copyFile(hdPicFile, temp);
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
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies each folder's HD picture, or its standard picture when there is no HD one, into the
     * public pictures directory as <folderName>.jpg, newest folders first, then scans all copies.
     * asyncTask may be null; when it is cancelled the loop stops, but the files copied so far are
     * still scanned.
     */
    public static void exportFilesToGallery(final AsyncTask asyncTask, final Context context) {
        final String[] folderNames = listFolderNames();
        final MediaScanClient client = new MediaScanClient();
        final String panoramaPicturesDir = getPanoramaPicturesDir();
        for (final String folderName : folderNames) {
            if (asyncTask != null && asyncTask.isCancelled()) {
                Log.d("Panorama_Camera", "Canceled exportFilesToGallery!!");
                break;
            }
            try {
                final String hdPicPath = getHdPicPath(folderName);
                File file = new File(hdPicPath);
                if (!file.exists()) {
                    final String panoramaPicPath = getPanoramaPicPath(folderName);
                    file = new File(panoramaPicPath);
                }
                if (file.exists()) {
                    final File parent = new File(panoramaPicturesDir);
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    final StringBuilder sb = new StringBuilder(String.valueOf(panoramaPicturesDir));
                    sb.append("/");
                    sb.append(folderName);
                    // An earlier export with the same name is overwritten, e.g. folder Trip always
                    // becomes .../Pictures/Panorama_Camera/Trip.jpg.
                    sb.append(".jpg");
                    final String exportPath = sb.toString();
                    final File exportFile = new File(exportPath);
                    copyFile(file, exportFile);
                    final String path = exportFile.getPath();
                    client.paths.add(path);
                }
            }
            catch (Exception ex) {
                // A failed copy skips only this folder; the remaining folders are still exported.
                ex.printStackTrace();
            }
        }
        // Every path must be added before connect, because the connection callback reads the list
        // and then disconnects.
        client.scanner = new MediaScannerConnection(context, client);
        client.scanner.connect();
    }

    /**
     * Overwrites destination in 1 KB chunks until read reports end of stream.
     */
    private static void copyFile(final File source, final File destination) throws IOException {
        final FileInputStream fileInputStream = new FileInputStream(source);
        final FileOutputStream fileOutputStream = new FileOutputStream(destination);
        final byte[] buffer = new byte[1024];
        try {
            while (true) {
                final int read = fileInputStream.read(buffer);
                // With a 1024-byte buffer, read returns at least one byte or -1, so the loop stops
                // only at end of file.
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        }
        finally {
            fileInputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * Asks the media scanner to rescan the folder itself and each regular file directly inside it,
     * without descending into subfolders. It returns early when storage is not mounted, or the
     * folder is absent or not a directory, and it prints any exception.
     */
    public static void scanFolder(final String folderName, final Context context) {
        try {
            final StringBuilder sb = new StringBuilder("scanFolder called ");
            sb.append(folderName);
            Log.d("Panorama_Camera", sb.toString());
            if (!isExternalStorageAvailable()) {
                return;
            }
            final StringBuilder sb2 = new StringBuilder(String.valueOf(getRootDirectory()));
            sb2.append("/");
            sb2.append(folderName);
            sb2.append("/");
            final File folder = new File(sb2.toString());
            if (!folder.exists()) {
                Log.d("Panorama_Camera", "scanFolder doesnt exists!");
                return;
            }
            if (!folder.isDirectory()) {
                Log.d("Panorama_Camera", "scanFolder is not directory!");
                return;
            }
            final StringBuilder sb3 = new StringBuilder("scanFolder exists ");
            sb3.append(folderName);
            Log.d("Panorama_Camera", sb3.toString());
            final MediaScanClient mediaScanClient = new MediaScanClient();
            mediaScanClient.paths.add(folder.getPath());
            // listFiles returns null on an I/O error, in which case only the folder path is
            // scanned.
            final File[] listFiles = folder.listFiles();
            if (listFiles != null) {
                for (int length = listFiles.length, i = 0; i < length; ++i) {
                    final File child = listFiles[i];
                    if (child.isFile()) {
                        final StringBuilder sb4 = new StringBuilder("scanFolder Adding file ");
                        sb4.append(child.getPath());
                        Log.d("Panorama_Camera", sb4.toString());
                        mediaScanClient.paths.add(child.getPath());
                    }
                }
            }
            // The scan starts after connect returns; the callback uses the paths collected above.
            mediaScanClient.scanner = new MediaScannerConnection(context, mediaScanClient);
            mediaScanClient.scanner.connect();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes children depth-first before the directory itself, because a directory must be empty
     * before it can be deleted. Only the result of deleting the given file is returned; failures
     * on children are not reported.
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

    /**
     * Needs mounted, writable storage and a non-empty name, otherwise it returns without doing
     * anything. File drops the trailing slash, so the path names the folder itself.
     */
    public static void deleteFolder(final String folderName) {
        if (!isExternalStorageAvailable() || !isExternalStorageWritable() || folderName.equals("")) {
            return;
        }
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(folderName);
        sb.append("/");
        deleteRecursively(new File(sb.toString()));
    }

    /**
     * Returns the names of the subdirectories of the root directory, most recently modified first.
     * The array is empty when storage is unavailable or the root cannot be listed. Plain files in
     * the root, such as the temporary share copies, are skipped.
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
            // toArray fills the new array of exactly list.size() elements, and that array becomes
            // the result.
            list.toArray(array = new String[list.size()]);
        }
        return array;
    }

    /**
     * Only checks that the path resolves to a canonical form; the file does not have to exist.
     */
    public static boolean isValidPath(final String pathname) {
        final File file = new File(pathname);
        boolean valid = false;
        try {
            file.getCanonicalPath();
            valid = true;
        }
        catch (IOException ex) {
            valid = false;
        }
        return valid;
    }

    /**
     * Returns true without renaming when storage is not writable, and false when the target
     * already exists or an exception occurs. Otherwise it returns the result of renameTo, and the
     * new folder is rescanned so the media store sees its files.
     */
    public static boolean renameFolder(final String folderName, final String newName, final Context context) {
        try {
            if (!isExternalStorageWritable()) {
                return true;
            }
            final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
            sb.append("/");
            sb.append(folderName);
            sb.append("/");
            final StringBuilder sb2 = new StringBuilder(String.valueOf(getRootDirectory()));
            sb2.append("/");
            sb2.append(newName);
            sb2.append("/");
            final File folder = new File(sb.toString());
            final File renamedFolder = new File(sb2.toString());
            // An existing target is never overwritten: renaming A to B while B exists returns
            // false and leaves both folders unchanged.
            if (!renamedFolder.exists()) {
                final boolean renameTo = folder.renameTo(renamedFolder);
                Log.d("Panorama_Camera", "rename retVal = " + renameTo);
                Log.d("Panorama_Camera", "rename exist? " + renamedFolder.exists());
                scanFolder(newName, context);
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

    /**
     * Only a read-write mount counts, so read-only media returns false here but true from
     * isExternalStorageAvailable.
     */
    public static boolean isExternalStorageWritable() {
        final String externalStorageState = Environment.getExternalStorageState();
        final StringBuilder sb = new StringBuilder("isExternalStorageWriteable: ");
        sb.append(externalStorageState);
        Log.d("Panorama_Camera", sb.toString());
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    // Reports true when storage is not writable, since the folder cannot be checked then.
    public static boolean folderExists(final String folderName) {
        boolean exists = true;
        if (isExternalStorageWritable()) {
            final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
            sb.append("/");
            sb.append(folderName);
            sb.append("/");
            final File folder = new File(sb.toString());
            if (!folder.exists()) {
                exists = false;
            }
        }
        return exists;
    }

    /**
     * Returns true when the folder already exists or was just created. A new folder gets an empty
     * .nomedia file, which tells the media scanner to skip it, so its pictures stay out of the
     * gallery until they are exported.
     */
    public static boolean createFolder(final String folderName) {
        final StringBuilder sb = new StringBuilder(String.valueOf(getRootDirectory()));
        sb.append("/");
        sb.append(folderName);
        sb.append("/");
        final String folderPath = sb.toString();
        final File folder = new File(folderPath);
        final boolean exists = folder.exists();
        boolean created = true;
        if (!exists) {
            created = folder.mkdirs();
            if (created) {
                final StringBuilder sb2 = new StringBuilder(String.valueOf(folderPath));
                sb2.append(".nomedia");
                try {
                    // A failure to write the marker is printed and does not change the returned
                    // value.
                    new File(sb2.toString()).createNewFile();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return created;
    }

    /**
     * Returns null when the address is malformed, when the connection or read fails, or when the
     * data cannot be decoded.
     */
    public static Bitmap loadBitmapFromUrl(final String address, final BitmapFactory.Options options) {
        final StringBuilder sb = new StringBuilder("Loading from url:");
        sb.append(address);
        Log.d("Panorama_Camera", sb.toString());
        URL url;
        try {
            url = new URL(address);
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
            return null;
        }
        Bitmap bitmap = null;
        try {
            final HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();
            // options goes straight to decoding, so callers control sampling; for example,
            // inSampleSize 2 halves each dimension.
            bitmap = BitmapFactory.decodeStream(httpURLConnection.getInputStream(), null, options);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Requests the given number of rows starting at position. Returns one string pair per row.
     * Each row is a JSON array given as a string and parsed again.
     */
    public static String[][] fetchPanoramaList(final int position, final int rows) {
        // Starts as an empty array, so every failure returns zero rows rather than null.
        String[][] array = new String[0][];
        DefaultHttpClient defaultHttpClient;
        try {
            defaultHttpClient = new DefaultHttpClient();
            // position and rows become query values, e.g. position 20 and rows 10 give
            // pos=20&rows=10.
            final HttpResponse response = defaultHttpClient.execute(new HttpGet("https://play.google.com/store/apps/details?id=com.jaltevo.camera/pano_list.php?pos=" + position + "&rows=" + rows));
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                final String body = EntityUtils.toString(entity);
                Log.v("Panorama_Camera", "RESPONSE: " + body);
                try {
                    final JSONArray jsonArray = new JSONArray(body);
                    // An empty JSON array leaves the result empty.
                    if (jsonArray.length() > 0) {
                        // Rows without exactly two items keep nulls, and a parse error leaves
                        // later rows null.
                        array = new String[jsonArray.length()][2];
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // Each element is read as a string and parsed as its own array, so an
                            // element ["a","b"] fills row i with a and b.
                            final JSONArray row = new JSONArray(jsonArray.getString(i));
                            if (row.length() == 2) {
                                array[i][0] = row.getString(0);
                                array[i][1] = row.getString(1);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs even after a parse error, because that error is caught above; the
                // connection manager is shut down afterwards.
                entity.consumeContent();
            }
            defaultHttpClient.getConnectionManager().shutdown();
        }
        catch (Exception ex) {
            // A request or read failure returns the array built so far, which is empty unless
            // parsing had already started.
            ex.printStackTrace();
            return array;
        }
        return array;
    }
}
