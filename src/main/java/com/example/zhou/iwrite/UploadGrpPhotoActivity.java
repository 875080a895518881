/*
 * Lets a user pick a group photo inside a web page and upload it through that page. onCreate
 * builds a WebView, first running a reflection step on the WebView factory, and loads the upload
 * page for the group id taken from the launching intent. When the page asks for a file, the
 * WebChromeClient stores the page's callback and opens a camera or gallery chooser. The picked
 * image goes through onActivityResult to a crop; the cropped bitmap is saved to external storage,
 * the system gallery and a local copy, and the gallery Uri goes back to the page through
 * sendUriToWebView. When the page navigates to the save URL, a worker thread fetches it and posts
 * the reply to UpLoadGrpPhotoHandler, which either finishes with a result or shows an error
 * dialog.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves as the click listener for the two back controls; every other listener here is an
 * anonymous class.
 */
public class UploadGrpPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The download thread posts these what codes to mh_ProcessHandler. An OK message carries the
     * trimmed response body in obj, and NOK is sent as an empty message.
     */
    private static final int MSG_SAVEIMG_OK = 1838;
    private static final int MSG_SAVEIMG_NOK = 1737;

    /**
     * These request codes go to startActivityForResult and are compared in onActivityResult to
     * tell which activity is returning, so they must stay distinct.
     */
    private static final int PHOTO_REQUEST_CAREMA = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;// 结果
    /**
     * The camera output is written to this one fixed name in the external storage root, so each
     * new shot replaces the previous one.
     */
    private static final String PHOTO_FILE_NAME = "temp_grpphoto.jpg";// 临时照片名
    /**
     * Set only when the camera is launched with storage mounted. It is read in the camera result
     * branch, and its file is deleted after any crop result.
     */
    private File tempFile;

    private TextView tv_load_tip;
    private ImageButton ibtn_selphoto_back;
    private Button btn_selphoto_back;
    private CircleImageView img_sel_photo;

    /**
     * Set by initGroupPhoto: true only when a saved photo name exists in preferences and its file
     * is found.
     */
    private boolean bIsRegitedPhoto;

    private WebView wv_showInfo;
    private FrameLayout webViewContainer;
    /**
     * The page's pending file requests. The first comes from the older openFileChooser variants
     * and the second from onShowFileChooser. Each stays set until sendUriToWebView answers it and
     * clears it.
     */
    private ValueCallback<Uri> mFilePathCallback4;
    private ValueCallback<Uri[]> mFilePathCallback5;

    /**
     * Created in onCreate on the main thread, so messages posted from the download thread are
     * handled on the UI thread.
     */
    private Handler mh_ProcessHandler;

    /**
     * True from onCreate until onDestroy. The handler drops every message while it is false, so no
     * dialog or finish happens on a destroyed activity.
     */
    private boolean mb_isActivityRun;

    /**
     * Routes on requestCode alone and does not look at resultCode, so a cancelled pick shows up as
     * a null intent, a missing camera file or a missing "data" bitmap. Every path either answers
     * the page through sendUriToWebView or starts the crop, whose own result then answers it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PHOTO_REQUEST_GALLERY) { // 从相册返回的数据
            if (intent != null) { // 得到图片的全路径
                Uri uri = intent.getData();

                // Shows the picked image at once as a preview; the cropped bitmap replaces it when
                // the crop returns.
                img_sel_photo.setImageURI(uri);
                crop(uri);
            } else {
                sendUriToWebView(null);
            }
        } else if (requestCode == PHOTO_REQUEST_CAREMA) { // 从相机返回的数据
            try {
                if (hasSdcard()) {
                    // tempFile is only set when storage was available as the camera launched.
                    // Without it, the page receives null. From 7.0 on a file Uri may not leave the
                    // app, so the crop gets the same FileProvider Uri the camera wrote to.
                    if (tempFile != null && tempFile.exists()) {
                        crop(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this,
                                "com.hm.retrofitrxjavademo.fileprovider", tempFile) : Uri.fromFile(tempFile));
                    } else {
                        sendUriToWebView(null);
                    }
                } else {
                    Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                    sendUriToWebView(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == PHOTO_REQUEST_CUT) { // 从剪切图片返回的数据
            // A crop that returns no inline bitmap (cancelled, or one that ignores return-data) is
            // answered like a cancelled one.
            if (intent != null && intent.getParcelableExtra("data") != null) {
                Bitmap bitmap = intent.getParcelableExtra("data");

                img_sel_photo.setImageBitmap(bitmap);

                Uri uriResult = saveImageToGalleryAndToLocal(this, bitmap);

                sendUriToWebView(uriResult);
            } else {
                sendUriToWebView(null);
            }

            // Runs after every crop result, cropped or not, so the camera shot never outlives the
            // crop.
            try {
                if (tempFile != null) {
                    tempFile.delete(); // 删除临时文件
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Delivers one result to whichever callback the page registered. The newer callback takes an
     * array, so a single Uri is wrapped as a one-element array. Null means the choice was
     * cancelled. Both fields are cleared afterwards, so each request is answered once, and the
     * page's next file request stores a fresh callback.
     */
    private void sendUriToWebView(Uri uri) {
        if (mFilePathCallback4 != null) {
            if (uri != null) {
                mFilePathCallback4.onReceiveValue(uri);
            } else {
                mFilePathCallback4.onReceiveValue(null);
            }
        }

        if (mFilePathCallback5 != null) {
            if (uri != null) {
                mFilePathCallback5.onReceiveValue(new Uri[]{uri});
            } else {
                mFilePathCallback5.onReceiveValue(null);
            }
        }

        mFilePathCallback4 = null;
        mFilePathCallback5 = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadphoto);

        // Set before anything can post to the handler, so replies that arrive while the activity
        // is alive are not dropped.
        mb_isActivityRun = true;
        mh_ProcessHandler = new UpLoadGrpPhotoHandler(this);

        init();

        // 首先检查web控件和参数，没有则提示
        Intent intent = getIntent();
        // wv_showInfo is null when createHTMLView gave up on the WebView. In that case only a
        // dialog is shown and no page is loaded.
        if (wv_showInfo == null || intent == null) {

            new AlertDialog.Builder(this)
                    .setTitle("温馨提示").setMessage("初始化异常，暂时无法上传照片！")
                    .setNegativeButton("OK", null).show();
        } else {
            String strGrpID = intent.getStringExtra("GRPID");
            if (strGrpID != null && strGrpID.length() > 0) {
                // The group id is appended as a query parameter; for example, GRPID "42" loads the
                // configured address followed by "?groupid=42". A missing or empty id leaves the
                // WebView blank.
                String strUrl = getResources().getString(R.string.upload_grpphoto_address) +
                        "?groupid=" + strGrpID;
                wv_showInfo.loadUrl(strUrl);
            }
        }

        // The preview is filled whether or not the page was loaded.
        initGroupPhoto();
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;

        super.onDestroy();
    }

    private void init() {
        tv_load_tip = (TextView) findViewById(R.id.tv_load_tip);
        ibtn_selphoto_back = (ImageButton) findViewById(R.id.ibtn_selphoto_back);
        btn_selphoto_back = (Button) findViewById(R.id.btn_selphoto_back);
        img_sel_photo = (CircleImageView) findViewById(R.id.img_sel_photo);
        webViewContainer = (FrameLayout) findViewById(R.id.selphoto_web_container);

        ibtn_selphoto_back.setOnClickListener(this);
        btn_selphoto_back.setOnClickListener(this);

        // 生成web控件
        createHTMLView();
    }

    /**
     * Shows the saved group photo if its file still exists, and otherwise the default drawable. It
     * also records the outcome in bIsRegitedPhoto. The file name is the one saveImageToLocal last
     * wrote to preferences.
     */
    private void initGroupPhoto() {
        // 获取存储的群照片名，有则显示
        SharedPreferences sharedPre = getSharedPreferences(
                getResources().getString(R.string.config_file), MODE_PRIVATE);
        String strGrpPhotoFile = sharedPre.getString(
                getResources().getString(R.string.group_photo_file), "");
        // The empty default means no photo was ever saved on this device.
        if (strGrpPhotoFile != null && strGrpPhotoFile.trim().length() > 0) {
            // 找到系统中该路径的文件
            String strFullName = CacheInfoMgr.Instance().getSystemDBFilePath(this, strGrpPhotoFile);
            boolean bIsFileExist = CacheInfoMgr.Instance().isFileExist(strFullName);
            if (bIsFileExist) {
                bIsRegitedPhoto = true;

                Glide.with(this).load(strFullName)
                        .asBitmap()
                        .fitCenter().into(img_sel_photo);
            } else {
                bIsRegitedPhoto = false;

                Glide.with(this).load(R.drawable.dd_zaker_user_pre_2x)
                        .asBitmap()
                        .fitCenter().into(img_sel_photo);
            }
        } else { // 显示默认的
            bIsRegitedPhoto = false;

            Glide.with(this).load(R.drawable.dd_zaker_user_pre_2x)
                    .asBitmap()
                    .fitCenter().into(img_sel_photo);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Both back controls share one case and simply close the activity without setting a
        // result.
        switch (viewId) {
            case R.id.btn_selphoto_back:
            case R.id.ibtn_selphoto_back: {
                finish();

                break;
            }
        }
    }

    /**
     * 检查设备是否存在SDCard的工具方法
     */
    private boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts as available; a read-only or absent card returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // 有存储的SDCard
            return true;
        } else {
            return false;
        }
    }

    /**
     * 剪切图片方法实现
     */
    private void crop(Uri uri) {
        try {
            // 裁剪图片意图
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // 裁剪框的比例，1：1
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // 裁剪后输出图片的尺寸大小
            intent.putExtra("outputX", 100);
            intent.putExtra("outputY", 100);

            intent.putExtra("outputFormat", "JPEG");// 图片格式
            intent.putExtra("noFaceDetection", true);// 取消人脸识别
            // With return-data, the cropped bitmap comes back inline in the result's "data" extra,
            // which is exactly what the PHOTO_REQUEST_CUT branch reads. The small 100x100 size
            // keeps that bitmap small.
            intent.putExtra("return-data", true);
            // From 7.0 on the camera shot is a FileProvider Uri, readable by the crop only with this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_CUT
            startActivityForResult(intent, PHOTO_REQUEST_CUT);
        } catch (Exception e) {
            e.printStackTrace();
            // No crop will answer, so the page's chooser is released here.
            sendUriToWebView(null);
        }
    }

    /**
     * Writes the bitmap as a quality-90 JPEG into the app's folder in external storage, then
     * inserts that file into the system gallery. It returns the gallery's Uri, or null if either
     * step failed. A local copy is kept only when the gallery accepted the image.
     */
    private Uri saveImageToGalleryAndToLocal(Context context, Bitmap bmp) {
        // 首先保存图片
        File appDir =
                new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_photo_exstore));
        // mkdir creates only the last folder level, directly under the external storage root.
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // The file is named after the current time in milliseconds, for example 1500000000000.jpg.
        // The same name is reused for the gallery title and the local copy.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 其次把文件插入到系统图库
        Uri uri = null;
        try {
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
            // insertImage returns null when the gallery refuses the picture.
            uri = url != null ? Uri.parse(url) : null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Because the local copy and the preference entry follow a gallery success, the stored
        // name always refers to an image the page also received.
        if (uri != null) {
            // 保存至本地
            saveImageToLocal(bmp, fileName);
        }

        return uri;
    }

    /**
     * Saves a quality-100 JPEG copy under the path CacheInfoMgr resolves for this name. It then
     * stores the bare file name in preferences, which is where initGroupPhoto looks it up on a
     * later launch.
     */
    private void saveImageToLocal(Bitmap bmp, String fileName) {
        // 首先确保路径存在
        String strPath = CacheInfoMgr.Instance().getSystemDBPath(this, fileName);
        File appDir = new File(strPath);
        if (!appDir.exists() || !appDir.isDirectory()) {
            appDir.mkdir();
        }

        // 确定这个路径在系统的位置
        strPath = CacheInfoMgr.Instance().getSystemDBFilePath(this, fileName);
        File file = new File(strPath);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 最后把自己的图片名保存在配置文件中
        SharedPreferences sharedPre = getSharedPreferences(getResources().getString(R.string.config_file),
                MODE_PRIVATE);
        SharedPreferences.Editor editPre = sharedPre.edit();
        editPre.putString(getResources().getString(R.string.group_photo_file), fileName);
        // commit writes synchronously, so the new name is already on disk when this method
        // returns.
        editPre.commit();

        Log.i("zlq-newphoto-local-", fileName);
    }

    /**
     * Decides whether the camera may be offered. For example, on SDK 26 with a stored
     * can_send_score value of "AB", it returns true; on SDK 27, or with a value such as "AX", it
     * returns false. A failure while reading preferences leaves the answer at true.
     */
    private boolean canOpenCamera() {
        boolean bResult = true;

        // SDK版本高于26时不打开相机；配置中的标记含"X"时也不打开
        int sdkint;
        sdkint = Build.VERSION.SDK_INT;

        if (sdkint > 26) {
            bResult = false;
        }

        if (bResult) {
            try {
                SharedPreferences sharePre =
                        getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
                String strCanSendScore = sharePre.getString(getResources().getString(R.string.can_send_score), "");
                if (strCanSendScore.contains("X")) {
                    bResult = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bResult;
    }

    /**
     * When the camera is allowed, the user gets a dialog with camera, gallery and cancel;
     * otherwise the gallery opens directly.
     */
    private void doPhotoChooser() {
        if (canOpenCamera()) {
            doPhotoChooser_old();
        } else {
            doPhotoChooser_new();
        }
    }

    /**
     * If no activity can handle the pick, the exception is only printed, and the stored page
     * callback stays unanswered.
     */
    private void doPhotoChooser_new() {
        try {
            // 打开从相册中选择照片的活动页面
            Intent intent_photo = new Intent(Intent.ACTION_PICK);
            intent_photo.setType("image/*");
            startActivityForResult(intent_photo, PHOTO_REQUEST_GALLERY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doPhotoChooser_old() {
        // The dialog cannot be dismissed with back or an outside tap, so the user must leave
        // through one of its three buttons. Each button either starts an activity whose result
        // answers the page, or answers it with null.
        final AlertDialog selPhotoDlg = new AlertDialog.Builder(this).create();
        selPhotoDlg.setCancelable(false);
        selPhotoDlg.show();
        Window wd = selPhotoDlg.getWindow();
        wd.setContentView(R.layout.alert_dialog); // 设置窗口里的布局

        ImageButton ibtnCamera = (ImageButton) wd.findViewById(R.id.ibtn_camera);
        ImageButton ibtnGallery = (ImageButton) wd.findViewById(R.id.ibtn_gallery);
        Button btnCancel = (Button) wd.findViewById(R.id.btn_cancel);

        ibtnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();

                try {
                    // 打开相机拍照，并设置图片保存位置
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 判断存储卡是否可以用，可用进行存储
                    if (hasSdcard()) {

                        tempFile = new File(Environment.getExternalStorageDirectory(),
                                PHOTO_FILE_NAME);

                        Uri fileUri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            fileUri = FileProvider.getUriForFile(UploadGrpPhotoActivity.this,
                                    "com.hm.retrofitrxjavademo.fileprovider", tempFile);
                            // Lets the camera write through the FileProvider Uri it receives from
                            // SDK 24 on.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            fileUri = Uri.fromFile(tempFile);
                        }

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    }
                    startActivityForResult(intent, PHOTO_REQUEST_CAREMA);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ibtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();

                // 打开从相册中选择照片的活动页面
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();

                sendUriToWebView(null);
            }
        });

    }

    /**
     * A URL is intercepted when it contains the configured save key as a substring. The match is
     * plain contains, so the key may appear anywhere in the URL.
     */
    private boolean NeedInterActionWeb(String url) {
        boolean bResult = false;

        String strKey = getResources().getString(R.string.save_grpphoto_asp);
        if (url.contains(strKey)) {
            Log.i("zl1-拦截保存图片url=" , url);

            bResult = true;
        }

        return bResult;
    }

    /**
     * The WebView itself never loads an intercepted URL. Instead it is requested in the
     * background, and the outcome arrives through the handler.
     */
    private void ProcInterActionWeb(WebView webView, String url) {

        Log.i("zl1-服务器保存图片url=" , url);

        DownLoad_Link_String(url);
    }

    private void notifyImageSaveFail() {
        new AlertDialog.Builder(this)
                .setTitle("温馨提示").setMessage("网络或服务器问题，保存图片失败！")
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Reuses the launching intent as the result data, adds "result"="ok", and returns result code
     * 16 to the caller before closing.
     */
    private void notifyImageSaveOK() {
        Intent intent = getIntent();
        intent.putExtra("result", "ok");
        setResult(16, intent);

        finish();
    }

    /**
     * Issues a GET for the URL on a new thread, because execute blocks. A fresh client with
     * 15-second connect and read timeouts is built for each call.
     */
    private void DownLoad_Link_String(final String strUrl) {
        // 开启线程下载
        new Thread() {
            @Override
            public void run() {

                OkHttpClient.Builder okBuild = new OkHttpClient.Builder();
                okBuild.connectTimeout(15, TimeUnit.SECONDS);
                okBuild.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient okClient = okBuild.build();

                Request.Builder requestBuilder = new Request.Builder().get().url(strUrl);
                Request request = requestBuilder.build();

                Call call = okClient.newCall(request);

                Response response = null;
                try {
                    response = call.execute();

                    // Only a successful HTTP reply posts MSG_SAVEIMG_OK, carrying its trimmed
                    // body. An IOException, including a timeout, posts MSG_SAVEIMG_NOK.
                    if (response.isSuccessful()) {
                        String strResult = response.body().string().trim();
                        if (mh_ProcessHandler != null) {
                            Message message = mh_ProcessHandler.obtainMessage();
                            message.what = MSG_SAVEIMG_OK;
                            message.obj = strResult;
                            mh_ProcessHandler.sendMessage(message);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    if (mh_ProcessHandler != null) {
                        mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Builds the WebView in code and adds it to the container, filling it. If the reflection step
     * reports failure, or any setup step throws, wv_showInfo is left null and the container is
     * hidden, which onCreate checks for.
     */
    private void createHTMLView() {
        if (CanWebViewHook()) {
            try {
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);

                // addView has already given the view the container's layout params, so
                // getLayoutParams is not null here.
                ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(params);

                // 背景透明
                wv_showInfo.setBackgroundColor(Color.TRANSPARENT);

                initWebViewSettings();
            } catch (Exception e) {
                e.printStackTrace();

                wv_showInfo = null;

                webViewContainer.setVisibility(View.GONE);
            }
        } else {
            wv_showInfo = null;

            webViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false only when hookWebView lets an exception escape, and true otherwise.
     */
    private boolean CanWebViewHook() {
        try {
            hookWebView();
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Fills WebViewFactory's static sProviderInstance by reflection when it is still null. It gets
     * the provider class through a hidden factory method, then builds the provider with a new
     * WebViewDelegate. Every Throwable is caught and printed, so callers never see a failure.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("hookWebView", "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            // Above SDK 22 the provider class comes from getProviderClass, on SDK 22 from
            // getFactoryClass, and below 22 nothing is done.
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i("hookWebView", "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // sProviderInstance is static, so Field.set ignores its first argument and stores
                // the new provider on the class.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings() {
        WebSettings webSettings = wv_showInfo.getSettings();
        // 设置WebView属性，能够执行Javascript脚本
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (NeedInterActionWeb(url)) {
                    ProcInterActionWeb(view, url);

                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed page is replaced; a missing image or script leaves it as it is.
                if (!request.isForMainFrame()) {
                    return;
                }

                // 加载出错时显示自己的页面
                view.loadData("<html><body><h2>Connecting... failed! Please check network settings! <h2></body></html>", "text/html", "UTF-8");

                tv_load_tip.setVisibility(View.INVISIBLE);
            }
        });

        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // 100 means the page finished loading, and only then is the loading tip hidden.
                if (newProgress == 100) {
                    tv_load_tip.setVisibility(View.INVISIBLE);
                }
            }

            // 旧版WebView的文件选择回调
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mFilePathCallback4 = uploadMsg;
                doPhotoChooser();
            }

            // 旧版WebView的文件选择回调
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mFilePathCallback4 = uploadMsg;
                doPhotoChooser();
            }

            // 旧版WebView的文件选择回调
            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mFilePathCallback4 = uploadMsg;
                doPhotoChooser();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mFilePathCallback5 = filePathCallback;
                doPhotoChooser();
                // Returning true tells the WebView that the app will call filePathCallback itself,
                // which sendUriToWebView does.
                return true;
            }
        });
    }

    /**
     * Holds the activity only weakly, so a reply that arrives late does not keep a closed activity
     * in memory. Messages for a destroyed or collected activity are dropped.
     */
    private static class UpLoadGrpPhotoHandler extends Handler {
        private final WeakReference<UploadGrpPhotoActivity> mActivity;

        public UpLoadGrpPhotoHandler(UploadGrpPhotoActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadGrpPhotoActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            if (activity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_SAVEIMG_OK: {
                        String strInfo = (String) msg.obj;
                        Log.i("zlq-保存图片结果=", strInfo);
                        // The save counts as done when the body contains "success" anywhere; for
                        // example, a body of "save success" finishes the activity, and any other
                        // body shows the failure dialog.
                        if (strInfo.contains("success")) {
                            activity.notifyImageSaveOK();
                        } else {
                            activity.notifyImageSaveFail();
                        }

                        break;
                    }
                    case MSG_SAVEIMG_NOK: {
                        activity.notifyImageSaveFail();

                        break;
                    }
                }
            }

        }
    }
}
