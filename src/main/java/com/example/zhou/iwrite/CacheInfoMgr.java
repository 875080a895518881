/*
 * Holds app-wide session state in one lazily created instance, returned by Instance(): counters,
 * ad identifiers, download flags, the current user and a database handle, alongside static
 * helpers. The ad-ID getters and getUserServImgPath fall back to the SharedPreferences file named
 * by R.string.config_file when their field is empty; the ad-ID getters also cache what they read
 * in that field. Liked and favourite articles live in the WriteZAN and StoreArticle tables reached
 * through MyOpenHelper, and each call opens and closes its own database. The static helpers parse
 * key=value strings, format dates, check versions and permissions, start a share intent, and build
 * or save bitmaps.
 */
package com.example.zhou.iwrite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 系统类
 */
public class CacheInfoMgr {

    /**
     * Public and static, so these flags can be read and changed without going through Instance();
     * nothing in this class reads them.
     */
    public static boolean mb_canshowTalkAd = true;
    public static boolean mb_CanReadShowAd = true;//阅读时显示广告
    public static boolean mb_CanSearchShowAd = true;//搜索时显示广告

    /**
     * Stored by setMainActivity and handed back unchanged by getMainActivity; this class never
     * uses it itself.
     */
    private Activity m_mainActivity;
    private int mi_answercount;//回答问题数量（临时）
    private int mi_answerscore;//回答问题获取的积分（临时）
    private int mi_exanswercount;//举报问题数量
    private int mi_askcount;//提问问题数量
    private int mi_talkmsgcount;//消息数量
    private int mi_talkmsgmaincount;//消息数量
    private int mi_talkgrpmsgcount;//消息数量
    private int mi_fanscount;//粉丝数量
    private int mi_scareinfocount;//我浏览的信息
    private int mi_commentnum;//我提交的评论
    /**
     * Only setGetMoneyState changes this flag after Instance() first clears it.
     */
    private boolean mb_isGetMoney;//金钱获取标志
    private String mstr_LocalUserServImgPath;//本地用户头像在服务器图片相对路径
    //下面是软件全局信息
    private String mstr_PrevSearchKey;//前一次搜索的关键字
    private String mstr_adSplashId;//开屏广告ID
    private String mstr_adAppId;//广告标识
    private String mstr_adBannerId;//广告标识
    private String mstr_adNativeId;//广告标识
    private String mstr_adInsertId;//广告标识
    private String mstr_PersonId;//当前用户Id
    /**
     * The single shared object; Instance() creates it on the first call and returns the same
     * object after that.
     */
    private static CacheInfoMgr m_Info = null;
    /**
     * Set to true by dnLoadApkFromServer before it starts the service; only setDnLoadApkState can
     * clear it again, so until then repeated requests are refused.
     */
    private boolean mb_isDnloadingApk;//是否下载安装包
    /**
     * Same guard for the article database download, set by dnLoadWriteDBFromServer and cleared
     * through setDnLoadWriteDbState.
     */
    private boolean mb_isDnloadWriteDB;//是否下载DnLoad DataBase
    private boolean mb_isNeedDnLoadNewDb;//是否需要下载更多类型作文数据库
    /**
     * Starts as "1"; setDnShareImgTag replaces it with any string, null included.
     */
    private String mstr_ShareImgDnType = "1";//分享图片下载标志
    private String mstr_ModifyTitle;//修改标题
    private String mstr_ModifyContent;//修改内容
    private String mstr_ModifyPushId;//修改通知
    private String mstr_DBFileName;//手机本地数据库文件路径
    /**
     * Stays null until setDatabase is called; nothing in this class opens or closes this handle,
     * so whoever sets it owns its lifetime.
     */
    private SQLiteDatabase mdb_WriteDatabase;
    /**
     * Both counters start at 1 rather than 0, so the first remainder from getReadTimes or
     * getSearchTimes with maxNum 3 is 1.
     */
    private int mi_ReadTimes=1;//阅读的次数
    private int mi_SearchTimes=1;//搜索的次数
    /**
     * Membership levels are plain ints; the administrator value is 4, so code must compare against
     * these constants rather than assume the values run in sequence.
     */
    public static final int MEM_LEVEL_MEM = 2;//中级会员
    public static final int MEM_LEVEL_PRE = 1;//初级会员
    public static final int MEM_LEVEL_NOT = 0;//非会员
    public static final int MEM_LEVEL_MAIN = 4;//管理员
    public static final String PATH_KEY = "DIR";
    public static final String PACKAGE_MOBILE_QQ = "com.tencent.mobileqq";
    public static final String PACKAGE_QZONE = "com.qzone";
    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_SINA = "com.sina.weibo";
    public static final String LINK_KEY = "LINK";
    public static final String USERSTATE_KEY = "USER_STATE";//用户模式KEY
    public static final String LOCKSTATE_KEY = "LOCK_STATE";//锁屏模式KEY
    public static final String PROGRESS_KEY = "PROGRESS";//下载进度
    public static final String FILE_KEY = "FILE";//下载文件名键
    public static final String SEARCH_TYPE="SEARCH_TYPE";//搜索类型键
    public static final String SEARCH_BAIDU = "SEARCH_BAIDU";//百度搜索
    public static final String MAIN_PAGEIDX_KEY = "PAGE_IDX";//主界面页ID
    public static final String GROUP_TYPEID = "GROUP_TYPEID";
    public static final String ALT_USERNAME_KEY = "ALT_USERNAME";
    public static final String SOUGOU_DOUTU_TAG="http://pinyin.cn/";//搜狗动图标签
    /**
     * Default search link returned by getBaiduLinkConfig when no link has been saved.
     */
    private static String BAIDULINK = "https://www.baidu.com/s?wd=";

