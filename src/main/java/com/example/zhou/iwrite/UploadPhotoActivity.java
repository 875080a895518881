/*
 * Lets the user pick, crop and upload a profile photo through a web page shown in a WebView. When
 * the page asks for a file, the activity offers camera or gallery (or goes straight to the
 * gallery), crops the picture to 100x100 and saves it to external storage, the media gallery and
 * an app-local path. It then hands the gallery Uri back to the page's pending file callback. The
 * page's save request is caught in the WebViewClient and fetched on a worker thread, and the reply
 * comes back to the UI thread through UpLoadPhotoHandler. A successful save of a first photo adds
 * a score to SharedPreferences before the activity closes.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
 * Listens to its own two back controls; every other event goes through the WebView clients, the
 * photo dialog and onActivityResult.
 */
public class UploadPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tv_load_tip;
    private ImageButton ibtn_selphoto_back;
    private Button btn_selphoto_back;
    private CircleImageView img_sel_photo;
    /**
     * Holds the WebView that createHTMLView builds in code; it is hidden when no WebView could be
     * made.
     */
    private FrameLayout webViewContainer;
    /**
     * Stays null when creation fails, and onCreate checks that before loading the page.
     */
    private WebView wv_showInfo;

    private boolean mb_isActivityRun; //activity是否正在运行


