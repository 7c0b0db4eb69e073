/*
 * Lets Lua script code get a photo from the gallery or camera, optionally cropped, and receive it
 * as JPEG bytes. syncGetPhoto writes the settings onto the one shared instance, keeps the Lua
 * callback handle in a static field, and starts the picker or camera intent on the UI thread; the
 * camera is first gated by a permission check. onActivityResult, registered as an activity-result
 * listener, takes the answer, may start a crop activity, and then hands the decoded image to
 * dealImageData on the GL thread. dealImageData shrinks the image to fit the crop box, lowers JPEG
 * quality until it fits the byte limit, calls the Lua function and releases it.
 */
package org.cocos2dx.lib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoHelper implements PreferenceManager.OnActivityResultListener {

    /**
     * Created lazily by getInstance; syncGetPhoto also checks it to register the listener only
     * once.
     */
    private static PhotoHelper mPhotoHelper = null;
    /**
     * Lua function handle waiting for the image bytes; 0 means none is pending.
     */
    private static int sScriptHandler = 0;
    /**
     * Camera output file in the external cache dir, recomputed on every syncGetPhoto call.
     */
    private static String mPhotoPath;
    /**
     * File the crop activity writes to and that is decoded after a crop result.
     */
    private static String mCapturePhotoPath;
    /**
     * cropWidth and cropHeight bound both the crop output and the downscaling; if either is 0 or
     * less, dealImageData does not downscale.
     */
    private int cropWidth = 128;
    private int cropHeight = 128;
    /**
     * Limit in bytes, compared with the JPEG byte length; it is met only as far as quality 10
     * allows.
     */
    private int maxPhotoSize = 100;
    /**
     * When true, the picked or captured image goes through the crop activity before it is
     * returned.
     */
    private boolean editable = false;

    /**
     * Request code passed to checkPermissions for the camera and storage prompt.
     */
    public static final int REQUEST_TAKE_PHOTO_PERMISSION = 1111;

    /**
     * onActivityResult handles only these three codes.
     */
    private static final int REQUEST_CODE_CAMERA = 1112;
    private static final int REQUEST_CODE_IMAGE = 1113;
    private static final int REQUEST_CODE_CROP = 1114;

    // 获取图片
    public static void syncGetPhoto(final String getType, final int cropWidth, final int cropHeight, final int maxSize, final int callback, final boolean editable) {
        // getInstance inside this branch creates the instance, so later calls skip the
        // registration.
        if (mPhotoHelper == null) {
            Cocos2dxHelper.addOnActivityResultListener(PhotoHelper.getInstance());
        }

        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        mPhotoPath = activity.getExternalCacheDir().getAbsolutePath() + File.separator + "temp.jpg";
        mCapturePhotoPath = activity.getExternalCacheDir().getAbsolutePath() + File.separator + "photo.jpg";

        // The settings and callback are swapped on the UI thread before the intent is started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhotoHelper.getInstance().setCropWidth(cropWidth);
                PhotoHelper.getInstance().setCropHeight(cropHeight);
                PhotoHelper.getInstance().setMaxSize(maxSize);
                PhotoHelper.getInstance().setEditable(editable);

                // A handle left by an earlier request that never returned an image is released
                // before being replaced.
                if (sScriptHandler != 0) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(sScriptHandler);
                }

                sScriptHandler = callback;

                // A getType other than "MediaStore" or "Camera" starts nothing, yet the new
                // callback stays stored.
                if (getType.equals("MediaStore")) {
                    PhotoHelper.getInstance().getImageInMediaStore();
                } else if (getType.equals("Camera")) {
                    List<String> permissionList = new ArrayList<String>();
                    permissionList.add(Manifest.permission.CAMERA);
                    permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    String message = "获取头像需要相机和读写SD卡权限！";

                    // The camera starts here only when checkPermissions returns true; otherwise
                    // onRequestPermissionsResult starts it if all its results are granted.
                    if (Cocos2dxHelper.checkPermissions(activity, permissionList, REQUEST_TAKE_PHOTO_PERMISSION, message)) {
                        PhotoHelper.getInstance().getImageByCamera();
                    }
                }
            }
        });
    }

    /**
     * Lazily creates the single instance shared by the static entry point and the listener.
     */
    public static PhotoHelper getInstance() {
        if (mPhotoHelper == null) {
            mPhotoHelper = new PhotoHelper();
        }

        return mPhotoHelper;
    }

    public void setCropWidth(int cropWidth) { this.cropWidth = cropWidth; }

    public void setCropHeight(int cropHeight) { this.cropHeight = cropHeight; }

    public void setMaxSize(int maxSize) { this.maxPhotoSize = maxSize; }

    public void setEditable(boolean editable) { this.editable = editable; }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        final Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        boolean handled = false;

        // Only RESULT_OK answers to this helper's own requests are handled. On cancel the Lua
        // callback stays registered until the next request replaces it.
        if (resultCode == Cocos2dxActivity.RESULT_OK && (requestCode == REQUEST_CODE_CAMERA || requestCode == REQUEST_CODE_IMAGE || requestCode == REQUEST_CODE_CROP)) {
            // The crop activity wrote its result to mCapturePhotoPath, the EXTRA_OUTPUT set in
            // startCropActivity. With no pending Lua callback, the cropped image is dropped;
            // decoding and the Lua call run on the GL thread.
            if (requestCode == REQUEST_CODE_CROP) {
                if (sScriptHandler != 0) {
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeFile(mCapturePhotoPath);

                                dealImageData(activity, bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // The camera wrote its image to mPhotoPath, given as EXTRA_OUTPUT in
                // getImageByCamera; a gallery pick returns its Uri in the intent data.
                Uri uri = null;
                if (requestCode == REQUEST_CODE_CAMERA) {
                    uri = Uri.fromFile(new File(mPhotoPath));
                } else {
                    uri = data.getData();
                }

                // When editable, the image comes back later as a REQUEST_CODE_CROP result.
                if (editable) {
                    startCropActivity(uri);
                } else {
                    if (sScriptHandler != 0) {
                        // Final copy so the anonymous Runnable can capture it.
                        final Uri pickedUri = uri;

                        activity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), pickedUri);

                                    dealImageData(activity, bitmap);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }

            // True tells the caller the result was consumed.
            handled = true;
        }

        return handled;
    }

    /**
     * Asks for a 1:1 crop scaled to cropWidth by cropHeight pixels, saved as JPEG to
     * mCapturePhotoPath.
     */
    private void startCropActivity(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCapturePhotoPath)));

        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    /**
     * Both callers in onActivityResult run this on the GL thread. Scaling keeps the aspect ratio
     * by taking the smaller factor: a 512x256 image with a 128x128 box gives 0.25 and 0.5, so
     * scale 0.25 and a 128x64 result.
     */
    public void dealImageData(Cocos2dxActivity activity, Bitmap bitmap) {
        Bitmap resizeBmp = bitmap;

        // Skipped when either box side is 0 or less, or when the image already fits; smaller
        // images are never enlarged.
        if ((cropWidth > 0 && cropHeight > 0) && (bitmap.getWidth() > cropWidth || bitmap.getHeight() > cropHeight)) {
            // 缩放图片的尺寸
            float widthScale = (float)cropWidth / bitmap.getWidth();
            float heightScale = (float)cropHeight / bitmap.getHeight();
            float scale = Math.min(widthScale, heightScale);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        // 压缩图片的质量
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 首次尝试以100%的质量压缩图片
        int quality = 100;
        resizeBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // Quality runs 100, 90, down to 10, so at most nine recompressions; at 10 the bytes are
        // sent even if still over maxPhotoSize.
        while (baos.toByteArray().length > maxPhotoSize && quality > 10) {
            baos.reset();

            // 每次质量减10，直到找到合适的大小或者质量降到最低标准
            quality -= 10;
            resizeBmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        // Clearing the handle after release keeps the next request from releasing it again.
        Cocos2dxLuaJavaBridge.callLuaFunctionWithBytes(sScriptHandler, baos.toByteArray());
        Cocos2dxLuaJavaBridge.releaseLuaFunction(sScriptHandler);
        sScriptHandler = 0;
    }

    /**
     * CAMERA and WRITE_EXTERNAL_STORAGE start as granted and are overwritten by the reported
     * results, so any reported non-granted permission blocks the camera; with empty arrays the
     * camera starts.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Map<String, Integer> perms = new HashMap<String, Integer>();
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

        for (int i = 0; i < permissions.length; i++){
            perms.put(permissions[i], grantResults[i]);
        }

        boolean isAllGranted = true;

        for (Map.Entry<String, Integer> entry : perms.entrySet()){
            if (entry.getValue() != PackageManager.PERMISSION_GRANTED){
                isAllGranted = false;
                break;
            }
        }

        if (isAllGranted){
            getImageByCamera();
        } else {
            // On denial only a toast is shown and the Lua callback stays pending.
            Toast.makeText(Cocos2dxActivity.getContext(), "some permission is denied", Toast.LENGTH_SHORT).show();
        }
    }

    // 获取到相机的图片
    public void getImageByCamera() {
        // If starting the activity throws, the error is printed and the request is dropped with
        // the callback still pending.
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
            intent.putExtra("orientation", 0);

            ((Cocos2dxActivity) Cocos2dxActivity.getContext()).startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picked image's Uri comes back in the result intent's data.
     */
    public void getImageInMediaStore() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).startActivityForResult(intent, REQUEST_CODE_IMAGE);
    }
}