    public static final int DNLOAD_TYPE_APK = 10;//下载安装包
    public static final int DNLOAD_TYPE_WRITEDB = 11;//下载作文数据库
    public static final int ENTER_TYPE1 = 1;//第一次进来分析需求
    public static final int ENTER_TYPE2 = 2;//从书城应用过来分析需求
    public static final String SEARCH_LOCAL = "SEARCH_LOCAL";//搜索本地
    /**
     * Request codes passed to ActivityCompat.requestPermissions; the activity's permission result
     * callback receives the same code and can tell the two requests apart by it.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 22;
    public static final int REQUEST_PHONE_STATE = 21;
    private static String[] PERMISSIONS_PHONE= {android.Manifest.permission.READ_PHONE_STATE};
    /**
     * Both storage permissions are requested together, but verifyStoragePermissions checks only
     * the first.
     */
    private static String[] PERMISSIONS_STORAGE= {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};



    ////////////////////////////////////积分设定/////////////////////////////////////
    private int mi_ArticalCount;//X积分作文文字数量
    private int mi_AdverseType;//广告类型
    public static final int HELPLIST_MAIN = 20;//帮助列表主列表
    public static final int HELPLIST_SELF = 30;//帮助列表我发布的反馈
    public static final int HELPLIST_ANSWER = 40;//帮助列表问题列表
    public static final int NEW_USER_SCORE=500;//此为新用户到来即可获取的积分
    public static final int NEW_DAY_SCORE=100;//此为新用户每天登陆即可获取的积分
    public static final int NEW_PHOTO_SCORE=200;//上传头像获得积分
    public static final int PUSH_ANSWER_SCORE=5;//回答问题获取的积分
    public static final int MAX_SIGN_DAYS=10;//连续签到提示天数
    public static final int UNLOCK_TALK_SCORE=20;//解锁这么多人， 可以做幻灯片的积分
    public static final int ONE_LEVEL_CARD=10;//跳过这么多级，每天可以免费获取金币
    public static final int ONE_TALK_SCORE=10;//浏览多少张脱单大赛的图，可以得积分
    public static final int ONE_LEVEL_SCORE=10;//完成这么多级，每天可以免费获取金币
    public static final int ONE_READ_SCORE=50;//恋爱说说阅读这么多个帖子，可以得积分
    public static final int ONE_CHENGYU_SCORE=5;//成语阅读这么多条，可以得一次积分
    public static final int SCORE_TYPE_READ=1;//阅读积分
    public static final int SCORE_TYPE_ANSWER=2;//回答问题积分
    public static final int NATIVE_MGR_DAYS = 7;//原生管理间隔天数
    public static final int NATIVE_MGR_TIMES = 5;//原生管理阅读次数

    public static final int CONTRIBUTE_ARTICLE_SCORE=0;//投稿获取积分
    //////////////////////////////////积分设定/////////////////////////////////
    public static final int INTENT_REQUEST_UPPHOTO=16;

    /**
     * Private so that Instance() is the only way to obtain the object.
     */
    private CacheInfoMgr()
    {
    }

    public void setMainActivity(Activity mainActivity)
    {
        m_mainActivity = mainActivity;
    }
    public Activity getMainActivity(){return m_mainActivity;}
    /**
     * The counter setters and getters that follow only store and return an int; nothing in this
     * class increments or resets these counters.
     */
    public void setAnswerCount(int count)
    {
        mi_answercount = count;
    }
    public int getAnswerCount()
    {
        return mi_answercount;
    }
    public void setAnswerScore(int score)
    {
        mi_answerscore = score;
    }
    public int getAnswerScore(){return mi_answerscore;}
    public void setExAnswerCount(int count)