//  调用照相机返回图片文件
    private File tempFile;

    /**
     * The camera writes to this one fixed name, so each capture replaces the last; the crop branch
     * deletes it afterwards.
     */
    private static final String PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * Request codes that onActivityResult uses to route results; PHOTO_REQUEST_CUT is only started
     * from the gallery and camera branches through crop.
     */
    private static final int PHOTO_REQUEST_CAREMA = 1;
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_REQUEST_CUT = 3;

    /**
     * Pending page chooser callbacks: the single-Uri form comes from the openFileChooser
     * overloads, the array form from onShowFileChooser. sendUriToWebView answers whichever is set
     * and clears both.
     */
    private ValueCallback<Uri> mFilePathCallback4;
    private ValueCallback<Uri[]> mFilePathCallback5;


    // 保存图片
    private static final int MSG_SAVEIMG_OK = 1818;
    /**
     * Message codes posted by the download thread in DownLoad_Link_String and read by
     * UpLoadPhotoHandler.
     */
    private static final int MSG_SAVEIMG_NOK = 1717;
    /**
     * Created in onCreate on the main thread, so its messages run on the UI thread, where dialogs
     * may be shown.
     */
    private Handler mh_ProcessHandler;

    /**
     * Set by initUserPhoto: true only when a stored photo file name exists and its file is on
     * disk. A false value makes a successful save grant the new-photo score.
     */
    private boolean bIsRegitedPhoto; // 是否修改过照片


    /**
     * Turns the worker thread's result into UI actions. A WeakReference keeps a pending message
     * from holding the activity alive.
     */
    private static class UpLoadPhotoHandler extends Handler {
        private final WeakReference<UploadPhotoActivity> mActivity;

        public UpLoadPhotoHandler(UploadPhotoActivity activity){
            mActivity = new WeakReference<UploadPhotoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadPhotoActivity activity = mActivity.get();
            // Messages that arrive after onDestroy (mb_isActivityRun false) or after the activity
            // is collected are dropped, so no dialog is shown on a dead window.
            if(activity != null && activity.mb_isActivityRun) {
                switch (msg.what) {
                    case MSG_SAVEIMG_OK:
                        String strResult = (String)msg.obj;
                        Log.i("zlq-保存图片结果=", strResult);
                        // The server reply is only searched for "success": a trimmed body "save
                        // success" counts as saved, any other body shows the failure dialog.
                        if (strResult.contains("success")) {
                            activity.notifyImageSaveOK();
                        } else {
                            activity.notifyImageSaveFail();
                        }
                        break;
                    case MSG_SAVEIMG_NOK:
                        activity.notifyImageSaveFail();
                        break;
                    default:
                        break;

                }
            }
        }
    }

    /**
     * Runs the steps in order: gallery or camera result goes to crop, and the crop result is saved
     * and sent to the page. Any path that ends without a picture sends null so the page's chooser
     * is released.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; each branch decides by whether data, the cropped bitmap or an
        // output file is present.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            try {
                if (data != null) { // 防止取消选择照片
                    // 得到图片的全路径
                    Uri imgUri = data.getData();
                    // 根据图片路径显示图片
                    img_sel_photo.setImageURI(imgUri);
                    // The gallery Uri is shown at once as a preview and then passed to the crop,
                    // whose result replaces the preview.
                    crop(imgUri);
                } else {
                    // A null Intent means the picker was cancelled; answering null lets the page
                    // open a chooser again.
                    sendUriToWebView(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PHOTO_REQUEST_CAREMA) {
            try {
                if (hasSdcard()) {
                    // The capture output file existing is the only sign that a photo was taken.
                    // From 7.0 on a file Uri may not leave the app, so the crop gets the same
                    // FileProvider Uri the camera wrote to.
                    if (tempFile != null && tempFile.exists())
                    {
                        crop(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this,
                                "com.hm.retrofitrxjavademo.fileprovider", tempFile) : Uri.fromFile(tempFile));
                    }
                    else {
                        sendUriToWebView(null);
                    }
                } else {
                    Toast.makeText(UploadPhotoActivity.this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                    sendUriToWebView(null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PHOTO_REQUEST_CUT) {
            // The crop request sets return-data, so the cropped bitmap (100x100) comes back in the
            // "data" extra rather than as a file. A crop that returns none (cancelled, or one that
            // ignores return-data) is answered like a cancelled one.
            if (data != null && data.getParcelableExtra("data") != null) {
                // 拿到剪切数据
                Bitmap bitmap = data.getParcelableExtra("data");
                // 图像显示到界面上
                img_sel_photo.setImageBitmap(bitmap);
                sendUriToWebView(saveImageToGalleryAndToLocal(this, bitmap));

            } else {
                sendUriToWebView(null);
            }

            // The camera file is no longer needed once the crop has returned, whether or not it
            // produced a bitmap.
            try {
                if (tempFile != null) {
                    tempFile.delete(); // 删除系统缓存的图片文件
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Called after the handling above, so the page callback is already answered when the
        // superclass sees the result.
        super.onActivityResult(requestCode, resultCode, data);
    }



    /***
     * 每使用一次增加分值
     * @param nAddConfig 增加
     * @return 返回当前总分值
     */
    private int calcUserScoreToConfig(int nAddConfig)
    {
        Resources res = this.getResources();
        String strConfigFile = res.getString(R.string.config_file);
        SharedPreferences configInfo = this.getSharedPreferences(strConfigFile, Context.MODE_PRIVATE);

        // Only a user without a saved photo gets points; e.g. stored 300 plus nAddConfig 200
        // stores and returns 500. Otherwise nothing is stored and the argument itself is returned.
        if (! bIsRegitedPhoto)
        {
            String strUserScoreKey = res.getString(R.string.user_score_key);

            int nCurrentScore = configInfo.getInt(strUserScoreKey, 0);
            nCurrentScore += nAddConfig;

            SharedPreferences.Editor configEditor = configInfo.edit();
            configEditor.putInt(strUserScoreKey, nCurrentScore);
            // commit writes synchronously, so the new total is on disk before the activity
            // finishes.
            configEditor.commit();

            return nCurrentScore;
        }

        return nAddConfig;
    }

    /**
     * The only place the page's chooser is answered; callers pass null for cancel or failure, and
     * a non-null Uri is wrapped in a one-element array for the newer callback.
     */
    private void sendUriToWebView(Uri uri)
    {
        if (mFilePathCallback4 != null)
        {
            if (uri != null)
            {
                mFilePathCallback4.onReceiveValue(uri);
            }
            else {
                mFilePathCallback4.onReceiveValue(null);
            }
        }
        if (mFilePathCallback5 != null)
        {
            if (uri != null)
            {
                mFilePathCallback5.onReceiveValue(new Uri[]{uri});
            }
            else {
                mFilePathCallback5.onReceiveValue(null);
            }
        }

        // Clearing both callbacks means a later result, such as a stray crop return, cannot answer
        // the same request twice.
        mFilePathCallback4 = null;
        mFilePathCallback5 = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadphoto);

        // 初始化标志
        mb_isActivityRun = true;
        // The handler must exist before any page interaction can start a download that posts to
        // it.
        mh_ProcessHandler = new UpLoadPhotoHandler(this);

        // init builds the WebView, so wv_showInfo is only meaningful after this call.
        init();
        if(wv_showInfo != null)
        {
            Resources res = this.getResources();
            String strConfigFile = res.getString(R.string.config_file);
            String strUserKey = res.getString(R.string.user_key);

            SharedPreferences configInfo = this.getSharedPreferences(strConfigFile, Context.MODE_PRIVATE);
            String strUserID = configInfo.getString(strUserKey, "");
            // The user id comes from the config file; with none stored the query is just
            // "?userid=".
            String strAdress = res.getString(R.string.upload_photo_address) + "?userid=" + strUserID;
            wv_showInfo.loadUrl(strAdress);
        }
        else
        {
            // Reached when createHTMLView could not make a WebView; the page is never loaded and
            // only the dialog is shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示").setMessage("初始化异常，暂时无法上传照片！").setNegativeButton("OK", null).show();
        }
        // Runs in both branches, so the current photo or the default image is shown even without
        // the web page.
        initUserPhoto();
    }

    @Override
    protected void onDestroy()
    {
        // Cleared before super.onDestroy so UpLoadPhotoHandler ignores download results that
        // arrive later.
        mb_isActivityRun = false;
        super.onDestroy();
    }

    /**
     * Finds the views and wires the back controls; webViewContainer must be found before
     * createHTMLView adds the WebView to it.
     */
    private void init() {
        tv_load_tip = (TextView)findViewById(R.id.tv_load_tip);
        ibtn_selphoto_back = (ImageButton)findViewById(R.id.ibtn_selphoto_back);
        btn_selphoto_back = (Button)findViewById(R.id.btn_selphoto_back);
        img_sel_photo = (CircleImageView)findViewById(R.id.img_sel_photo);
        webViewContainer = (FrameLayout)findViewById(R.id.selphoto_web_container);
        ibtn_selphoto_back.setOnClickListener(this);
        btn_selphoto_back.setOnClickListener(this);
        createHTMLView();
    }

    private void initUserPhoto()
    {
        Resources res = this.getResources();
        String strConfigName = res.getString(R.string.config_file);
        SharedPreferences configInfo = this.getSharedPreferences(strConfigName,Context.MODE_PRIVATE);

        String strFilePhotoKey = res.getString(R.string.user_photo_file);
        String strCurrentFileName = configInfo.getString(strFilePhotoKey, "");

        // A missing or blank stored name and a name whose file is gone both fall back to the
        // default drawable and leave bIsRegitedPhoto false.
        if(strCurrentFileName != null && strCurrentFileName.trim().length() > 0) {
            String strCurrentUserPhotoPath = CacheInfoMgr.Instance().getSystemDBFilePath(this, strCurrentFileName);
            if (CacheInfoMgr.Instance().isFileExist(strCurrentUserPhotoPath)) {
                // The same flag later decides whether a save earns score, so only a photo that is
                // still on disk counts as already registered.
                bIsRegitedPhoto = true;
                Glide.with(UploadPhotoActivity.this).load(strCurrentUserPhotoPath).asBitmap().fitCenter().into(img_sel_photo);
            }
            else
            {
                bIsRegitedPhoto = false;
                Glide.with(UploadPhotoActivity.this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(img_sel_photo);
            }
        }
        else
        {
            bIsRegitedPhoto = false;
            Glide.with(UploadPhotoActivity.this).load(R.drawable.dd_zaker_user_pre_2x).asBitmap().fitCenter().into(img_sel_photo);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_selphoto_back:
            case R.id.btn_selphoto_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否已挂载存储卡
     *
     * @return 已挂载返回true，否则返回false
     */
    private boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * 剪切图片
     */
    private void crop(Uri uri) {
        // The crop is started by its action string. Its result comes back under PHOTO_REQUEST_CUT,
        // where the bitmap is read from the "data" extra.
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
            // 图片格式
            intent.putExtra("outputFormat", "JPEG");
            intent.putExtra("noFaceDetection", true);// 取消人脸识别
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
     * 裁剪后的图片保存到相册
     * @param context
     * @param bitmap
     */
    private Uri saveImageToGalleryAndToLocal(Context context, Bitmap bitmap) {
        // Writes the crop as JPEG at quality 90 under the external directory named by
        // app_photo_exstore, then registers it with the media gallery. Only when that registration
        // returns a Uri is the bitmap also saved locally. The return value is that Uri or null.
        Resources res = this.getResources();
        File appDir = new File(Environment.getExternalStorageDirectory(), res.getString(R.string.app_photo_exstore));
        if (!appDir.exists()) {
            // mkdir creates only the last level, which is enough because the parent is the
            // external storage root.
            appDir.mkdir();
        }
        // A name built from milliseconds since the epoch keeps each save distinct; the same name
        // is reused for the local copy and the stored preference.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // If the write above throws, the error is only printed and insertImage then works from
            // whatever file exists.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = null;
        // 通知系统相册刷新
        try {
            // The page receives the MediaStore content URI returned here, not the file path;
            // insertImage returns null when the gallery refuses the picture.
            String strUri = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            uri = strUri != null ? Uri.parse(strUri) : null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The local copy and the stored file name are only updated when the gallery step succeeds,
        // so the page and the local record refer to the same picture.
        if (uri != null) {
            saveImageToLocal(bitmap, fileName);
        }

        return uri;
    }

    /**
     * 将裁剪后的图片保存到本地
     * @param bitmap
     * @param strImgName
     */
    private void saveImageToLocal(Bitmap bitmap, String strImgName)
    {
        // Creates the folder that CacheInfoMgr gives for the name, writes the bitmap there at
        // quality 100 and records the file name under user_photo_file. That is where initUserPhoto
        // looks on the next start.
        String strSaveLocalDBPath = CacheInfoMgr.Instance().getSystemDBPath(this, strImgName);
        File targetFile = new File(strSaveLocalDBPath);
        // Also calls mkdir when the path exists as a plain file; mkdir then does nothing.
        if(!targetFile.exists() || !targetFile.isDirectory())
        {
            targetFile.mkdir();
        }

        String strSaveLocalDBFilePath = CacheInfoMgr.Instance().getSystemDBFilePath(this, strImgName);
        File fileDest = new File(strSaveLocalDBFilePath);
        try {
            FileOutputStream fos = new FileOutputStream(fileDest);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        Resources res = this.getResources();
        String strConfigName = res.getString(R.string.config_file);
        SharedPreferences configInfo = this.getSharedPreferences(strConfigName,Context.MODE_PRIVATE);

        SharedPreferences.Editor configEditor = configInfo.edit();

        String strAppFileName = res.getString(R.string.user_photo_file);
        // Only the file name is stored; initUserPhoto rebuilds the full path through
        // getSystemDBFilePath.
        configEditor.putString(strAppFileName, strImgName);
        configEditor.commit();
        Log.i("zlq-newphoto-local-", strImgName);
    }

    /***
     * 用来区分是否可以打开本地相机，不能打开时退化为相册打开
     * @return 可以打开本地相机返回true
     */
    private boolean canOpenCamera() {
        // Returns true only for API level 26 or lower, and then only when the stored
        // can_send_score string has no "X". Any error while reading it leaves the true result.
        boolean bNeedOldCamera = false;
        if (Build.VERSION.SDK_INT <= 26) {
            bNeedOldCamera = true;
        }
        if (bNeedOldCamera) {
            try {
                Resources res = this.getResources();
                String strScoreFile = res.getString(R.string.config_file);
                String strCanSendScoreKey = res.getString(R.string.can_send_score);
                SharedPreferences scoreConfig = this.getSharedPreferences(strScoreFile, Context.MODE_PRIVATE);
                String strCanSendScore = scoreConfig.getString(strCanSendScoreKey, "");
                // For example, a stored value "X1" turns the result to false and the plain gallery
                // is used.
                if (strCanSendScore.contains("X")) {
                    bNeedOldCamera = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bNeedOldCamera;
    }


    /**
     * Each chooser request from the page ends here; the path taken must end in sendUriToWebView,
     * directly or through onActivityResult.
     */
    private void doPhotoChooser(){
        // true代表进入老的打开相机
        if (canOpenCamera()) {
            doPhotoChooser_old();
        } else {
            doPhotoChooser_new();
        }
    }

    /**
     * Opens the gallery directly. If starting it throws, the error is only printed and the pending
     * callback is not answered.
     */
    private void doPhotoChooser_new() {
        try {
            // 启动系统相册
            Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
            intentFromGallery.setType("image/*"); // 设置文件类型
            startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void doPhotoChooser_old(){
        // The dialog is shown before its window gets the custom layout, because setContentView on
        // the window needs the shown dialog's window.
        final AlertDialog selPhotoDlg = new AlertDialog.Builder(this).create();
        // Not cancelable, so the dialog closes only through its three buttons, each of which leads
        // to a page answer.
        selPhotoDlg.setCancelable(false);
        selPhotoDlg.show();
        Window window = selPhotoDlg.getWindow();
        window.setContentView(R.layout.alert_dialog);
        ImageButton ibtn_camera = (ImageButton)window.findViewById(R.id.ibtn_camera);
        ImageButton ibtn_gallery = (ImageButton) window.findViewById(R.id.ibtn_gallery);
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        ibtn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                try {
                    // 启动系统相机
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (hasSdcard()) {
                        // tempFile is set only with mounted storage; otherwise the camera starts
                        // without EXTRA_OUTPUT and the result branch finds no file and answers
                        // null.
                        tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                        //从文件中创建uri
                        Uri uri = null;
                        //兼容版本处理
                        if (Build.VERSION.SDK_INT >= 24) {
                            // From API 24 a file Uri may not be passed to another app, so the
                            // camera gets a FileProvider Uri with a read grant.
                            uri = FileProvider.getUriForFile(UploadPhotoActivity.this, "com.hm.retrofitrxjavademo.fileprovider", tempFile);
                            //兼容版本处理
                            intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(tempFile);
                        }
                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    }
                    // Started in both cases; the camera branch of onActivityResult checks storage
                    // and the output file again.
                    startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAREMA);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ibtn_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                // 启动系统相册
                Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
                intentFromGallery.setType("image/*"); // 设置文件类型
                // The gallery result goes through the same PHOTO_REQUEST_GALLERY branch as
                // doPhotoChooser_new.
                startActivityForResult(intentFromGallery, PHOTO_REQUEST_GALLERY);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                // Cancel answers null at once, as no activity result will follow.
                sendUriToWebView(null);
            }
        });
    }

    /**
     * A URL counts as the page's save request when it contains the save_userphoto_asp resource
     * string.
     */
    private boolean NeedInterActionWeb(String strURL)
    {
        Resources res = UploadPhotoActivity.this.getResources();
        String strSavePhotoKey = res.getString(R.string.save_userphoto_asp);
        if (strURL.contains(strSavePhotoKey))
        {
            Log.i("zl1-拦截保存图片url=", strURL);
            return true;
        }

        return false;
    }

    private void ProcInterActionWeb(WebView view, String strURL)
    {
        Log.i("zl1-服务器保存图片url=", strURL);
        // The URL is fetched by the app rather than loaded in the WebView, so its reply can be
        // checked for "success".
        DownLoad_Link_String(strURL);
    }

    // 图片保存失败
    private void notifyImageSaveFail()
    {
        // Shown for a network error and for any reply without "success"; the activity stays open
        // so the user can try again.
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotoActivity.this);
        builder.setTitle("温馨提示").setMessage("网络或服务器问题，保存图片失败！").setPositiveButton("知道了", null).show();
    }

    // 图片保存成功
    private void notifyImageSaveOK()
    {
        // Result code 16 with extra result=ok is set on the launching Intent before finishing, so
        // the caller learns of the new photo.
        Intent intent = UploadPhotoActivity.this.getIntent();
        intent.putExtra("result", "ok");
        UploadPhotoActivity.this.setResult(16, intent);
        if(! bIsRegitedPhoto ) {
            // The score is added only for a user with no photo before, and the activity finishes
            // after the user taps OK in the dialog.
            calcUserScoreToConfig(CacheInfoMgr.NEW_PHOTO_SCORE);
            Resources res = UploadPhotoActivity.this.getResources();
            String strScoreTip = "赠送积分 200\n" + res.getString(R.string.app_score_tip);
            AlertDialog.Builder builder = new AlertDialog.Builder(UploadPhotoActivity.this);
            builder.setTitle("温馨提示").setMessage(strScoreTip).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UploadPhotoActivity.this.finish();
                }
            }).show();
        }
        else
        {
            UploadPhotoActivity.this.finish();
        }
    }

    /**
     * Each save request starts its own thread with 15-second connect and read timeouts. A reply
     * with a success status is trimmed and posted as MSG_SAVEIMG_OK. An IOException posts
     * MSG_SAVEIMG_NOK, and a reply without a success status posts nothing.
     */
    private void DownLoad_Link_String(final String strUrl) {
        new Thread() {
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = httpClient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // Trimming removes surrounding whitespace and line breaks, so the
                        // handler's contains check sees only the reply text.
                        String strResult = response.body().string();
                        strResult = strResult.trim();
                        if(mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = MSG_SAVEIMG_OK;
                            msg.obj = strResult;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(mh_ProcessHandler != null) {
                        mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
                    }
                }
            }
        }.start();
    }

    /**
     * Calls hookWebView before any WebView is built. The view is created in code and fills the
     * container with a transparent background. If creation or setup throws, wv_showInfo is set to
     * null and the container hidden, and onCreate then shows its error dialog.
     */
    private void createHTMLView() {
        if (CanWebViewHook()) {
            try {
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);
                ViewGroup.LayoutParams param = wv_showInfo.getLayoutParams();
                param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(param);
                // A color of 0 is fully transparent, so the layout behind the container shows
                // through.
                wv_showInfo.setBackgroundColor(0);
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

    private boolean CanWebViewHook() {
        try {
            hookWebView();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void hookWebView() {
        // Reads WebViewFactory's static provider field by reflection and returns at once when it
        // is already set. Otherwise it gets the provider class (getProviderClass above API 22,
        // getFactoryClass on 22, nothing below 22). It builds that class with a new
        // WebViewDelegate and stores it in the field. Every Throwable is caught and printed here.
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
                // The delegate is made through its private no-argument constructor, which is why
                // setAccessible is needed on both constructors.
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}", sProviderInstance.toString());
                // The field is static, so the object argument to set is ignored and the value goes
                // to the class field.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings() {
        // JavaScript is on for the upload page's scripts; wide viewport and overview mode fit the
        // page to the screen width.
        WebSettings webSettings = wv_showInfo.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the save URL itself; every other
                // URL loads normally.
                if(NeedInterActionWeb(url))
                {
                    ProcInterActionWeb(view, url);
                    return true;
                }

                return false;
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Replaces the failed page with a local message and hides the loading tip, which
                // would otherwise stay visible. A missing image or script leaves the page as it is.
                if (!request.isForMainFrame()) {
                    return;
                }
                String strErrorHTML = "<html><body><h2>Connecting... failed! Please check network settings! <h2></body></html>";
                view.loadData(strErrorHTML, "text/html", "UTF-8");
                tv_load_tip.setVisibility(View.INVISIBLE);
            }

        });

        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The loading tip is hidden only at full progress or in onReceivedError on a
                // main-frame failure.
                if (newProgress == 100) {
                    tv_load_tip.setVisibility(View.INVISIBLE);
                }
            }

            // These overloads are not in the public API, so they carry no @Override; a WebView
            // finds them by name and passes a single-Uri callback.
            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                mFilePathCallback4 = uploadFile;
                doPhotoChooser();
            }

            // Raw ValueCallback; it is stored in the single-Uri field and later gets a Uri or
            // null.
            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mFilePathCallback4 = valueCallback;
                doPhotoChooser();
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                mFilePathCallback4 = uploadFile;
                doPhotoChooser();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadFile, FileChooserParams fileChooserParams) {
                mFilePathCallback5 = uploadFile;
                doPhotoChooser();
                // Returning true tells the WebView that the app will call uploadFile later, which
                // sendUriToWebView does on every path.
                return  true;
            }
        });
    }

}
