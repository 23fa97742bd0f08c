/*
 * Lets the game pick an image from the gallery and receive its bytes. The pick command starts the
 * system picker with a fixed request code. The matching activity result reads the whole chosen
 * image, Base64-encodes it and sends it to the script as a JSON message through
 * nativeAndroid.callExternalInterface. The two path lookups only feed a log line.
 */
package com.raldetia.egret.sdk.bjd;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PickImage extends SDKSup {
    public static final String TAG = "PICKIMAGE";
    public static final String SDK_NAME = "PICKIMAGE";


    /**
     * Identifies this picker's result among all activity results forwarded to this SDK.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 100;

    public PickImage() {
        this.setSdkName(SDK_NAME);
    }

    @Override
    public boolean initSDK() {
        return true;
    }

    @Override
    public boolean exeSDKFun(int cmd, SDKBean sdkBean) {
        if (cmd == SDKManager.SDKCOMND_TYPE_PICKIMAGE) {
            getImg();
        }
        // Returns false for every command.
        return false;
    }

    private void getImg() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        getMainActivity().startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    public void activityOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.activityOnActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                Uri uri = data.getData();
                Log.d(TAG, "image ACTION_PICK imagePath: "+getPathFromUri(uri)+" real path "+getRealPathFromUri(uri));
                try (InputStream inputStream = getMainActivity().getContentResolver().openInputStream(uri)) {
                    // The whole image is buffered in memory before encoding, so its size sets the
                    // memory used here.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }

                    // Base64.DEFAULT inserts line breaks into the output, and the string sent to
                    // the script carries them.
                    String fileContents = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

                    JSONObject obj = new JSONObject();
                    obj.put("cmd", "selectImage");
                    obj.put("fileContents",fileContents);
                    // Sends {"cmd": "selectImage", "fileContents": <Base64>}. On a read or JSON
                    // error nothing is sent and the error is only printed.
                    SDKManager.getInstance().nativeAndroid.callExternalInterface("sendToJS", obj.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // null when the provider gives no cursor, no data column or no row
    private String getPathFromUri(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getMainActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String imagePath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
        cursor.close();
        return imagePath;
    }

    /**
     * Runs the same query as getPathFromUri and returns the DATA column of the first row, or null
     * when there is no cursor, column or row.
     */
    private String getRealPathFromUri(Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getMainActivity().getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String imagePath = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return imagePath;
    }

}