    {
        mi_exanswercount = count;
    }
    public int getExAnswerCount()
    {
        return mi_exanswercount;
    }
    public void setAskCount(int count)
    {
        mi_askcount = count;
    }
    public int getAskCount()
    {
        return mi_askcount;
    }
    public void setCmtCount(int count)
    {
        mi_commentnum = count;
    }
    public int getCmtCount()
    {
        return mi_commentnum;
    }
    public void setTalkMsgCount(int count)
    {
        mi_talkmsgcount = count;
    }
    public int getTalkMsgCount()
    {
        return mi_talkmsgcount;
    }
    public void setTalkMsgMainCount(int count)
    {
        mi_talkmsgmaincount = count;
    }
    public int getTalkMsgMainCount()
    {
        return mi_talkmsgmaincount;
    }
    public void setTalkGrpMsgCount(int count)
    {
        mi_talkgrpmsgcount = count;
    }
    public int getTalkGrpMsgCount()
    {
        return mi_talkgrpmsgcount;
    }
    public void setFansCount(int count)
    {
        mi_fanscount = count;
    }
    public int getFansCount()
    {
        return mi_fanscount;
    }
    public void setScareInfoCount(int count)
    {
        mi_scareinfocount = count;
    }
    public int getScareInfoCount()
    {
        return mi_scareinfocount;
    }
    public void setGetMoneyState(boolean b)
    {
        mb_isGetMoney = b;
    }
    public boolean isGetMoney()
    {
        return mb_isGetMoney;
    }
    public void setModifyTitle(String title)
    {
        mstr_ModifyTitle = title;
    }
    public String getModifyTitle(){return mstr_ModifyTitle;}
    public void setModifyContent(String content)
    {
        mstr_ModifyContent = content;
    }
    public String getModifyContent(){return mstr_ModifyContent;}
    public void setModifyPushId(String pushId)
    {
        mstr_ModifyPushId = pushId;
    }
    public String getModifyPushId(){return mstr_ModifyPushId;}
    /**
     * On the first call the new object gets its database handle and three download or money flags
     * reset; other fields keep Java defaults (0, false, null) apart from the initialisers on
     * mstr_ShareImgDnType, mi_ReadTimes and mi_SearchTimes.
     */
    public static CacheInfoMgr Instance()
    {
        if (m_Info == null)
        {
            m_Info = new CacheInfoMgr();
            m_Info.mdb_WriteDatabase = null;
            m_Info.mb_isDnloadingApk = false;
            m_Info.mb_isDnloadWriteDB = false;
            m_Info.mb_isGetMoney = false;//金钱获取标志

        }
        return m_Info;
    }
    /**
     * Null or blank paths are ignored and leave both copies untouched. The in-memory copy is
     * trimmed but the preference receives the argument as given, e.g. " a.jpg " is kept as "a.jpg"
     * in memory and " a.jpg " on disk. With a null ctx only memory changes.
     */
    public void setUserServImgPath(Context ctx,String servimgpath)
    {
        if (servimgpath == null || servimgpath.trim().length()<=0) return;
        mstr_LocalUserServImgPath = servimgpath.trim();
        if(ctx != null)//将头像保存文件
        {
            String config_file = ctx.getResources().getString(R.string.config_file);
            SharedPreferences sp = ctx.getSharedPreferences(config_file, Context.MODE_PRIVATE);
            String key = ctx.getResources().getString(R.string.user_headimg_url);
            SharedPreferences.Editor e = sp.edit();
            e.putString(key, servimgpath);
            // commit writes synchronously before returning; its boolean result is not checked.
            e.commit();//提交修改
        }
    }
    /**
     * Memory wins when it holds a non-blank path; otherwise, given a context, the saved preference
     * is read and trimmed. The preference value is not copied back into the field, so each call
     * with an empty field reads it again. Without a context and with nothing in memory the result
     * is "".
     */
    public String getUserServImgPath(Context ctx)
    {
        String retstr = mstr_LocalUserServImgPath==null?"":mstr_LocalUserServImgPath;
        if (ctx != null && (retstr == null || retstr.trim().length() <= 0))//头像路径为空
        {
            String config_file = ctx.getResources().getString(R.string.config_file);
            SharedPreferences sp = ctx.getSharedPreferences(config_file, Context.MODE_PRIVATE);
            String key = ctx.getResources().getString(R.string.user_headimg_url);
            retstr =  sp.getString(key,"").trim();
        }
        return retstr;
    }
    public void setAdSplashID(String id)
    {
        mstr_adSplashId = id;
    }
    /**
     * A non-empty cached ID is returned at once. Otherwise, with a context, the ID is read from
     * the config preferences and cached. An empty stored value caches "", which fails the length
     * check, so the next call reads preferences again; a null context returns "" without touching
     * the field.
     */
    public String getAdSplashID(Context ctx)
    {
        if (mstr_adSplashId != null && mstr_adSplashId.length() > 0)
        {
            return mstr_adSplashId;
        }
        if (ctx == null)
        {
            return "";
        }
        String keystr = ctx.getResources().getString(R.string.splash_ad_key);
        String filename = ctx.getResources().getString(R.string.config_file);
        mstr_adSplashId = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE).getString(keystr, "");
        return mstr_adSplashId;
    }

    public void setAdAppID(String id)
    {
        mstr_adAppId = id;
    }
    /**
     * Same cache-then-preferences lookup as getAdSplashID, keyed by R.string.app_ad_key.
     */
    public String getAdAppID(Context ctx)
    {
        if (mstr_adAppId != null && mstr_adAppId.length() > 0)
        {
            return mstr_adAppId;
        }
        if (ctx == null)
        {
            return "";
        }
        String keystr = ctx.getResources().getString(R.string.app_ad_key);
        String filename = ctx.getResources().getString(R.string.config_file);
        mstr_adAppId = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE).getString(keystr, "");
        return mstr_adAppId;
    }
    public void setAdBannerID(String id)
    {
        mstr_adBannerId = id;
    }
    /**
     * Same lookup keyed by R.string.banner_ad_key.
     */
    public String getAdBannerID(Context ctx)
    {
        if (mstr_adBannerId != null && mstr_adBannerId.length() > 0)
        {
            return mstr_adBannerId;
        }
        if (ctx == null)
        {
            return "";
        }
        String keystr = ctx.getResources().getString(R.string.banner_ad_key);
        String filename = ctx.getResources().getString(R.string.config_file);
        mstr_adBannerId = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE).getString(keystr, "");
        return mstr_adBannerId;
    }
    public void setAdNativeID(String id)
    {
        mstr_adNativeId = id;
    }
    /**
     * Same lookup keyed by R.string.native_ad_key.
     */
    public String getAdNativeID(Context ctx)
    {
        if (mstr_adNativeId != null && mstr_adNativeId.length() > 0)
        {
            return mstr_adNativeId;
        }
        if (ctx == null)
        {
            return "";
        }
        String keystr = ctx.getResources().getString(R.string.native_ad_key);
        String filename = ctx.getResources().getString(R.string.config_file);
        mstr_adNativeId = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE).getString(keystr, "");
        return mstr_adNativeId;
    }
    public void setAdInsertID(String id)
    {
        mstr_adInsertId = id;
    }
    /**
     * Same lookup keyed by R.string.insert_ad_key.
     */
    public String getAdInsertID(Context ctx)
    {
        if (mstr_adInsertId != null && mstr_adInsertId.length() > 0)
        {
            return mstr_adInsertId;
        }
        if (ctx == null)
        {
            return "";
        }
        String keystr = ctx.getResources().getString(R.string.insert_ad_key);
        String filename = ctx.getResources().getString(R.string.config_file);
        mstr_adInsertId = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE).getString(keystr, "");
        return mstr_adInsertId;
    }
    public void setNeedDnLoadNewDb(boolean bNeedDn)
    {
        mb_isNeedDnLoadNewDb = bNeedDn;
    }
    public boolean isNeedDnLoadNewDb()
    {
        return mb_isNeedDnLoadNewDb;
    }
    public void setDnLoadWriteDbState(boolean isDnloading)
    {
        mb_isDnloadWriteDB = isDnloading;
    }
    public boolean isDnLoadingWriteDb()
    {
        return mb_isDnloadWriteDB;
    }
    public void setPrevSearchKey(String key)
    {
        mstr_PrevSearchKey = key;
    }
    public String getPrevSearchKey(){return mstr_PrevSearchKey;}
    public void setDnShareImgTag(String tag)
    {
        mstr_ShareImgDnType = tag;
    }
    public String getDnShareImgTag()
    {
        return mstr_ShareImgDnType;
    }
    public void setDnLoadApkState(boolean isDnloading)
    {
        mb_isDnloadingApk = isDnloading;
    }
    /**
     * Only DNLOAD_TYPE_WRITEDB starts anything; DNLOAD_TYPE_APK and every other value leave the
     * call without effect.
     */
    public void OpenLinkUseMobileWeb(String link,Context ctx,int downType)
    {
        switch (downType)
        {
            case DNLOAD_TYPE_APK:
                break;
            case DNLOAD_TYPE_WRITEDB:
                dnLoadWriteDBFromServer(link,ctx);
                break;
        }
    }
    /**
     * The flag is set before the service starts, so a second call returns silently until
     * setDnLoadWriteDbState(false) is called.
     */
    private void dnLoadWriteDBFromServer(String link,Context ctx)
    {
        if (mb_isDnloadWriteDB)//作文库已经在下载
        {
            return;
        }
        //启动下载任务
        mb_isDnloadWriteDB = true;
        // The service reads the link back from the LINK_KEY extra.
        Intent intent = new Intent(ctx,DnWriteDbService.class);
        intent.putExtra(LINK_KEY,link);
        ctx.startService(intent);
    }
    /**
     * Same guard as the database download, but shows a short toast both when a download is already
     * running and when a new one starts.
     */
    private void dnLoadApkFromServer(String link,Context ctx)
    {
        if (mb_isDnloadingApk)//安装包已经在下载
        {
            new ToastUtil().Short(ctx,"  作文帮已经在下载  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
            return;
        }
        //启动下载任务
        mb_isDnloadingApk = true;
        Intent intent = new Intent(ctx,DnLoadApkService.class);
        intent.putExtra(LINK_KEY,link);
        ctx.startService(intent);
        new ToastUtil().Short(ctx,"  作文帮进入后台下载  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
    }
    /**
     * A null context makes this a no-op; the type is stored as an int, normally ENTER_TYPE1 or
     * ENTER_TYPE2.
     */
    public void saveEnterType(int type,Context ctx)//保存进入类型
    {
        if (ctx == null) return;
        String key = ctx.getResources().getString(R.string.entertypekey);
        String filename = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(key, type);
        e.commit();//提交修改
    }
    /**
     * Returns 0 for a null context or when nothing was saved, a value different from both
     * ENTER_TYPE constants.
     */
    public int getEnterType(Context ctx)//获取进入类型
    {
        if (ctx == null) return 0;
        String key = ctx.getResources().getString(R.string.entertypekey);
        String filename = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }
    /**
     * Key and file names come from res while the preferences come from ctx, so both must belong to
     * the same app; with no saved link BAIDULINK is returned.
     */
    public String getBaiduLinkConfig(Context ctx,Resources res)//百度搜索配置
    {
        String key = res.getString(R.string.baidukey);
        String filename = res.getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        return sp.getString(key, BAIDULINK);
    }
    /**
     * Overwrites the stored search link; a null link is written with putString as given.
     */
    public void setBaiduLinkConfig(Context ctx,Resources res,String link)//百度搜索配置
    {
        String key = res.getString(R.string.baidukey);
        String filename = res.getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(key, link);
        e.commit();//提交修改
    }
    public void addReadTimes()
    {
        mi_ReadTimes++;
    }
    /**
     * Computes count − (count / maxNum) × maxNum with integer division, the remainder of count by
     * maxNum. Example: count 7, maxNum 3 gives 7 − 2×3 = 1; every third read gives 0. A maxNum of
     * 1 or less returns the raw count.
     */
    public int getReadTimes(int maxNum)
    {
        int ret = mi_ReadTimes;
        if(maxNum > 1)
        {
            ret = mi_ReadTimes - mi_ReadTimes/maxNum*maxNum;
        }
        return ret;
    }
    public void addSearchTimes()
    {
        mi_SearchTimes++;
    }
    /**
     * Same remainder scheme as getReadTimes, applied to the search counter.
     */
    public int getSearchTimes(int maxNum)
    {
        int ret = mi_SearchTimes;
        if(maxNum > 1)
        {
            ret = mi_SearchTimes - mi_SearchTimes/maxNum*maxNum;
        }
        return ret;
    }
    public void setArticalCount(int cnt)
    {
        mi_ArticalCount = cnt;
    }
    public int getArticalCount()
    {
        return mi_ArticalCount;
    }
    ///////////////////////////创建数据库/////////////////////////////
    public SQLiteDatabase getDatabase()
    {
        return mdb_WriteDatabase;
    }
    public void setDatabase(SQLiteDatabase db)
    {
        mdb_WriteDatabase = db;
    }
    public String getDBFileName()
    {
        return mstr_DBFileName;
    }
    public void setDBFileName(String filename)
    {
        mstr_DBFileName = filename;
    }
    public String getUserID()
    {
        return mstr_PersonId;
    }
    public void setUserID(String id)
    {
        mstr_PersonId = id;
    }
    /**
     * Empty or null text is ignored. Each call inserts a new row holding the whole article text,
     * with no check for an existing copy, so repeated calls leave duplicates.
     */
    public void addGoodArticaltoDB(Context ctx,String article)
    {
        if (article == null || article.length()<=0) return;
        MyOpenHelper moh = new MyOpenHelper(ctx);
        SQLiteDatabase db = moh.getReadableDatabase();
        if (db != null)
        {
            ContentValues v = new ContentValues();
            v.put("article",article);
            db.insert("WriteZAN",null,v);
            db.close();
        }
    }
    /**
     * Matching uses SQL LIKE with the article itself as the pattern, so % and _ inside it act as
     * wildcards and SQLite ignores ASCII case; every matching row is removed, duplicates included.
     */
    public void removeGoodArticalfromDB(Context ctx,String article)
    {
        if (article == null || article.length()<=0) return;
        MyOpenHelper moh = new MyOpenHelper(ctx);
        SQLiteDatabase db = moh.getReadableDatabase();
        if (db != null)
        {
            db.delete("WriteZAN","article like ? ",new String[]{article});
            db.close();
        }
    }
    /**
     * Same unchecked insert as addGoodArticaltoDB, into StoreArticle.
     */
    public void addStoreArticaltoDB(Context ctx,String article)
    {
        if (article == null || article.length()<=0) return;
        MyOpenHelper moh = new MyOpenHelper(ctx);
        SQLiteDatabase db = moh.getReadableDatabase();
        if (db != null)
        {
            ContentValues v = new ContentValues();
            v.put("article",article);
            db.insert("StoreArticle",null,v);
            db.close();
        }
    }
    /**
     * Same LIKE-based removal as removeGoodArticalfromDB, applied to StoreArticle.
     */
    public void removeStoreArticalfromDB(Context ctx,String article)
    {
        if (article == null || article.length()<=0) return;
        MyOpenHelper moh = new MyOpenHelper(ctx);
        SQLiteDatabase db = moh.getReadableDatabase();
        if (db != null)
        {
            db.delete("StoreArticle", "article like ? ", new String[]{article});
            db.close();
        }
    }
    /**
     * Passing null as the where clause deletes every favourite row.
     */
    public void removeStoreArticalfromDB(Context ctx)
    {
        MyOpenHelper moh = new MyOpenHelper(ctx);
        SQLiteDatabase db = moh.getReadableDatabase();
        if (db != null)
        {
            db.delete("StoreArticle", null, null);
            db.close();
        }
    }
    /**
     * True when at least one WriteZAN row matches the text under LIKE, so wildcard characters in
     * the text can match other rows; empty or null text gives false without opening the database.
     */
    public boolean isGoodArticalValidinDB(Context ctx,String article)//判断点赞内容是否存在数据库里面
    {
        boolean b = false;
        if (article == null || article.length()<=0) return b;
        MyOpenHelper moh = new MyOpenHelper(ctx);
        SQLiteDatabase db = moh.getReadableDatabase();
        if (db != null)
        {
            Cursor c = db.query("WriteZAN", null, "article like ? ", new String[]{article}, null, null, null);
            if (c != null)
            {
                if (c.getCount() > 0)
                {
                    b = true;
                }
                c.close();
            }
        }
        if (db != null)
        {
            db.close();
        }
        return b;
    }
    /**
     * Same check on StoreArticle, but any exception while opening or querying is printed and
     * yields false.
     */
    public boolean isStoreArticalValidinDB(Context ctx,String article)//判断收藏内容是否存在数据库里面
    {
        boolean b = false;
        if (article == null || article.length()<=0) return b;
        MyOpenHelper moh = new MyOpenHelper(ctx);
        try{
            SQLiteDatabase db = moh.getReadableDatabase();
            if (db != null)
            {
                Cursor c = db.query("StoreArticle", null, "article like ? ", new String[]{article}, null, null, null);
                if (c != null)
                {
                    if (c.getCount() > 0)
                    {
                        b = true;
                    }
                    c.close();
                }
            }
            if (db != null)
            {
                db.close();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return b;
    }
    /**
     * Rows are added into the caller's set, which is also returned, so existing entries stay and
     * duplicate rows collapse into one entry. A null set is returned as null without opening the
     * database.
     */
    public Set<String> getStoreArticalsfromDB(Context ctx, Set<String> articleSet)
    {
        if (articleSet == null) return articleSet;
        SQLiteDatabase db = new MyOpenHelper(ctx).getReadableDatabase();
        if (db != null)
        {
            try{
                Cursor cursor = db.query("StoreArticle", null,null,null,null,null,null);
                if (cursor != null)
                {
                    // moveToFirst returns false on an empty table, so the loop is skipped and the
                    // set is returned unchanged.
                    boolean isValid = cursor.moveToFirst();
                    int index = cursor.getColumnIndex("article");
                    while(isValid){
                        articleSet.add(cursor.getString(index));// 获得收藏内容
                        isValid = cursor.moveToNext();
                    }
                    cursor.close();
                }
                if (db != null)
                {
                    db.close();
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return articleSet;
    }
    /**
     * An empty or null key returns null even when a set was supplied; this check runs before the
     * null-set check.
     */
    public Set<String> getStoreArticalsfromDB(Context ctx, Set<String> articleSet,String likeKey)//模糊取收藏
    {
        if (likeKey == null || likeKey.length() <= 0) return null;
        // Wrapping the key in % turns LIKE into a substring match: "spring" becomes "%spring%" and
        // matches any favourite containing that text.
        String whereClaus1 = "%" + likeKey + "%";
        if (articleSet == null) return articleSet;
        SQLiteDatabase db = new MyOpenHelper(ctx).getReadableDatabase();
        if (db != null )
        {
            Cursor cursor = db.query("StoreArticle", null, "article like ? ", new String[]{whereClaus1}, null, null, null);
            if (cursor != null)
            {
                boolean isValid = cursor.moveToFirst();
                int index = cursor.getColumnIndex("article");
                while(isValid){
                    articleSet.add(cursor.getString(index));// 获得收藏内容
                    isValid = cursor.moveToNext();
                }
                cursor.close();
            }
            if (db != null)
            {
                db.close();
            }

        }
        return articleSet;
    }
    /**
     * Inserts every item without clearing the table first, so to replace the favourites call
     * removeStoreArticalfromDB(ctx) before this; an empty set only opens and closes the database.
     */
    public void setStoreArticalstoDB(Context ctx,Set<String> articles)
    {
        if(articles == null) return;
        SQLiteDatabase db = new MyOpenHelper(ctx).getReadableDatabase();
        if (db != null )
        {
            for(String item:articles)
            {
                ContentValues v = new ContentValues();
                v.put("article",item);
                db.insert("StoreArticle",null,v);
            }
            db.close();
        }
    }
    /////////////////////////创建或取得数据库///////////////////////////
    public String getSystemDBFilePath(Context ctx,String dbName)
    {
        // getDatabasePath only builds the path inside the app's database directory; the file need
        // not exist.
        File f = ctx.getDatabasePath(dbName);//只给出名称，会自动在/data/data/包名/database/目录寻找
        return f!=null?f.getPath():"";//得到数据库文件全路径
    }
    public String getSystemDBPath(Context ctx,String dbName)
    {
        File f = ctx.getDatabasePath(dbName);//只给出名称，会自动在/data/data/包名/database/目录寻找
        // Parent directory of the same path, i.e. the database directory itself.
        return f!=null?f.getParent():"";//得到数据库文件所在目录
    }
    public boolean isFileExist(String fileName)
    {
        File file = new File(fileName);//查看本地路径是否存在文件
        return file.exists();
    }
    /**
     * Depth-first delete: children go first because a directory must be empty before it can be
     * deleted. Return values of delete() are ignored, so a failure leaves files behind silently; a
     * path that is neither a file nor a directory is left alone.
     */
    public void RecursionDeleteFile(File file)
    {
        if(file.isFile())
        {
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            // listFiles returns null when the directory cannot be listed; in that case, as for an
            // empty one, deletion of the directory itself is attempted directly.
            if(childFile == null || childFile.length == 0)
            {
                file.delete();
                return;
            }
            for(File f : childFile){
                RecursionDeleteFile(f);
            }
            file.delete();
        }
    }
    public static String getURLValueByKey(String url,String key)
    {
        String retstring = "";
        if (url == null || key == null)return retstring;
        // With no '?', indexOf gives -1 and adding 1 yields 0, so the whole string is treated as
        // the query part. Values are not URL-decoded.
        String param = url.substring(url.indexOf("?") + 1);
        String[] substr = param.split("&");
        for(String item:substr)
        {
            // An item matches if its name is the key, and the first such item wins.
            // Example: "x.php?userid=7&id=5&name=a" with key "id" gives "5".
            if (item.startsWith(key + "="))
            {
                // Everything after "key=" up to the next '&' is returned, so "id=" yields "" just
                // as a missing key does.
                retstring = item.substring(key.length() + 1);
                break;
            }
        }
        return retstring;
    }
    /**
     * Shifts today by distanceDay days, negative values going back; Calendar rolls over months and
     * years, so day 1 of a month with -1 gives the last day of the previous month.
     */
    public static String getOldDate(int distanceDay) {
        String retval = "";
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Date   beginDate  = new Date();
        Calendar date  = Calendar.getInstance();
        date.setTime(beginDate);
        date.set(Calendar.DATE, date.get(Calendar.DATE) + distanceDay);
        try{
            // Formatting then parsing drops the time of day; a parse failure is only printed, and
            // the result is still formatted from whatever beginDate holds.
            beginDate  = dft.parse(dft.format(date.getTime()));
        }catch(ParseException e)
        {
            e.printStackTrace();
        }
        retval = dft.format(beginDate);
        return retval;
    }
    /**
     * Today in the device's default time zone, formatted as yyyy-MM-dd.
     */
    public static String getCurDate()
    {
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd");
        Date   beginDate  = new Date();
        return dft.format(beginDate);
    }
    /**
     * Finds the first occurrence of "key=" anywhere in the body, so a key can match inside a
     * longer name: "userid=7;id=5;" with key "id" gives "7". The value must end with ';', so
     * "a=1;b=2" with key "b" gives "".
     */
    public static String getValueByKey(String body,String key)//获取关键字的值，用;隔开可以嵌套
    {
        String retstring = "";
        if (body == null || body.length() <= 0) {
            return "";
        }
        if (key == null || key.length() <= 0) {
            return "";
        }
        String findkey = key +"=";
        int startidx = body.indexOf(findkey);
        if(startidx >= 0)
        {
            int endidx = body.indexOf(";",startidx + findkey.length());
            if(endidx > 0){
                retstring = body.substring(startidx + findkey.length(),endidx);
            }
        }
        return retstring;
    }
    /**
     * Same search as getValueByKey, but the value ends at the first occurrence of split after it;
     * when split is not found the result is "".
     */
    public static String getValueByKeySplit(String body,String key,String split)//获取关键字的值
    {
        String retstring = "";
        if (body == null || body.length() <= 0) {
            return "";
        }
        if (key == null || key.length() <= 0) {
            return "";
        }
        String findkey = key +"=";
        int startidx = body.indexOf(findkey);
        if(startidx >= 0)
        {
            int endidx = body.indexOf(split,startidx + findkey.length());
            if(endidx > 0){
                retstring = body.substring(startidx + findkey.length(),endidx);
            }
        }
        return retstring;
    }
    //调试信息
    public static void PopDebugInfo(Context ctx,String info,String detailinfo)
    {
        boolean bdebug = ctx.getResources().getBoolean(R.bool.CAN_APP_DEBUG);
        if (bdebug == false)
        {
            return;
        }
        if (detailinfo == null || detailinfo.length() <= 0) {
            detailinfo = "";
        }
        new AlertDialog.Builder(ctx).setMessage(info + detailinfo).show();
    }
    /**
     * matches() must cover the whole string, so only plain digit strings pass: "007" is true,
     * while "-5", "1.5" and " 3" are false; null and "" are rejected before the regex runs.
     */
    public static boolean isNumeric(String str)
    {
        boolean retBool = false;
        if (str == null || str.length() <= 0) return retBool;
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() )
        {
            return retBool;
        }
        return true;
    }
    /**
     * Non-digit input gives 0. A digit string beyond int range, such as "3000000000", passes
     * isNumeric, and Integer.parseInt then throws NumberFormatException, which is not caught here.
     */
    public static int parse2Int(String numstr)//将字符串转换为数字
    {
        int retnum = 0;
        if (isNumeric(numstr)) {
            retnum = Integer.parseInt(numstr);
        }
        return retnum;
    }
    /**
     * Returns "" when no id has been saved; ctx must not be null.
     */
    public static  String getLocalUserId(Context ctx)//获取用户Id
    {
        String config_file = ctx.getResources().getString(R.string.config_file);
        SharedPreferences sp = ctx.getSharedPreferences(config_file,Context.MODE_PRIVATE);
        String key = ctx.getResources().getString(R.string.user_key);
        return sp.getString(key, "");
    }
    /**
     * Built as "ZWB", then the epoch milliseconds, then a random 0–99 with no padding, then a
     * yyyy-MM-dd_HH:mm:ss stamp, so its length varies with the random part.
     */
    public static  String createUserId()//创建用户Id
    {
        String str = "ZWB";
        str += System.currentTimeMillis();
        Random rdm = new Random();
        int ridx = rdm.nextInt(100);
        str += ridx;
        String timestr = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date());
        str += timestr;
        return str;
    }
    /**
     * Joins the image server base from resources with the relative path; an empty or null path
     * returns "" rather than the bare base.
     */
    public static String getUserImgWholeURL(Resources res,String pathstr)
    {
        String retstr = "";
        if (pathstr != null && pathstr.length() > 0)
        {
            retstr += res.getString(R.string.img_ip_address);
            retstr += pathstr;
        }
        return retstr;
    }
    /**
     * Same as getUserImgWholeURL but with the second server base, img_ip_address1.
     */
    public static String getUserImgWholeURL1(Resources res,String pathstr)
    {
        String retstr = "";
        if (pathstr != null && pathstr.length() > 0)
        {
            retstr += res.getString(R.string.img_ip_address1);
            retstr += pathstr;
        }
        return retstr;
    }
    /**
     * Copies in 1 KB chunks and overwrites toFile. Exceptions are printed, not thrown, so the
     * caller cannot tell a failed or partial copy from success; both streams are closed in
     * finally.
     */
    public static void copyFile(File oldFile, File toFile) {
        byte[] buffer = new byte[1024];
        int length = 0;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(oldFile);
            outputStream = new FileOutputStream(toFile);
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Version code last saved by saveLocalVersionToCfg, or 0 if none was saved.
     */
    public static int getLocalVersionFromCfg(Context ctx,Resources res)
    {
        String config_file = res.getString(R.string.config_file);
        String version_key = res.getString(R.string.local_version);
        SharedPreferences sp = ctx.getSharedPreferences(config_file,Context.MODE_PRIVATE);
        return sp.getInt(version_key,0);//取不到返回0
    }
    /**
     * Version name last saved by saveLocalVerNameToCfg, or "1.0" if none was saved.
     */
    public static String getLocalVerNameFromCfg(Context ctx,Resources res)
    {
        String config_file = res.getString(R.string.config_file);
        String version_key = res.getString(R.string.local_vername);
        SharedPreferences sp = ctx.getSharedPreferences(config_file,Context.MODE_PRIVATE);
        return sp.getString(version_key,"1.0");//取不到返回1.0
    }
    public static void saveLocalVersionToCfg(Context ctx,Resources res,int version)
    {
        String config_file = res.getString(R.string.config_file);
        String version_key = res.getString(R.string.local_version);
        SharedPreferences sp = ctx.getSharedPreferences(config_file,Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(version_key, version);
        e.commit();//提交修改
    }
    public static void saveLocalVerNameToCfg(Context ctx,Resources res,String verName)
    {
        String config_file = res.getString(R.string.config_file);
        String version_key = res.getString(R.string.local_vername);
        SharedPreferences sp = ctx.getSharedPreferences(config_file,Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString(version_key, verName);
        e.commit();//提交修改
    }
    //获取软件版本号
    public static int getVersionCode(Context ctx) {
        // Stays 0 if the package manager cannot find this app's own package.
        int versionCode = 0;
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    public static String getVerName(Context ctx)
    {
        // Stays "" if the package lookup fails.
        String verName = "";
        try {
            //获取软件版本名，对应AndroidManifest.xml下android:versionName
            verName =ctx.getPackageManager().
                    getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }
    /**
     * On API 23 and later returns PERMISSION_GRANTED or PERMISSION_DENIED from the runtime check;
     * older versions grant permissions at install time, so granted is returned.
     */
    public static  int verifyPhoneState(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            return ActivityCompat.checkSelfPermission(activity,
                    android.Manifest.permission.READ_PHONE_STATE);
        }
        return PackageManager.PERMISSION_GRANTED;//6.0以下默认通过
    }
    /**
     * Does nothing below API 23; the user's answer arrives in the activity's permission result
     * callback tagged with REQUEST_PHONE_STATE.
     */
    public static void requestPhoneStatePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_PHONE,
                    REQUEST_PHONE_STATE
            );
        }
    }

    /**
     * Returns whatever PhoneInfo.getDeviceInfo gives for this context.
     */
    public static String getPhoneDeviceId(Context ctx)
    {
        PhoneInfo pi=new PhoneInfo(ctx);//新建PhoneInfo对象
        return pi.getDeviceInfo();
    }
    /**
     * Checks only WRITE_EXTERNAL_STORAGE, the first entry of PERMISSIONS_STORAGE; below API 23 it
     * reports granted.
     */
    public static int verifyStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Check if we have write permission
            return ActivityCompat.checkSelfPermission(activity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return PackageManager.PERMISSION_GRANTED;//6.0以下默认通过
    }
    /**
     * Asks for both storage permissions at once; the result arrives tagged with
     * REQUEST_EXTERNAL_STORAGE.
     */
    public static void requestStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
    public void setAdverseType(int type)
    {
        mi_AdverseType = type;
    }
    public int getAdverseType()
    {
        return mi_AdverseType;
    }
    /**
     * 判断该应用是否安装
     *
     * @param context     上下文
     * @param packageName 包名（AndroidManifest.XML文件中修饰符标志的package 的属性值）
     * @return true：已安装   false：未安装
     */
    public static boolean isInstallApp(Context context, String packageName) {
        // Null context and null or blank names give false before the package list is fetched;
        // otherwise the installed packages are scanned for an exact, case-sensitive name match.
        if (context == null || packageName == null || packageName.trim().length() <= 0) return false;
        // 获取packageManager
        final PackageManager packageManager = context.getPackageManager();
        // 获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String pn = packageInfos.get(i).packageName;
                // 逐一比较已安装程序的包名
                if (packageName.equals(pn)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    /**
     * 分享到微信朋友圈
     * @param context
     * @param shareText
     * @param imgFile
     */
    public static void shareWechatMoment(Context context,String shareText,File imgFile) {
        // Starts the explicit share component of the app named by PACKAGE_WECHAT only when that
        // package is installed; otherwise a long toast is shown. The image is attached only if
        // imgFile is an existing regular file, and the text goes under the "Kdescription" extra,
        // with null or empty text sent as "".
        if(isInstallApp(context,PACKAGE_WECHAT)) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(PACKAGE_WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            if (imgFile != null && imgFile.isFile() && imgFile.exists()) {
                Uri myUri;
                if (android.os.Build.VERSION.SDK_INT >= 24) {//7.0之后
                    myUri = FileProvider.getUriForFile(context, "com.hm.retrofitrxjavademo.fileprovider", imgFile);
                } else {
                    myUri = Uri.fromFile(imgFile);
                }
                intent.putExtra(Intent.EXTRA_STREAM, myUri);
            }
            intent.putExtra("Kdescription", TextUtils.isEmpty(shareText)?"":shareText);
            // NEW_TASK lets the share screen start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else
        {
            Toast.makeText(context, "您需要安装微信客户端",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Width and height are clamped to the bitmap's size, but x and y are not subtracted, so an
     * offset crop can overrun. Example: a 100×80 bitmap with x=10, y=0, w=200, h=50 gives
     * trimw=100, trimh=50; 10+100 exceeds 100, createBitmap throws, the exception is caught, and
     * null is returned.
     */
    public static Bitmap trimBitmap(Bitmap bmp,int x,int y,int w,int h)
    {
        if(bmp == null) return null;
        Bitmap newmp = null;
        int bheight = bmp.getHeight();
        int trimh = h<bheight?h:bheight;
        int bwidth = bmp.getWidth();
        int trimw = w<bwidth?w:bwidth;
        if(x < 0 || x > trimw) return null;
        if(y < 0 || y > trimh) return null;
        try {
            newmp = Bitmap.createBitmap(bmp, x, y, trimw, trimh,null,false);//剪裁

        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return newmp;
    }
    /**
     * Scales each axis independently, so the aspect ratio changes unless the target is
     * proportional: 200×100 to 100×100 scales width by 0.5 and height by 1.0. Filtering smooths
     * the result; any failure is printed and returns null.
     */
    public static Bitmap resizeImage(Bitmap input, int destWidth, int destHeight) {
        if(input == null) return null;
        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();
        float widthRatio = (float) destWidth / srcWidth;
        float heightRatio = (float) destHeight / srcHeight;
        Bitmap result = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postScale(widthRatio, heightRatio);//缩放
            result = Bitmap.createBitmap(input, 0, 0, srcWidth,
                    srcHeight, matrix, true);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * The result has the front bitmap's size and config. The front is drawn at the origin and the
     * back is drawn over it at the left edge, bottom-aligned when shorter: front 100×300 and back
     * 100×80 give offset 220. A taller back starts at the top and is clipped.
     */
    public static Bitmap mergeBitmap(Bitmap frontBitmap, Bitmap backBitmap) {
        if (frontBitmap == null || backBitmap == null) {
            return null;
        }
        Bitmap bitmap = null;
        int offset = frontBitmap.getHeight() - backBitmap.getHeight();
        if(offset < 0) offset = 0;
        try {
            bitmap = Bitmap.createBitmap(frontBitmap.getWidth(),frontBitmap.getHeight(),frontBitmap.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Matrix m = new Matrix();
            canvas.drawBitmap(frontBitmap, m, null);
            canvas.drawBitmap(backBitmap, 0, offset,null);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Uses the view's current size, so before layout the width or height is 0, createBitmap
     * throws, and null is returned. Translating by the scroll offsets draws the visible region.
     * RGB_565 stores no alpha channel.
     */
    public static Bitmap convertViewToBitmap(View view){
        if(view == null) return null;
        int w = view.getWidth();
        int h = view.getHeight();

        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bmp);
            c.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(c);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return bmp;
    }
    /**
     * mkdir creates only the last directory level, so if a parent is missing the directory stays
     * absent, the FileOutputStream cannot be opened, and false is returned. The image is written
     * as JPEG at quality 100, and true is returned only after flush and close succeed.
     */
    public static boolean saveImageToLocal(Bitmap mBitmap,String filePath,String fileName) {
        if(mBitmap == null || fileName==null || filePath==null
                || fileName.length() <= 0 || filePath.length()<=0)
        {
            return false;
        }
        boolean bFlag = false;
        File file = new File(filePath);
        if(!file.exists() || !file.isDirectory())
        {
            file.mkdir();// 创建文件夹
        }
        file = new File(filePath, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100,fos);
            fos.flush();
            fos.close();
            bFlag = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bFlag;
    }

    /**
     * Whole days since the Unix epoch: the millisecond timestamp divided by 86,400,000
     * (172,800,000 ms gives 2). The count changes at UTC midnight, not local midnight.
     */
    public static long getCurDateDay()//获取当前日期表示的天数
    {
        long dayNumber = 0;
        try{
            Date date = new Date();
            long timeStamp = date.getTime();
            dayNumber = (long)((float)timeStamp/(1000*60*60*24));

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return dayNumber;
    }


}
