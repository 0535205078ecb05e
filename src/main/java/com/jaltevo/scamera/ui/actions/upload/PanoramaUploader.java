/*
 * Sends one image file to a server as a multipart HTTP POST and reports whether the server
 * accepted it. The request carries the file, a caption, optional longitude and latitude, and the
 * app's package name and version code. The server's JSON reply decides success through its "id"
 * field, and that id can be handed back through an IntHolder out-parameter. Every failure path,
 * whether a missing file, an exception or an unusable reply, yields false.
 */
package com.jaltevo.scamera.ui.actions.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.jaltevo.scamera.R;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PanoramaUploader {
    /**
     * Returns true only when the file exists, the request completes with a response body, and that
     * body parses as JSON with a non-negative "id" and an "error_msg" field. Runs network I/O on
     * the calling thread, so callers such as UploadTask call it off the UI thread. panoramaIDParam
     * may be null when the caller does not need the id.
     */
    public boolean uploadFile(String sourceFileUri, String caption,
            boolean hasGeoPoint, double longitude, double latitude,
            Context context, IntHolder panoramaIDParam) {
        boolean bUploaded = false;
        // The holder is reset to -1 first, so every early exit leaves it meaning "no id".
        if (panoramaIDParam != null)
            panoramaIDParam.value = -1;
        File sourceFile = new File(sourceFileUri);
        if (sourceFile.exists() == false) {
            bUploaded = false;
        } else {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                final String url = "https://play.google.com/store/apps/details?id=com.jaltevo.camera/admin/uploader_new.php";

                HttpPost httppost = new HttpPost(url);
                FileBody bin = new FileBody(sourceFile);
                // BROWSER_COMPATIBLE mode writes the multipart headers the way web browsers do.
                MultipartEntity reqEntity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("uploadedfile", bin);
                reqEntity.addPart("caption", new StringBody(caption));
                // The coordinate parts are only added when hasGeoPoint is set, so the server sees
                // them as absent rather than zero.
                if (hasGeoPoint) {
                    reqEntity.addPart("longitude",
                            new StringBody(Double.toString(longitude)));
                    reqEntity.addPart("latitude",
                            new StringBody(Double.toString(latitude)));
                }
                reqEntity.addPart("packageName", new StringBody(R.class
                        .getPackage().getName()));
                // Throws if the package is not found; the outer catch then leaves bUploaded false.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        R.class.getPackage().getName(), 0);
                int versionCode = pInfo.versionCode;
                reqEntity.addPart("versionCode",
                        new StringBody(Integer.toString(versionCode)));
                httppost.setEntity(reqEntity);

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                // A response with no body leaves bUploaded false.
                if (resEntity != null) {
                    String sResponse = EntityUtils.toString(resEntity);
                    Log.v("Panorama_Camera", "RESPONSE: " + sResponse);
                    // Success is assumed once a body arrives, and the checks below can only turn
                    // it back to false.
                    bUploaded = true;
                    try {
                        JSONObject jsonObject = new JSONObject(sResponse);
                        int PanoramaID = jsonObject.getInt("id");
                        // For example, {"id":42,"error_msg":"none"} gives true with holder value
                        // 42, and {"id":-5,"error_msg":"none"} gives false with holder value -1.
                        if (PanoramaID < 0) {
                            PanoramaID = -1;
                            bUploaded = false;
                        }
                        if (panoramaIDParam != null) {
                            panoramaIDParam.value = PanoramaID;
                        }
                        // getString throws when "error_msg" is missing, so a reply without it
                        // counts as a failure even after a valid id was stored in the holder.
                        String errorMessage = jsonObject.getString("error_msg");
                        Log.d("Panorama_Camera", "Error Message is:"
                                + errorMessage);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        bUploaded = false;
                    }
                    // Consuming the entity releases the connection before the client is shut down.
                    resEntity.consumeContent();
                }
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bUploaded;
    }

    /**
     * Mutable int box used as an out-parameter; it starts at -1, the same "no id" value the
     * uploader uses.
     */
    public static class IntHolder {
        public int value;

        public IntHolder(){
            value = -1;
        }
    }
}
