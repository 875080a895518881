/*
 * Loads a web page whose URL carries sender and receiver ids and images, and supplies that page
 * with a photo from the camera or gallery. onCreate builds the URL from intent extras and loads it
 * into a WebView created in code. When the page asks for a file, the chrome client stores the
 * pending callback and opens a chooser. Results come back through onActivityResult, which sends
 * the image to the system crop, saves the cropped bitmap and hands its Uri to the stored callback
 * through sendUriToWebView. When the page navigates to a save URL, the request is fetched on a
 * background thread, and PushPhotoHandler either returns "ok" to the caller or shows a failure
 * dialog.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.DisplayMetrics;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PushPhotoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Message codes posted from the download thread to PushPhotoHandler; their values only need to
     * differ from each other.
     */
    private static final int MSG_SAVEIMG_NOK = 1717;
    private static final int MSG_SAVEIMG_OK = 1818;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; camera and
     * gallery results both lead on to PHOTO_REQUEST_CUT.
     */
    private static final int PHOTO_REQUEST_GALLERY = 2;// 相册
    private static final int PHOTO_REQUEST_CAREMA = 1;// 相机
    private static final int PHOTO_REQUEST_CUT = 3;// clip
    /**
     * The same name is used for the camera shot and for the crop output, both in the external
     * storage root, so tempFile and m_uritempFile point at one file.
     */
    private static final String PHOTO_FILE_NAME = "temp_bigphoto.jpg";
    /**
     * Set by the camera button only, and deleted after each crop result.
     */
    private File tempFile;
    private Uri m_uritempFile;

    private TextView tv_load_tip;
    private ImageView img_sel_photo;
    private ImageButton ibtn_selphoto_back;
    private Button btn_selphoto_back;
    private FrameLayout  webViewContainer;
    private WebView wv_showInfo;
    /**
     * Pending chooser callback from the page: the single-Uri form comes from the legacy
     * openFileChooser methods, the array form from onShowFileChooser. sendUriToWebView answers
     * each one and then clears it.
     */
    private ValueCallback<Uri> mFilePathCallback4;
    private ValueCallback<Uri[]> mFilePathCallback5;
    private boolean bIsRegitedPhoto;
    /**
     * Made in onCreate, so it runs on the main thread; mb_isActivityRun, set in onCreate and
     * cleared in onDestroy, lets it drop replies that arrive after the activity is gone.
     */
    private Handler mh_ProcessHandler;
    private boolean mb_isActivityRun;

    /**
     * Request codes chain together: a camera or gallery result goes to crop, and the crop result
     * is decoded, saved and passed back to the page. Paths that end without an image answer the
     * pending chooser with null so it is released. Only the crop result checks resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The picked image's Uri goes on to crop; a null intent answers the page with no file.
        if (requestCode == PHOTO_REQUEST_GALLERY) {// 如果是直接从相册获取
            if (data != null) {
                // 得到图片的全路径
                Uri URL_photouri = data.getData();
                crop(URL_photouri);
            }
            else
                sendUriToWebView(null);
        } else if (requestCode == PHOTO_REQUEST_CAREMA) {// 如果是调用相机拍照时
            try {
                if (hasSdcard()) {
                    // tempFile is set only when the camera button was used with storage mounted. A
                    // missing file means no photo was written. From 7.0 on a file Uri may not leave
                    // the app, so the crop gets the same FileProvider Uri the camera wrote to.
                    if (null == tempFile || !tempFile.exists())
                        sendUriToWebView(null);
                    else
                        crop(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this,
                                "com.hm.retrofitrxjavademo.fileprovider", tempFile) : Uri.fromFile(tempFile));
                }
                else {
                    Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
                    sendUriToWebView(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PHOTO_REQUEST_CUT) {// 取得裁剪后的图片
            try {
                // m_uritempFile is the EXTRA_OUTPUT location that crop asked the crop activity to
                // write to. A cancelled crop writes nothing there, so a file left from an earlier
                // shot or crop is not read; a file that does not decode gives no bitmap either.
                Bitmap bitmap = resultCode != RESULT_OK ? null : BitmapFactory.decodeStream(getContentResolver()
                        .openInputStream(m_uritempFile));
                if (bitmap != null)
                    img_sel_photo.setImageBitmap(bitmap);
                // Only a decoded bitmap is saved. The Uri passed on is the MediaStore one from
                // saveImageToGalleryAndToLocal, which may itself be null.
                Uri uriLast = bitmap != null ? saveImageToGalleryAndToLocal(this,bitmap) : null;
                sendUriToWebView(uriLast);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                sendUriToWebView(null);
            }
            // tempFile and m_uritempFile name the same file, so whenever a camera shot has set
            // tempFile, this also removes the crop output that was just decoded.
            try {
                if (tempFile != null)
                    tempFile.delete();// 删除多余照片
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers whichever chooser callbacks are pending: the legacy one gets the bare Uri and the
     * newer one a one-element array, and both get null when no image came back. Clearing both
     * afterwards keeps a later result from answering the same request twice.
     */
    private void sendUriToWebView(Uri uriLast)
    {
        if (mFilePathCallback4 != null) {
            if (uriLast != null)
                mFilePathCallback4.onReceiveValue(uriLast);
            else
                mFilePathCallback4.onReceiveValue(null);
        }
        if (mFilePathCallback5 != null) {
            if (uriLast != null)
                mFilePathCallback5.onReceiveValue(new Uri[]{uriLast});
            else
                mFilePathCallback5.onReceiveValue(null);
        }
        mFilePathCallback4 = null;
        mFilePathCallback5 = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pushphoto);
        // Set before the handler exists, so replies posted while the activity runs are handled.
        mb_isActivityRun = true;
        mh_ProcessHandler = new PushPhotoHandler(this);

        // init creates the WebView; if wv_showInfo is null afterwards, creation failed.
        init();
        if (wv_showInfo != null)
        {
            Intent intent = getIntent();
            String SendUid = intent.getStringExtra("SendUid");
            String SendImg = intent.getStringExtra("SendImg");
            String RecvUid = intent.getStringExtra("RecvUid");
            String RecvImg = intent.getStringExtra("RecvImg");
            String UpImgAsp = intent.getStringExtra("UpImgAsp");
            // Query string built from the launching intent's extras plus the local time. The
            // talkdate value is the yyyy-MM-dd HH:mm:ss stamp from getLocalDateTime.
            String LoadUrl =  new StringBuilder(UpImgAsp)
                    .append("?senduid=").append(SendUid).append("&senduserimg=").append(SendImg)
                    .append("&recvuid=").append(RecvUid).append("&recvuserimg=").append(RecvImg)
                    .append("&talkdate=").append(getLocalDateTime()).toString();
            wv_showInfo.loadUrl(LoadUrl);
        }
        else
        {
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示").setMessage("初始化异常，暂时无法上传照片！")
                            .setNegativeButton("OK",null).show();
        }
    }

    @Override
    protected void onDestroy() {
        mb_isActivityRun = false;
        super.onDestroy();
    }

    /**
     * Current time in the device's default zone, in the format that the talkdate parameter
     * carries.
     */
    private String getLocalDateTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * createHTMLView runs last because it adds the WebView to webViewContainer, which has to be
     * looked up first.
     */
    private void init()
    {
        tv_load_tip = (TextView) findViewById(R.id.tv_load_tip);
        ibtn_selphoto_back = (ImageButton) findViewById(R.id.ibtn_selphoto_back);
        btn_selphoto_back = (Button) findViewById(R.id.btn_selphoto_back);
        img_sel_photo = (ImageView) findViewById(R.id.img_sel_photo);
        webViewContainer = (FrameLayout) findViewById(R.id.selphoto_web_container);

        ibtn_selphoto_back.setOnClickListener(this);
        btn_selphoto_back.setOnClickListener(this);

        createHTMLView();
    }

    /**
     * Both back controls just close the activity; no result is set here.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_selphoto_back || id == R.id.ibtn_selphoto_back) {
            finish();
        }
    }

    /**
     * 判断sdcard是否可用
     */
    private boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 剪切图片
     *
     * @param uri
     */

    private void crop(Uri uri) {
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // 方式一：直接获取高宽
            int DisWidth = dm.widthPixels;
            int DisHeight = dm.heightPixels;
            int PicWidth = 10;
            // PicHeight is the screen height per 10 units of width, truncated: 1080x1920 gives
            // 1920/1080*10 = 17.7, so 17, and a 1920x1080 screen gives 5. Because PicWidth is 10,
            // the next three steps (17*10/10, then 17*10/10) leave it unchanged.
            int PicHeight = (int) ((float) DisHeight / DisWidth * 10.0);
            int baseX = (int) (PicHeight * 10.0);
            baseX = baseX / 10;
            PicHeight = baseX * 10 / PicWidth;

            // Not a public Intent action; when no activity handles it, startActivityForResult
            // throws and the catch below releases the chooser.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");// 可裁剪
            // aspectX,aspectY 是宽高的比例
            intent.putExtra("aspectX", PicWidth);
            intent.putExtra("aspectY", PicHeight);
            // outputX,outputY 是剪切的图片的宽高
            intent.putExtra("outputX", 600);
            intent.putExtra("outputY", 60 * PicHeight);
            intent.putExtra("outputFormat", "JPEG");
            intent.putExtra("noFaceDetection", true);
            // From 7.0 on the camera shot is a FileProvider Uri, readable by the crop only with this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The crop output is the same file as the camera shot; onActivityResult later decodes
            // it from this Uri.
            m_uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/" + PHOTO_FILE_NAME);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uritempFile);
            startActivityForResult(intent, PHOTO_REQUEST_CUT);
        } catch (Exception e) {
            e.printStackTrace();
            // No crop will answer, so the page's chooser is released here.
            sendUriToWebView(null);
        }
    }

    /**
     * Writes the bitmap as JPEG (quality 85) into the app folder, then registers the file with
     * MediaStore. Returns the content Uri from insertImage, or null if insertImage fails (throws
     * FileNotFoundException or returns null). Write errors are only printed, and registration is
     * still attempted.
     */
    private Uri saveImageToGalleryAndToLocal(Context context, Bitmap bmp) {
        // 首先保存图片
        //在来保存图片时，我们可以保存在指定的公有目录，首先获取这个文件夹
        File appDir = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_photo_exstore));

        // mkdir makes only the final folder of the path.
        if (!appDir.exists()) {
            //创建文件夹
            appDir.mkdir();
        }
        //文件名为当前时间
        String DatePart = String.valueOf(System.currentTimeMillis());
        String fileName = DatePart + ".jpg";
        //获取这个图片的地址
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri uriResult = null;
        try {
            // insertImage reads the file back by path, adds it to the gallery and returns the new
            // content Uri as a string.
            String strRst = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
            uriResult = strRst != null ? Uri.parse(strRst) : null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return uriResult;
    }

    /**
     * Writes the bitmap at full JPEG quality to the path that CacheInfoMgr gives for fileName,
     * first creating the folder from its directory path, then stores fileName under the
     * user_photo_file preference key. Write errors are only printed, and the name is stored
     * regardless; commit writes the preference synchronously.
     */
    private void saveImageToLocal(Bitmap bmp, String fileName)
    {
        String strUserMainImgDir = CacheInfoMgr.Instance().getSystemDBPath(this,fileName);
        File dirUserMainImg = new File(strUserMainImgDir);
        if (!dirUserMainImg.exists() || !dirUserMainImg.isDirectory()) {
            dirUserMainImg.mkdir();
        }
        String strUserMainImgPath = CacheInfoMgr.Instance().getSystemDBFilePath(this,fileName);
        File file = new File(strUserMainImgPath);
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
        //保存文件地址到本地
        SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE).edit();
        editor.putString(getResources().getString(R.string.user_photo_file), fileName);
        editor.commit();
        Log.i("zlq-newphoto-local-",fileName);
    }

    /**
     * Returns true, which shows the camera-or-gallery dialog, only when the SDK is 26 or lower and
     * the can_send_score preference holds no "X". For example, SDK 28 returns false and goes
     * straight to the gallery picker. An empty or missing preference contains no X, and a failed
     * read leaves the result true.
     */
    private boolean canOpenCamera()
    {
        boolean bIsVersionSDK = true;
        int VerSdk = Build.VERSION.SDK_INT;
        if (VerSdk > 26) bIsVersionSDK = false;

        if (bIsVersionSDK)
        {
            try
            {
                SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
                String strScoreList = preferences.getString(getResources().getString(R.string.can_send_score), "");
                if (strScoreList.contains("X")) bIsVersionSDK = false;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return bIsVersionSDK;
    }

    /**
     * Every file request from the page ends up here; canOpenCamera decides whether a camera is
     * offered.
     */
    private void doPhotoChooser()
    {
        if (canOpenCamera())
        {
            doPhotoChooser_old();
        }
        else
        {
            doPhotoChooser_new();
        }
    }

    /**
     * Gallery picker only; its result arrives as PHOTO_REQUEST_GALLERY and continues to crop.
     */
    private void doPhotoChooser_new()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
        }catch (Exception e)
        {
             e.printStackTrace();
        }
    }

    private void doPhotoChooser_old()
    {
        // Not cancelable, so the dialog closes only through its three buttons, each of which
        // dismisses it first; only cancel answers the page right away.
        final AlertDialog selPhotoDlg = new AlertDialog.Builder(this).create();
        selPhotoDlg.setCancelable(false);
        selPhotoDlg.show();
        Window screenWindow = selPhotoDlg.getWindow();
        // The custom layout replaces the dialog's content after show(), and the three buttons are
        // then found in that window.
        screenWindow.setContentView(R.layout.alert_dialog);
        ImageButton img_camera = (ImageButton) screenWindow.findViewById(R.id.ibtn_camera);
        ImageButton img_gallery = (ImageButton) screenWindow.findViewById(R.id.ibtn_gallery);
        Button btn_cancel = (Button) screenWindow.findViewById(R.id.btn_cancel);

        img_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();

                try {
                    //调用系统相机
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 判断存储卡是否可用，存储照片文件
                    if (hasSdcard()) {
                        // The camera writes to this file, and onActivityResult checks that it
                        // exists before cropping.
                        tempFile = new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME);
                        Uri uriTemp;
                        if (Build.VERSION.SDK_INT >= 24)//如果是7.0
                        {
                            //兼容7.0
                            uriTemp = FileProvider.getUriForFile(
                                    PushPhotoActivity.this,
                                    "com.hm.retrofitrxjavademo.fileprovider",
                                    tempFile);
                            //这一步不要忘记加添加权限
                            intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }else//如果是低版本
                        {
                            //直接启动
                            uriTemp = Uri.fromFile(tempFile);
                        }
                        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uriTemp);
                    }
                    // Without storage, the intent goes out with no EXTRA_OUTPUT; onActivityResult
                    // then finds no storage, shows a toast and releases the chooser.
                    startActivityForResult(intentFromCapture, PHOTO_REQUEST_CAREMA);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        img_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setType("image/*");
                PushPhotoActivity.this.startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selPhotoDlg.dismiss();
                sendUriToWebView(null);
            }
        });
    }

    /**
     * True when the URL contains any of the five save-page paths from resources; such navigations
     * are taken from the WebView and fetched directly.
     */
    private boolean NeedInterActionWeb(String url)
    {
        boolean bIsWant = false;
        if (url.contains(getResources().getString(R.string.save_userbigphoto_asp))
                || url.contains(getResources().getString(R.string.save_usermainbigphoto_asp))
                || url.contains(getResources().getString(R.string.save_grpbigphoto_asp))
                || url.contains(getResources().getString(R.string.save_usermainbigphoto_asp1))
                || url.contains(getResources().getString(R.string.save_grpbigphoto_asp1)))
        {
            bIsWant = true;
            Log.i("zl1-拦截保存图片url=",url);
        }

        return bIsWant;
    }

    private void ProcInterActionWeb(WebView view, String url)
    {
        Log.i("zl1-服务器保存图片url=",url);
        // The server's reply is handled later by PushPhotoHandler, not here.
        DownLoad_Link_String(url);
    }

    private void notifyImageSaveFail()
    {
        new AlertDialog.Builder(this)
                .setTitle("温馨提示").setMessage("网络或服务器问题，保存图片失败！")
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Returns result code 16 to the caller, with the launching intent extended by result=ok, and
     * closes the activity.
     */
    private void notifyImageSaveOK()
    {
        Intent intent = getIntent();
        intent.putExtra("result","ok");
        setResult(16,intent);
        finish();
    }

    private static class PushPhotoHandler extends Handler
    {
        /**
         * A weak reference, so queued messages do not hold on to a finished activity.
         */
        private final WeakReference<PushPhotoActivity> mActivity;

        public PushPhotoHandler(PushPhotoActivity activity)
        {
            mActivity = new WeakReference<PushPhotoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PushPhotoActivity activity = mActivity.get();
            // Drops replies once the activity has been collected or has passed onDestroy, when
            // dialogs or finish() are no longer wanted.
            if (activity == null ||  !activity.mb_isActivityRun)
                return;

            switch (msg.what) {
                case MSG_SAVEIMG_NOK:
                    activity.notifyImageSaveFail();
                    break;
                case MSG_SAVEIMG_OK:
                    String strResult = (String)msg.obj;
                    Log.i("zlq-保存图片结果=",strResult);
                    // Success is read from the body text: any reply containing "success" closes
                    // with a result, and anything else counts as a failure.
                    if (strResult.contains("success"))
                    {
                        activity.notifyImageSaveOK();
                    }
                    else
                    {
                        activity.notifyImageSaveFail();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fetches strUrl with GET on a new thread, since network calls are not allowed on the main
     * thread, and posts the trimmed body as MSG_SAVEIMG_OK. Only an IOException, including a
     * connect or read timeout after 15 seconds, posts MSG_SAVEIMG_NOK; a reply outside 200-299
     * posts nothing.
     */
    private void DownLoad_Link_String(final String strUrl)
    {
        new Thread() {
            @Override
            public void run() {
                //build 客户端
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                //构造request
                Request.Builder builderRequest = new Request.Builder();
                Request request = builderRequest
                        .get()
                        .url(strUrl)
                        .build();
                //发起请求
                Call call = client.newCall(request);
                try {
                    //发起请求
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        Message msg = mh_ProcessHandler.obtainMessage();
                        msg.what = MSG_SAVEIMG_OK;
                        // body().string() reads the whole reply; an IOException here also leads to
                        // MSG_SAVEIMG_NOK.
                        msg.obj  = response.body().string().trim();
                        mh_ProcessHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mh_ProcessHandler.sendEmptyMessage(MSG_SAVEIMG_NOK);
                }
            }
        }.start();
    }

    /**
     * The WebView is created in code after hookWebView has run, and fills the container. Any
     * failure leaves wv_showInfo null and hides the container, which onCreate turns into an error
     * dialog.
     */
    private void createHTMLView()
    {
        if (CanWebViewHook())
        {
            try{
                wv_showInfo = new WebView(this);
                webViewContainer.addView(wv_showInfo);

                ViewGroup.LayoutParams params = wv_showInfo.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                wv_showInfo.setLayoutParams(params);
                // Color 0 is fully transparent, so the layout behind shows through until the page
                // draws.
                wv_showInfo.setBackgroundColor(0);

                initWebViewSettings();
            }catch (Exception e)
            {
                e.printStackTrace();
                wv_showInfo = null;
                webViewContainer.setVisibility(View.GONE);
            }
        }
        else
        {
            wv_showInfo = null;
            webViewContainer.setVisibility(View.GONE);
        }
    }

    private boolean CanWebViewHook()
    {
        try
        {
            hookWebView();
            return true;
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses reflection on the framework's WebViewFactory. If its cached sProviderInstance is still
     * null, it gets the provider class (getProviderClass above API 22, getFactoryClass on 22),
     * builds it with a new WebViewDelegate and stores it in that static field for later WebViews.
     * Below API 22, or when a provider is already cached, it returns at once; every Throwable is
     * caught and logged.
     */
    public static void hookWebView() {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Log.d("hookWebView","sProviderInstance isn't null");
                return;
            }
            Method getProviderClassMethod;
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            }
            else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            }
            else {
                Log.i("hookWebView","Don't need to Hook WebView");
                return ;
            }
            getProviderClassMethod.setAccessible(true);
            // A static method, so the object passed to invoke is ignored.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            // getConstructor finds only a public constructor taking a WebViewDelegate; if there is
            // none, NoSuchMethodException goes to the catch below.
            Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
            if (providerConstructor != null) {
                providerConstructor.setAccessible(true);
                Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
                Log.d("sProviderInstance:{}",sProviderInstance.toString());
                // sProviderInstance is static, so Field.set ignores its first argument and only
                // the new provider is stored.
                field.set("sProviderInstance", sProviderInstance);
            }
            Log.d("hookWebView", "Hook done!");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void initWebViewSettings() {
        WebSettings webSettings = wv_showInfo.getSettings();
        // A wide viewport with overview mode lays the page out at its own width and zooms it to
        // fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 启用javascript支持
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        wv_showInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isGoto = NeedInterActionWeb(url);
                if (isGoto) {
                    ProcInterActionWeb(view, url);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed page is replaced; a missing image or script leaves it as it is.
                if (!request.isForMainFrame())
                    return;
                // A short placeholder page replaces the failed page, and the loading tip is
                // hidden, since progress may never reach 100.
                view.loadData("<html><body><h2>Connecting... failed! Please check network settings! <h2></body></html>", "text/html", "UTF-8");
                tv_load_tip.setVisibility(View.INVISIBLE);
            }
        });

        wv_showInfo.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The tip stays until the page reports full progress or an error page replaces it.
                if (newProgress == 100) {
                    tv_load_tip.setVisibility(View.INVISIBLE);
                }
            }

            // Legacy file chooser callbacks
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                mFilePathCallback4 = valueCallback;
                doPhotoChooser();
            }

            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mFilePathCallback4 = valueCallback;
                doPhotoChooser();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mFilePathCallback4 = valueCallback;
                doPhotoChooser();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                mFilePathCallback5 = filePathCallback;
                doPhotoChooser();
                return true;
            }

        });
    }
}
