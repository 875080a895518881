/*
 * Runs the app's main screen: a five-page ViewPager with a bottom navigation bar, plus the
 * start-up work that prepares the article database, the user identity and the server
 * configuration. The work runs in a fixed order. onCreate builds the UI, which sets the database
 * paths. procLocalDatabase then copies or keeps the article SQLite file and calls
 * initPersonalInfo, which loads or creates a user ID and starts a registration or score upload.
 * Each background HTTP thread posts its result to MainActHandler on the main thread:
 * REG_USER_FINISH leads to a config download, and DNLOAD_NEWCFG_OK parses that config, saves it,
 * may offer downloaded article packages, and finally starts the user-state service. User data
 * lives in one SharedPreferences file, is mirrored to a key=value file on external storage, and is
 * shared with other screens through the CacheInfoMgr singleton.
 */
package com.example.zhou.iwrite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragArticleClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragAskClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragPushClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragTalkClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.frag.FragUserClass;
import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the click listener for the five navigation icons, their tip badges and the search
 * button, so every click goes through onClick below.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Page indexes used in three places: as ViewPager positions, as slots in the views array, and
	 * as indexes into the parallel navigation arrays. They must stay 0..4 and contiguous, because
	 * the broadcast handler range-checks against WENKU..USER.
	 */
	public static final int PAGE_ITEM_WENKU	= 0;
	public static final int PAGE_ITEM_PUSH	= 1;
	public static final int PAGE_ITEM_ASK	= 2;
	public static final int PAGE_ITEM_TALK	= 3;
	public static final int PAGE_ITEM_USER	= 4;
	
	/**
	 * The five navigation arrays are parallel and are indexed by the same page constant.
	 * initNavigation and setSelectNavButton walk them with one shared index, so every array must
	 * keep the same length and order.
	 */
	private static final int[] NAV_BTN_ID =
	{
		R.id.btn_nav_wenku,
		R.id.btn_nav_push,
		R.id.btn_nav_ask, 
		R.id.btn_nav_talk,
		R.id.btn_nav_user		
	};
	/**
	 * Icons for the unselected state; setSelectNavButton swaps each entry with the same index in
	 * NAV_RES_SEL_ID.
	 */
	private static final int[] NAV_RES_ID=
	{
		R.drawable.nav_wenku,
		R.drawable.nav_push,
		R.drawable.nav_ask,
		R.drawable.bangdan,
		R.drawable.nav_user
	};
	/**
	 * Icons for the selected state. Index 0 is applied at start-up because page 0 is the pager's
	 * initial item.
	 */
	private static final int[] NAV_RES_SEL_ID =
	{
		R.drawable.nav_wenku_sel,
		R.drawable.nav_push_sel,
		R.drawable.nav_ask_sel,
		R.drawable.bangdan_sel,
		R.drawable.nav_user_sel
	};
	/**
	 * Small badge buttons over each navigation icon, shown by setTipShow when the server reports
	 * new activity for that page.
	 */
	private static final int[] NAV_BTN_TIP_ID=
	{
		R.id.btn_nav_wenku_tip,
		R.id.btn_nav_push_tip,
		R.id.btn_nav_ask_tip,
		R.id.btn_nav_talk_tip,
		R.id.btn_nav_user_tip
	};
	/**
	 * Labels under the icons, coloured red when their page is selected and light grey otherwise.
	 */
	private static final int[] NAV_TV_ID =
	{
		R.id.tv_nav_wenku,
		R.id.tv_nav_push,
		R.id.tv_nav_ask,
		R.id.tv_nav_talk,
		R.id.tv_nav_user
	};
	
	/**
	 * Only request code MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE is handled; other codes just reach
	 * super. Both branches end with a user ID that is saved in preferences, registered with the
	 * server and cached.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		String structName = getResources().getString(R.string.config_file);
		String strKey = getResources().getString(R.string.user_key);
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		// Storage was granted when the first result is PERMISSION_GRANTED; an empty grantResults
		// array (the request was interrupted) falls to the timestamp branch.
		if(requestCode==MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE)
		{
			String UserID = "";
			// On grant, CreateUserIdToSaveLocal generates the ID through CacheInfoMgr.createUserId
			// and commits it under the user_key preference.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
		        UserID=CreateUserIdToSaveLocal();
			}
			else
			{
				//没有写数据权限，用当前时间生成ID
				SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		        // Without permission, the ID is the user_key resource string followed by the
		        // current time in yyyy-MM-dd_HH:mm:ss, so it is unique per second on this device.
		        UserID = strKey + sdfTemp.format(new Date());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(strKey, UserID);
				editor.commit();				
			}
			// Registration runs on a background thread and later triggers the config download
			// through REG_USER_FINISH, or starts the download at once if no net name is stored.
			regCurrentUser(UserID);
			CacheInfoMgr.Instance().setUserID(UserID);
		}
	}

	/**
	 * Pulls advertising IDs out of the raw server config text and persists them in two places: the
	 * preferences file and the CacheInfoMgr cache. A null config string does nothing.
	 */
	private void getAdInfoAndSave(String strConfigInfo)
	{
		if(strConfigInfo!=null)
		{
			try {
				String strCanSendScore = CacheInfoMgr.getValueByKey(strConfigInfo, "cansendscore");
				
				String strAppID = CacheInfoMgr.getValueByKey(strConfigInfo, "appadid");
				String strSplashAdID = CacheInfoMgr.getValueByKey(strConfigInfo, "splashadid");				
				String strBannerAdID = CacheInfoMgr.getValueByKey(strConfigInfo, "banneradid");
				String strInsertAdID = CacheInfoMgr.getValueByKey(strConfigInfo, "insertadid");
				String strNativeAdID = CacheInfoMgr.getValueByKey(strConfigInfo, "nativeadid");

				// The app, splash, banner and insert IDs must all be present and non-empty, or
				// nothing is written; the native ID and cansendscore are not checked and are
				// stored even when null.
				if(strAppID==null || strAppID.length()<=0 || strSplashAdID==null || strSplashAdID.length()<=0 
						|| strBannerAdID==null || strBannerAdID.length()<=0 || strInsertAdID==null || strInsertAdID.length()<=0)
				{//没有更新广告ID，保持目前结果不变。
					return;
				}
				// The preference key names come from string resources, so these keys must match
				// the ones read elsewhere, e.g. saveCanSendScoreInfo writes the same
				// can_send_score key.
				String structName = getResources().getString(R.string.config_file);
				String strCanSendScoreKey = getResources().getString(R.string.can_send_score);
				String strAppIDKey = getResources().getString(R.string.app_ad_key);
				String strSplashAdIDKey = getResources().getString(R.string.splash_ad_key);
				String strBannerAdIDKey = getResources().getString(R.string.banner_ad_key);
				String strInsertAdIDKey = getResources().getString(R.string.insert_ad_key);
				String strNativeAdIDKey = getResources().getString(R.string.native_ad_key);
				
				SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(strCanSendScoreKey, strCanSendScore);
				
				editor.putString(strAppIDKey, strAppID);
				editor.putString(strSplashAdIDKey, strSplashAdID);
				editor.putString(strBannerAdIDKey, strBannerAdID);
				editor.putString(strInsertAdIDKey, strInsertAdID);
				editor.putString(strNativeAdIDKey, strNativeAdID);
				// commit writes synchronously, so the preferences are on disk before the in-memory
				// cache is updated below.
				editor.commit();				
				
				CacheInfoMgr.Instance().setAdAppID(strAppID);
				CacheInfoMgr.Instance().setAdBannerID(strBannerAdID);
				CacheInfoMgr.Instance().setAdInsertID(strInsertAdID);
				CacheInfoMgr.Instance().setAdSplashID(strSplashAdID);
				CacheInfoMgr.Instance().setAdNativeID(strNativeAdID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Stores the answer-management limits taken from the config bundle; parseConfigInfo always
	 * supplies them, falling back to 7 days and 5 times per day.
	 */
	private void saveMaxMgrDaysTimes(int nMaxDays,int nMaxTimesPerDay)
	{
		String structName = getResources().getString(R.string.config_file);
		String MaxMgrDaysKey = getResources().getString(R.string.mgr_max_days);
		String MaxMgrTimesKey = getResources().getString(R.string.mgr_max_time);
		
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(MaxMgrDaysKey, nMaxDays);
		editor.putInt(MaxMgrTimesKey, nMaxTimesPerDay);
		editor.commit();		
	}
	/**
	 * Order matters here. initUI sets mstr_SystemDBPath and mstr_SysDBName, which
	 * procLocalDatabase needs. The handler must exist before procLocalDatabase, because that call
	 * can start threads that post to mh_ProcessHandler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		initUI();
		
		// Broadcasts sent with exactly these action strings reach the receiver below; any other
		// action falls through the switch untouched.
		final String DOWNLOAD_ACTION = "com.example.zhou.iwrite.DNLOADRECIVER";
		final String ACTIVITY_CHGPAGE = "com.example.zhou.iwrite.CHGMAINPAGE";
		userstateReiceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Switching on a String requires a non-null action; a null action would throw
				// NullPointerException inside onReceive.
				switch (action)
				{ 
					case DOWNLOAD_ACTION:
						// A missing USER_STATE extra yields null, which refreshUserState(String)
						// ignores.
						String strUserState = intent.getStringExtra("USER_STATE");
						refreshUserState(strUserState);
						break;
					
					case ACTIVITY_CHGPAGE:
						// The page index defaults to 0 when the extra is absent, and out-of-range
						// values such as 7 or -1 are ignored instead of moving the pager.
						int nPageIdx = intent.getIntExtra("PAGE_IDX", 0);
						if(nPageIdx>=PAGE_ITEM_WENKU && nPageIdx<=PAGE_ITEM_USER)
						{
							selectPageItem(nPageIdx);
						}
						break; 
				}
			}
		};
		IntentFilter filter = new IntentFilter();   
		filter.addAction(DOWNLOAD_ACTION);   
		filter.addAction(ACTIVITY_CHGPAGE);   
		// The receiver stays registered for the activity's whole life and is unregistered in
		// onDestroy.
		registerReceiver(userstateReiceiver, filter);
		
		// The handler checks this flag so that messages arriving after onDestroy are dropped.
		mb_isActivityRun = true;
		mh_ProcessHandler = new MainActHandler(this);

		// procLocalDatabase ends by opening the database and starting the user/config chain; the
		// daily sign-in prompt is then shown on top.
		procLocalDatabase();
		tipUserNewDay();
	}
	
	/**
	 * Declared static and holding only a weak reference, so queued messages from the worker
	 * threads do not keep a destroyed activity alive. Messages are ignored once the activity has
	 * been collected or mb_isActivityRun is false. Because it is created in onCreate, it runs on
	 * the main thread's looper, which makes the UI and dialog calls here legal.
	 */
	private static class MainActHandler extends Handler 
	{
		// 首先声明一个弱引用的变量,该变量用于保存传递进来的activity的地址.
		private final WeakReference<MainActivity> mActivity; 
		public MainActHandler(MainActivity activity) { 
			//创建一个activity的弱引用
	        mActivity = new WeakReference<MainActivity>(activity); 
	    } 
	
	    @Override 
	    public void handleMessage(Message msg) {
	    	MainActivity activity = mActivity.get();
	        if (activity != null && activity.mb_isActivityRun) { 
	            // The message codes are integer resource IDs, used only as distinct what values
	            // shared with the posting threads.
	            switch (msg.what) {
	            // Reopens the shared database handle, recounts the articles into the cache, then
	            // starts the user-identity flow.
	            case R.integer.COPY_DB_OK:
	                activity.initDatabase();
	                activity.initWritingCount();
	                
	                activity.initPersonalInfo();

	                break;
	                
	            // msg.obj holds the trimmed response body posted by loadNewConfigFromServer; it
	            // may be an empty string.
	            case R.integer.DNLOAD_NEWCFG_OK:
	            	String strConfigInfo = (String) msg.obj;
	            	//解析广告信息，并保存到本地cfg
	            	activity.getAdInfoAndSave(strConfigInfo);

                    // parseConfigInfo returns null for an empty config. In that case only
                    // refreshUserState below still runs.
                    Bundle bundle = activity.parseConfigInfo(strConfigInfo);
                    if(bundle!=null)
                    {
                        // Bundle.getString returns the given default when the stored value is
                        // null, so a field missing from the config becomes "0" here (or the
                        // default search URL below).
                        activity.saveCanAdInfo(bundle.getString(activity.getResources().getString(R.string.adverse_type),"0"));
                        String strDefaultURL = activity.getResources().getString(R.string.search_baidu_asp);
                        activity.saveSearchUrlInfo(bundle.getString(activity.getResources().getString(R.string.search_url),strDefaultURL));
                        activity.saveIeSearchCfg(bundle.getString(activity.getResources().getString(R.string.ie_search),"0"));
                        
                        String strDnShareWxImg = bundle.getString(activity.getResources().getString(R.string.dn_share_wximg),"0");
                        CacheInfoMgr.Instance().setDnShareImgTag(strDnShareWxImg);

                        activity.saveCanSendScoreInfo(bundle.getString(activity.getResources().getString(R.string.can_send_score),"0"));
                        
                        // The defaults given here are not reached in practice, because
                        // parseConfigInfo always puts both ints with its own defaults of 7 and 5.
                        activity.saveMaxMgrDaysTimes(bundle.getInt(activity.getResources().getString(R.string.mgr_max_days),7),
                        		bundle.getInt(activity.getResources().getString(R.string.mgr_max_time), 5));
                        
                        int nNewDbArticalCount = bundle.getInt(activity.getResources().getString(R.string.count_article),0);
                        Log.i("zlq-write","-local-count"+CacheInfoMgr.Instance().getArticalCount());
                        Log.i("zlq-write","-server-count"+nNewDbArticalCount);
                        // A new article package exists when the server's count exceeds the local
                        // writelist count. Example: local 1000 and server 1300 stores 1300 and
                        // asks whether already-downloaded packages cover the gap.
                        if(nNewDbArticalCount > CacheInfoMgr.Instance().getArticalCount())
                        {
                        	//有新作文包需要提醒下载
                        	activity.mi_newServerArticalCount = nNewDbArticalCount;
                        	// True when local articles plus valid downloaded-but-unapplied
                        	// packages still fall short of the server count, e.g. 1000 + 200 <
                        	// 1300.
                        	boolean bNeedDnLoadNewDb = activity.IsNeedDownLoadNewDb();
                        	if(bNeedDnLoadNewDb)
                        	{
                                // The "下载" action is attached to the negative button, so that
                                // button starts the package download service and opens
                                // DnLoadActivity; "关闭" just closes the dialog.
                                new AlertDialog.Builder(activity)
                                        .setTitle("温馨提示")
                                        .setMessage("有新作文包发布，是否下载？")
                                        .setNegativeButton("下载", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) 
                                            {
                                            	activity.startDownLoadArticals();
                                    			
                                    			Intent intent = new Intent(activity,DnLoadActivity.class);
                                                activity.startActivity(intent);
                                            }
                                        }).setPositiveButton("关闭",null).show();
                                
                                // The flag is set as soon as the prompt is shown, whatever the
                                // user picks; refreshUserState uses it to show the badge on the
                                // user tab.
                                CacheInfoMgr.Instance().setNeedDnLoadNewDb(true);
                        	}
                        	else
                        	{
                        		// Downloaded packages already cover the server count, so the user
                        		// is only offered to merge them.
                        		activity.canNewArticalDbToUse();
                        	}
                        }
                        // Versions are compared as floats. If either parse fails, both values end
                        // up 1.0 (fNewVer keeps its initial value and the catch resets fLocalVer),
                        // so the check below passes.
                        String strLocalVerName = CacheInfoMgr.getVerName(activity);
                        String strNewVer = bundle.getString(activity.getResources().getString(R.string.new_vername),"1.0");
                        float fNewVer = 1.0f,fLocalVer = 1.0f;
                        try {
							fLocalVer = Float.parseFloat(strLocalVerName);
                        	fNewVer = Float.parseFloat(strNewVer);
						} catch (NumberFormatException e) {
							fLocalVer = 1.0f;
						}
                        // The server version is saved before the comparison, so other screens see
                        // it in both branches.
                        activity.saveNewVerNoLocal(fNewVer);
                        
                        if(fNewVer>=fLocalVer)
                        {//OK
                        	Log.i("zlq-new version checkout ok", strNewVer);
                        }
                        else
                        {
                        	// When the server advertises a lower version than the installed one,
                        	// the ad type saved above is overwritten with "0".
                        	activity.saveCanAdInfo("0");
                        }
                    }
                    // Starts DnUserStateService whether or not the config parsed.
                    activity.refreshUserState();
					break;
					
				// Sent by both regCurrentUser and upLoadUserScore after their request finishes or
				// fails, so the config download always follows either call.
				case R.integer.REG_USER_FINISH:
					activity.loadNewConfigFromServer();
					break;
					
				// The trimmed text is parsed as the same key/value user-state format that the
				// DOWNLOAD_ACTION broadcast delivers.
				case R.integer.DNLOAD_USER_INFO_OK:
					String strInfo = (String) msg.obj;
					Log.i("zlq-userinfo:", strInfo);
					if(strInfo!=null && strInfo.length()>0)
					{
						strInfo = strInfo.trim(); //去除回车换行。

						activity.refreshUserState(strInfo);
					}
					break;

					default:
	                break;
				}
			}
	    }
	}
	//----------------------------------
	private ViewPager mainviewpager;
	/**
	 * Pre-built fragments indexed by the page constants; MyPagerAdapter hands these same instances
	 * to the pager.
	 */
	private Fragment[] views;
	
	/**
	 * True from onCreate until onDestroy; MainActHandler drops messages while it is false.
	 */
	private boolean mb_isActivityRun;

	/**
	 * The three lists are filled in initNavigation in page order and are read with page indexes by
	 * setSelectNavButton, setTipShow and setTipHide.
	 */
	private ArrayList<ImageView> arrBtn_Nav;
	private ArrayList<Button> arrBtn_NavTip;
	private ArrayList<TextView> arrTv_Nav;

	private String mstr_newCountFileName;
	
	/**
	 * Name and directory of the bundled article database, set in initUI and used by
	 * procLocalDatabase, createDatabase and IsLocalDatabaseValid.
	 */
	private String mstr_SysDBName;
	private String mstr_SystemDBPath;

	private BroadcastReceiver userstateReiceiver;
	
	/**
	 * Target for every background thread in this class; it must be assigned before any of those
	 * threads start.
	 */
	private Handler mh_ProcessHandler;
	/**
	 * Server article count from the latest config, -1 until a config reports more articles than
	 * exist locally. With -1, canNewArticalDbToUse returns at once, because any local count is at
	 * least -1.
	 */
	private int mi_newServerArticalCount = -1;

	/**
	 * Public entry for page changes that come from outside, such as the CHGMAINPAGE broadcast.
	 * Calls made before initUI has found the pager are ignored.
	 */
	public void selectPageItem(int nPageIdx)
	{
		if(mainviewpager!=null)
		{
			setSelectNavButton(nPageIdx);
			mainviewpager.setCurrentItem(nPageIdx);
		}
	}

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private final static int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 21;
	
	/**
	 * Reads the user-info file in the external storage root and reports whether it holds a
	 * non-empty user ID. Non-blank lines are joined with no separator, so the key=value; pairs
	 * written by SyncLocalToExStorage must carry their own delimiters. Returns false when storage
	 * is not mounted or the file is absent; read errors propagate as IOException.
	 */
	private boolean ExStorageHaveUserInfo() throws IOException
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)==false)
		{
			return false;
		}
	    String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.exfile_user_info);
	    File file = new File(filepath);

	    StringBuilder content = new StringBuilder();
	    if (file.exists())
	    {
	        InputStream instream = new FileInputStream(file);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
            
            String strLine = buffreader.readLine();
            while (strLine != null)
            {
            	if(strLine.trim().length()>0)content.append(strLine);
            	strLine = buffreader.readLine();
            }
            buffreader.close();
            instream.close();
            
            String strContent = content.toString();
            String strUserID = CacheInfoMgr.getValueByKey(strContent, getResources().getString(R.string.user_key));
            strContent = CacheInfoMgr.getValueByKey(strContent, getResources().getString(R.string.user_score_key));
            if(strUserID!=null && strUserID.length()>0)
            {
            	return true;
            }
            else
            {
            	return false;
            }
            
	    }
	    else
	    {
            return false;
	    }
	}
	/**
	 * Keeps the imported score no higher than the answer score. Example: answer 30 and daoru 50
	 * stores 30; daoru 20 is left as is.
	 */
	private void fixUserScore()
	{//修正用户得分
		String structName = getResources().getString(R.string.config_file);

		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		
		String AnswerScoreKey = getResources().getString(R.string.user_answer_score);
		int nAnswerScore = settings.getInt(AnswerScoreKey, 0);

		String strDaoruKey = getResources().getString(R.string.user_daoru_score);//得分
		int nDaoruScore = settings.getInt(strDaoruKey, 0);
		if(nDaoruScore > nAnswerScore)
		{//修正得分
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(strDaoruKey, nAnswerScore);
			editor.commit();						
		}	
	}
	/**
	 * The server is authoritative only downward. Example: local 80 and server 60 stores 60, while
	 * server 90 leaves the local 80 unchanged.
	 */
	private void fixAnswerScore(int nUserScoreFromServ)
	{//以服务器上为准,修正用户答题得分
		String structName = getResources().getString(R.string.config_file);
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		
		String AnswerScoreKey = getResources().getString(R.string.user_answer_score);
		int nAnswerScore = settings.getInt(AnswerScoreKey, 0);
		if(nUserScoreFromServ<nAnswerScore)
		{//修正得分
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(AnswerScoreKey, nUserScoreFromServ);
			editor.commit();						
		}
	}
	/**
	 * Copies the user record from the external file into the preferences and returns the stored
	 * user ID. Returns "" when storage is unmounted or the file is missing, and the parsed ID,
	 * which may be null or empty, when the file holds no ID, in which case nothing is written.
	 */
	private String SyncExStorageToLocal() throws IOException
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)==false)
		{
			return "";
		}
		
	    String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.exfile_user_info);
	    File file = new File(filepath);

	    StringBuilder content = new StringBuilder();
	    if (file.exists())
	    {
	        InputStream instream = new FileInputStream(file);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
            
            String strLine = buffreader.readLine();
            while (strLine != null)
            {
            	if(strLine.trim().length()>0)content.append(strLine);
            	strLine = buffreader.readLine();
            }
            buffreader.close();
            instream.close();
            
            String strContent = content.toString();
            String strUserID = CacheInfoMgr.getValueByKey(strContent, getResources().getString(R.string.user_key));
            String strUserScore = CacheInfoMgr.getValueByKey(strContent, getResources().getString(R.string.user_score_key));
            
            String NetName = CacheInfoMgr.getValueByKey(strContent, getResources().getString(R.string.net_name));
            String Grade = CacheInfoMgr.getValueByKey(strContent, getResources().getString(R.string.user_grade));
            String AnswerScore = CacheInfoMgr.getValueByKey(strContent, getResources().getString(R.string.user_answer_score));
            String strDaoru = CacheInfoMgr.getValueByKey(strContent, getResources().getString(R.string.user_daoru_score));//得分
            
            if(strUserID!=null && strUserID.length()>0)
            {//外部存储有记录
            	String structName = getResources().getString(R.string.config_file);
                String strKey = getResources().getString(R.string.user_key);	  	
                SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
				editor.putString(strKey, strUserID);

				int nUserScore = 0;
			    String strKeyUserScore = getResources().getString(R.string.user_score_key);
			    // A non-numeric or missing score is stored as 0 instead of failing.
			    if(CacheInfoMgr.isNumeric(strUserScore))
			    {
			    	nUserScore = Integer.parseInt(strUserScore);
			    }
		        editor.putInt(strKeyUserScore, nUserScore);
	            strKeyUserScore = getResources().getString(R.string.user_answer_score);
			    // nUserScore is reused: it now holds the answer score, or 0 if that field is not
			    // numeric.
			    if(CacheInfoMgr.isNumeric(AnswerScore))
			    {
			    	nUserScore = Integer.parseInt(AnswerScore);
			    }
				else
				{
					nUserScore = 0;
				}
		        editor.putInt(strKeyUserScore, nUserScore);
		        //属于分同步,取答题与得分较小者
	            int nDaoruGrade = 0;
	            if(CacheInfoMgr.isNumeric(strDaoru))
	            {
	            	nDaoruGrade = Integer.parseInt(strDaoru);
	            }
	            // The imported score is capped at the answer score, e.g. answer 40 and daoru 70
	            // stores 40. This is the same rule SyncLocalToExStorage applies when writing.
	            nUserScore = nDaoruGrade>nUserScore ? nUserScore : nDaoruGrade;
			    strKeyUserScore = getResources().getString(R.string.user_daoru_score);
	            editor.putInt(strKeyUserScore, nUserScore);
				
				editor.putString(getResources().getString(R.string.net_name), NetName);
				
				int nGrade = 0;
				if(CacheInfoMgr.isNumeric(Grade))
	            {
					nGrade = Integer.parseInt(Grade);
	            }
				else
				{
					nGrade = 0;
				}
		        editor.putInt(getResources().getString(R.string.user_grade), nGrade);
		        
				// All fields go in one commit, so the preferences never hold only part of the
				// imported record.
				editor.commit();
				return strUserID;
            }
            else
            {
            	return strUserID;
            }
	    }
	    else
	    {
            return "";
	    }
	}
	/**
	 * Writes the user record from the preferences to the external file, replacing its contents
	 * (FileWriter without append truncates). Returns the local user ID, or "" when none is stored
	 * or storage is not mounted.
	 */
	private String SyncLocalToExStorage() throws IOException
	{//返回本地保存的用户ID
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)==false)
		{
			return "";
		}
		
	    String strData = "";
	    String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.exfile_user_info);
	    File file = new File(filepath);
	    if(!file.exists())
	    {
	    	file.createNewFile();
	    }
	    
        String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.user_key);
        
        SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
        String strUserID = settings.getString(strKey, "");
        
	    strKey = getResources().getString(R.string.user_score_key);
	    int nUserScore = settings.getInt(strKey, 0);

	    String strKeyAnswerScore = getResources().getString(R.string.user_answer_score);
		int nAnswerScore = settings.getInt(strKeyAnswerScore, 0);
	    String strDaoruKey = getResources().getString(R.string.user_daoru_score);//得分
		int nDaoruScore = settings.getInt(strDaoruKey, 0);

		// The file receives the smaller of the imported and answer scores, e.g. 70 and 40 writes
		// 40.
		int nScore = nDaoruScore > nAnswerScore ? nAnswerScore : nDaoruScore;//取较小者
	    
	    strKey = getResources().getString(R.string.net_name);
	    String strName = settings.getString(strKey, "");
	    
	    String strGradeKey = getResources().getString(R.string.user_grade);
	    int nGrade = settings.getInt(strGradeKey, 0);
        // The file becomes one line of key=value; pairs using the same resource keys that
        // getValueByKey looks up when the file is read back.
        strData = getResources().getString(R.string.user_key) +  "=" + strUserID + ";";
        strData = strData + getResources().getString(R.string.user_score_key) +  "=" + nUserScore + ";";
        strData = strData + getResources().getString(R.string.user_answer_score) +  "=" + nAnswerScore + ";";
        strData = strData + getResources().getString(R.string.user_daoru_score) +  "=" + nScore + ";";
        strData = strData + getResources().getString(R.string.net_name) +  "=" + strName + ";";
        strData = strData + getResources().getString(R.string.user_grade) +  "=" + nGrade + ";";
	    FileWriter fw = new FileWriter(file);   
        fw.write(strData);   
        fw.flush();
        fw.close();
        
	    return strUserID;
	}
	/**
	 * Builds the pager and navigation and records the database name and path, which
	 * procLocalDatabase depends on. The activity is also registered with CacheInfoMgr so other
	 * code can reach it.
	 */
	private void initUI()
	{
		mbtn_Search = (Button) findViewById(R.id.btn_main_search);
		mbtn_Search.setOnClickListener(this);
		
		initNavigation();
		
		mainviewpager = (ViewPager) findViewById(R.id.mainviewpager);
		// Five slots indexed by the page constants; the slots are filled in a different order than
		// the pages appear, but each goes to its own constant.
		views = new Fragment[5];
		views[PAGE_ITEM_PUSH] = new FragPushClass();
		views[PAGE_ITEM_WENKU] = new FragArticleClass();
		views[PAGE_ITEM_ASK] = new FragAskClass();
		views[PAGE_ITEM_TALK] = new FragTalkClass();
		views[PAGE_ITEM_USER] = new FragUserClass();
		
		FragPushClass fragPushClass = (FragPushClass) views[PAGE_ITEM_PUSH];
		// The push fragment gets the pager so it can switch pages itself.
		fragPushClass.setParentViewPager(mainviewpager);
		
        mainviewpager.setAdapter(new MyPagerAdapter(getSupportFragmentManager())); 
        mainviewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
            
            @Override  
            public void onPageSelected(int position) {
            	setSelectNavButton(position);
            }  
              
            @Override  
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
            }  
              
            @Override  
            public void onPageScrollStateChanged(int state) {  
            }  
        }); 		
		
		mstr_newCountFileName = getResources().getString(R.string.newcount_file);
		mstr_SysDBName = getResources().getString(R.string.db_name);
		CacheInfoMgr.Instance().setDBFileName(mstr_SysDBName);
		// The directory comes from CacheInfoMgr; createDatabase creates it if needed and copies
		// the bundled file into it.
		mstr_SystemDBPath = CacheInfoMgr.Instance().getSystemDBPath(this,mstr_SysDBName);
		
		CacheInfoMgr.Instance().setMainActivity(this);
	}
	
	private Button mbtn_Search;

	/**
	 * Looks up each icon, badge and label by the parallel ID arrays and stores them in page order.
	 * Page 0 starts highlighted, matching the pager's default item.
	 */
	private void initNavigation()
	{
		arrBtn_Nav = new ArrayList<ImageView>();
		arrBtn_NavTip = new ArrayList<Button>();
		arrTv_Nav = new ArrayList<TextView>();
		
		for(int nIdx=0;nIdx<NAV_BTN_ID.length;++nIdx)
		{
			ImageView imgBtn = (ImageView) findViewById(NAV_BTN_ID[nIdx]);
			imgBtn.setOnClickListener(this);
			if(nIdx==PAGE_ITEM_WENKU)
			{
				imgBtn.setImageResource(NAV_RES_SEL_ID[nIdx]);
			}
			else
			{
				imgBtn.setImageResource(NAV_RES_ID[nIdx]);
			}
			arrBtn_Nav.add(imgBtn);
			
			Button btnTip = (Button) findViewById(NAV_BTN_TIP_ID[nIdx]);
			btnTip.setOnClickListener(this);
			arrBtn_NavTip.add(btnTip);
			
			TextView tvName = (TextView) findViewById(NAV_TV_ID[nIdx]);
			arrTv_Nav.add(tvName);
			if(nIdx==PAGE_ITEM_WENKU)
				tvName.setTextColor(Color.RED);
			else
				tvName.setTextColor(Color.LTGRAY);
		}
	}
	/**
	 * Finds which navigation icon was clicked by linear search; the loop stops once a match sets
	 * nBntIdx. Any other view, including the badges, falls through to the search-button check.
	 */
	@Override
	public void onClick(View v) {
		int nBntIdx = -1;
		for(int nIdx=0;nIdx<NAV_BTN_ID.length && nBntIdx==-1;++nIdx)
		{
			if(v.getId()==NAV_BTN_ID[nIdx])
			{
				nBntIdx = nIdx;
				setSelectNavButton(nBntIdx);
				mainviewpager.setCurrentItem(nBntIdx);
			}
		}
		if(v.getId() == R.id.btn_main_search)
		{//切换到搜索页面
			// The search screen is opened in local-search mode.
			Intent intent = new Intent(this,SearchActivity.class);
			intent.putExtra("SEARCH_TYPE", "SEARCH_LOCAL");
			CacheInfoMgr.Instance().setMainActivity(this);
			startActivity(intent);
		}
		
	}
	/**
	 * Highlights one page and resets the others. The badge is hidden only on the selected page, so
	 * badges on other pages stay visible until those pages are visited. A position outside 0..4
	 * leaves every page unselected.
	 */
	private void setSelectNavButton(int nSelPosition)
	{
		for(int nIdx=0;nIdx<NAV_BTN_ID.length;++nIdx)
		{
			ImageView imgBtn = arrBtn_Nav.get(nIdx);
			Button btnTip = arrBtn_NavTip.get(nIdx);
			TextView tvName = arrTv_Nav.get(nIdx);
			if(nIdx==nSelPosition)
			{
				imgBtn.setImageResource(NAV_RES_SEL_ID[nIdx]);
				tvName.setTextColor(Color.RED);
				btnTip.setVisibility(View.INVISIBLE);
			}
			else
			{
				imgBtn.setImageResource(NAV_RES_ID[nIdx]);
				tvName.setTextColor(Color.LTGRAY);
			}
		}
	}
	/**
	 * Indexes outside the badge array are ignored instead of throwing.
	 */
	private void setTipShow(int nNavIdx)
	{
		if( (nNavIdx>=0) && (nNavIdx<NAV_BTN_TIP_ID.length) )
			arrBtn_NavTip.get(nNavIdx).setVisibility(View.VISIBLE);
	}
	private void setTipHide(int nNavIdx)
	{
		if( (nNavIdx>=0) && (nNavIdx<NAV_BTN_TIP_ID.length) )
			arrBtn_NavTip.get(nNavIdx).setVisibility(View.INVISIBLE);
	}
	/**
	 * Decides whether the bundled article database must be recopied. Example: stored version code
	 * 5 against APK code 6, or stored name "1.2" against "1.3", counts as an upgrade and forces
	 * the copy. Version names must parse as floats, because a NumberFormatException here is not
	 * caught.
	 */
	private void procLocalDatabase()
	{
        int nVersionLocalCfg = CacheInfoMgr.getLocalVersionFromCfg(this,getResources());
        int nApkVersion = CacheInfoMgr.getVersionCode(this);
        {
            String strLocalVerFromCfg = CacheInfoMgr.getLocalVerNameFromCfg(this,getResources());
            String strApkVer = CacheInfoMgr.getVerName(this);
            float fLocalCfgVer = Float.parseFloat(strLocalVerFromCfg);
            float fApkVer = Float.parseFloat(strApkVer);
            
        	if( (nApkVersion>nVersionLocalCfg) || (fApkVer>fLocalCfgVer) )
            {//升级 apk
            	 // The stored version is updated only after the copy, so an interrupted start
            	 // repeats the copy next time.
            	 createDatabase(true);
            	 CacheInfoMgr.saveLocalVersionToCfg(this,getResources(), nApkVersion);
            	 CacheInfoMgr.saveLocalVerNameToCfg(this,getResources(), strApkVer);
            }
            else
            {//没有升级
            	// Without an upgrade, the existing file is kept only if it opens and has at least
            	// one article.
            	boolean bLocalDbValid = IsLocalDatabaseValid();
            	if(bLocalDbValid)
            	{
            		createDatabase(false);
            	}
            	else
            	{
            		createDatabase(true);
            		// The base file was just replaced, so articles merged from earlier packages
            		// are gone. Every package row is reset to not downloaded and not applied,
            		// which makes those packages eligible again.
            		clearPkgDbState();
            	}
            }
        }
	}
	/**
	 * Valid means the file exists and CheckDownLoadNewDb counts more than zero articles. A file
	 * that fails to open is deleted by that check, and an empty writelist also counts as invalid.
	 */
	private boolean IsLocalDatabaseValid()
	{
		String strDBFile = mstr_SystemDBPath + "/" + mstr_SysDBName;
		boolean bExist = CacheInfoMgr.Instance().isFileExist(strDBFile);
		if(bExist)
		{
			if(CheckDownLoadNewDb(strDBFile)<=0)
			{//作文包校验出错
				bExist = false;
			}
		}

		return bExist;
	}
	/**
	 * Resets the download and apply columns of every WritePKG row (there is no where clause). On
	 * failure the handle is closed and the error logged.
	 */
	private void clearPkgDbState()
	{
		MyOpenHelper myOpenHelper = new MyOpenHelper(this);
		SQLiteDatabase db = myOpenHelper.getReadableDatabase();
		if(db!=null)
		{
			try 
			{
				ContentValues values = new ContentValues();
		        values.put("download", getResources().getString(R.string.dbpkg_no_dnload));
		        values.put("apply", getResources().getString(R.string.dbpkg_no_apply));
		        db.update("WritePKG", values, null, null);
		        db.close();    
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				if(db!=null && db.isOpen())db.close();
				db=null;
			}		
		}
	}
	/**
	 * Stores the server version number as a float in the preferences.
	 */
	private void saveNewVerNoLocal(float fVerNo)
	{
		String structName = getResources().getString(R.string.config_file);
		String strKey = getResources().getString(R.string.new_serv_version);
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(strKey, fVerNo);
		editor.commit();
	}
	/**
	 * Parses the server's user-state text into ten values, caches them in CacheInfoMgr, and
	 * compares them with the counts stored in the preferences to show or hide the user and ask
	 * badges. Empty or null input returns without any change. Four keys fall back to "0" when
	 * absent; the rest pass the raw lookup to parse2Int.
	 */
	private void refreshUserState(String strUserState)
	{
		if(strUserState==null || strUserState.length()<=0)
			return;
		String str = "answercount";
		String strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nCountOfServ = 0;
		nCountOfServ = CacheInfoMgr.parse2Int(strCount==null || strCount.length()<=0 ? "0" : strCount);

		str = "score";
		strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nScoreOfServ = 0;
		nScoreOfServ = CacheInfoMgr.parse2Int(strCount==null || strCount.length()<=0 ? "0" : strCount);

		str = "exanswernum";
		strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nExAnswerNumOfServ = 0;
		nExAnswerNumOfServ = CacheInfoMgr.parse2Int(strCount==null || strCount.length()<=0 ? "0" : strCount);

		str = "askcount";
		strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nAskCountOfServ = 0;
		nAskCountOfServ = CacheInfoMgr.parse2Int(strCount);

		str = "talkmsgcount";
		strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nTalkCountOfServ = 0;
		nTalkCountOfServ = CacheInfoMgr.parse2Int(strCount);

		str = "talkmainmsgcount";
		strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nTalkMainMsgCountOfServ = 0;
		nTalkMainMsgCountOfServ = CacheInfoMgr.parse2Int(strCount);
		
		str = "fanscount";
		strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nFansCountOfServ = 0;
		nFansCountOfServ = CacheInfoMgr.parse2Int(strCount);

		str = "scarecount";
		strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nScareCountOfServ = 0;
		nScareCountOfServ = CacheInfoMgr.parse2Int(strCount);

		//用户头像
		str = "imgurl";
		String strImgUrl = CacheInfoMgr.getValueByKey(strUserState, str);
		
		//作文评论
		str = "pushcmtnum";
		strCount = CacheInfoMgr.getValueByKey(strUserState, str);
		int nCmtCountOfServ = 0;
		nCmtCountOfServ = CacheInfoMgr.parse2Int(strCount==null || strCount.length()<=0 ? "0" : strCount);
		
		//缓存到内存
		CacheInfoMgr.Instance().setAnswerCount(nCountOfServ);//答题量
		CacheInfoMgr.Instance().setAnswerScore(nScoreOfServ);//答题得分
		CacheInfoMgr.Instance().setExAnswerCount(nExAnswerNumOfServ);//交卷量
		CacheInfoMgr.Instance().setAskCount(nAskCountOfServ);//提问数量
		CacheInfoMgr.Instance().setCmtCount(nCmtCountOfServ);//作文评论数
		CacheInfoMgr.Instance().setTalkMsgCount(nTalkCountOfServ);//留言数量
		CacheInfoMgr.Instance().setTalkMsgMainCount(nTalkMainMsgCountOfServ);//作文点评数
		CacheInfoMgr.Instance().setFansCount(nFansCountOfServ);//粉丝数
		CacheInfoMgr.Instance().setScareInfoCount(nScareCountOfServ);//吓人消息数
		CacheInfoMgr.Instance().setUserServImgPath(this, strImgUrl);//用户头像
		
		//与本地记录比较
        String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.help_answer_num);
        SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
        int nCountOfLocal = settings.getInt(strKey, 0);
        
        //答题得分
	    strKey = getResources().getString(R.string.user_answer_score);
	    int nScoreOfLocal = settings.getInt(strKey, 0);

	    //交卷量
	    strKey = getResources().getString(R.string.ex_answer_num);
	    int nExAnswerNumOfLocal = settings.getInt(strKey, 0);
	    Log.i("zlq-localExAnswerNum:",""+nExAnswerNumOfLocal);
	    //提问数量
	    strKey = getResources().getString(R.string.help_ask_count);
	    int nAskCountOfLocal = settings.getInt(strKey, 0);
	    
        //留言数量
	    strKey = getResources().getString(R.string.talk_msg_count);
	    int nTalkMsgCountOfLocal = settings.getInt(strKey, 0);
        //作文点评数
	    strKey = getResources().getString(R.string.talk_msgmain_count);
	    int nTalkMsgMainCountOfLocal = settings.getInt(strKey, 0);
	    
        //粉丝数
	    strKey = getResources().getString(R.string.user_fans_count);
	    int nFansCountOfLocal = settings.getInt(strKey, 0);
	    //吓人消息数
	    strKey = getResources().getString(R.string.user_scareinfo_count);
	    int nScareInfoCountOfLocal = settings.getInt(strKey, 0);
	    //作文评论数
	    strKey = getResources().getString(R.string.push_cmt_count);
	    int nCmtCountOfLocal = settings.getInt(strKey, 0);
	    
	    // The user-tab badge shows when any server count exceeds the local one or a package
	    // download is pending. Example: server score 120 against local 100 shows it.
	    if(nScoreOfServ>nScoreOfLocal || nTalkCountOfServ>nTalkMsgCountOfLocal 
	        || nCmtCountOfServ>nCmtCountOfLocal 
	        || nFansCountOfServ>nFansCountOfLocal || nScareCountOfServ>nScareInfoCountOfLocal
	        || CacheInfoMgr.Instance().isNeedDnLoadNewDb())
	    {
	    	setTipShow(PAGE_ITEM_USER);
	    }
	    else
	    {
	    	setTipHide(PAGE_ITEM_USER);
	    }
	    // A lower server score replaces the local answer score, e.g. server 90 against local 100
	    // stores 90. A higher server score is not copied down; it only lights the badge.
	    if(nScoreOfServ < nScoreOfLocal)
	    {//以服务器上得分为准
	    	fixAnswerScore(nScoreOfServ);
	    }
	    
	    // The ask-tab badge depends on a different group of counts: answers, questions, submitted
	    // answers and main talk messages.
	    if(nCountOfServ>nCountOfLocal || nAskCountOfServ>nAskCountOfLocal 
		        || nExAnswerNumOfServ>nExAnswerNumOfLocal || nTalkMainMsgCountOfServ>nTalkMsgMainCountOfLocal)
	    {
	    	setTipShow(PAGE_ITEM_ASK);
	    }
	    else
	    {
	    	setTipHide(PAGE_ITEM_ASK);
	    }	    
	}

	/**
	 * Starts the user-state download service; the activity does not wait for it here.
	 */
	private void refreshUserState()
	{
		dnLoadUserStateByService();
	}
	private void dnLoadUserStateByService() 
	{
		Intent intent = new Intent(this, DnUserStateService.class);
        startService(intent);
	}

	/**
	 * Shows the daily sign-in dialog once per calendar day, and only for users with a net name.
	 * The stored date is matched with contains against today's yyyy-MM-dd. The default "" never
	 * contains it, so a user who never signed in is always prompted. Dismissing the dialog without
	 * the button records nothing, so it reappears on the next launch that day.
	 */
	private void tipUserNewDay()
	{
		String structName = getResources().getString(R.string.config_file);
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		
        String NetName = settings.getString(getResources().getString(R.string.net_name), null);
        if(NetName==null || NetName.length()<=0)
        {//没有登录用户，不提醒签到
        	return;
        }
		
		int nScoreByNewDay = settings.getInt(getResources().getString(R.string.user_score_key), 0);
		
		String strNewDayDateRecord = settings.getString(getResources().getString(R.string.new_day_date), "");
		SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy-MM-dd");
		String strToday  = sdfTemp.format(new Date());
		
		if(strNewDayDateRecord!=null && strNewDayDateRecord.contains(strToday)==false)
		{
        	// The custom layout is set on the window after show(), replacing the dialog's default
        	// content; the views are looked up on that window.
        	final AlertDialog newSignDlg = new AlertDialog.Builder(this).create();   //创建对话框  
        	newSignDlg.show();//显示对话框
                Window window = newSignDlg.getWindow();
                window.setContentView(R.layout.sign_alert_dlg);
                Button btnSignDay = (Button) window.findViewById(R.id.btn_sign_day);
                TextView tv_userscore = (TextView) window.findViewById(R.id.tv_userscore);
                // Shows the score as it was before today's bonus is added.
                tv_userscore.setText("（"+ nScoreByNewDay +"）");
                btnSignDay.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick(View v) {
        				newSignDlg.dismiss();
        				procNewDaySign();//累计今日签到
        				ToastUtil toastUtil = new ToastUtil();
        				toastUtil.Short(MainActivity.this, "  赠送 100 个积分  ").setToastBackground(Color.WHITE, R.drawable.toast_radius).show();
        			}
        		});
		}
	}
	/**
	 * Adds CacheInfoMgr.NEW_DAY_SCORE to the score, increments the sign-in count and records
	 * today's date. It writes the same key that tipUserNewDay reads, which suppresses the prompt
	 * until the date changes. All three values go in one commit.
	 */
	private void procNewDaySign()
	{//累计今日签到的
		String strStructName = getResources().getString(R.string.config_file);
		
		SharedPreferences settings = getSharedPreferences(strStructName, MODE_PRIVATE);

		String strKeyUserScore = getResources().getString(R.string.user_score_key);
	    int nUserScore = settings.getInt(strKeyUserScore, 0);
	    nUserScore += CacheInfoMgr.NEW_DAY_SCORE;

		String strKeySignCount = getResources().getString(R.string.user_sign_key);
		int nSignCount = settings.getInt(strKeySignCount, 0);
		++nSignCount;
		
		SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy-MM-dd");
		String strToday  = sdfTemp.format(new Date());
		String strNewDayDateRecord = getResources().getString(R.string.new_day_date);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(strKeyUserScore, nUserScore);
		editor.putInt(strKeySignCount, nSignCount);
		editor.putString(strNewDayDateRecord, strToday);
		editor.commit();		
	}
	/**
	 * Hands the URL to CacheInfoMgr with the article-database download type; the download itself
	 * happens outside this activity.
	 */
	private void dnLoadArticalsByService(String strURL)
	{
        CacheInfoMgr.Instance().OpenLinkUseMobileWeb(strURL, getApplicationContext(),CacheInfoMgr.DNLOAD_TYPE_WRITEDB);
	}
	
	/**
	 * The package list URL is the get_db_list resource followed by the installed version name, so
	 * the server can answer per version.
	 */
	public void startDownLoadArticals()
	{
		String strVerName = CacheInfoMgr.getVerName(this);
		String strURLOfDnDb = getResources().getString(R.string.get_db_list);
		String strURL = strURLOfDnDb + strVerName;
		dnLoadArticalsByService(strURL);
	}
	/**
	 * Counts the articles in packages that are downloaded but not yet applied, and resets any such
	 * package whose file is unusable so that it can be downloaded again. Returns true when local
	 * articles plus those pending articles are still fewer than mi_newServerArticalCount. Example:
	 * local 1000, pending packages with 200 and 0 articles, server 1300 gives 1200 < 1300, so
	 * true, and the empty package is reset.
	 */
	private boolean IsNeedDownLoadNewDb()
	{//check现有数据包和已有的
		ArrayList<String> arrInvaildPkgDb = new ArrayList<String>();
        int nValidDownLoadCount = 0;
		MyOpenHelper myOpenHelper = new MyOpenHelper(this);
		SQLiteDatabase db = myOpenHelper.getReadableDatabase();
		if(db!=null)
		{
			try 
			{
                String strTableName = "WritePKG";
	            Cursor cursor=db.query(strTableName,null,null,null,null,null,null);
	            if(cursor!=null)
	            {
	            	boolean bMoveToFirst = cursor.moveToFirst();
	            	int nNameIdx = cursor.getColumnIndex("dbname");
	            	int nDownLoadIdx = cursor.getColumnIndex("download");
	         	    int nApplyIdx = cursor.getColumnIndex("apply");
	            	while(bMoveToFirst)
	            	{
	            		String strDBName = cursor.getString(nNameIdx);
	            		String strDNload = cursor.getString(nDownLoadIdx);
	            		String strApply = cursor.getString(nApplyIdx);
	            		if(strDBName!=null && strDNload!=null && strDNload.equals(getResources().getString(R.string.dbpkg_dnload)) )
	            		{//已经下载过的
	            			// A null apply value is treated as not applied.
	            			if(strApply==null || strApply.equals(getResources().getString(R.string.dbpkg_no_apply)) )
	            			{//还没有使用的数据包
	            				String strDBFile = CacheInfoMgr.Instance().getSystemDBFilePath(this, strDBName);
	            				// A package with zero articles, or one that fails to open, returns
	            				// 0; in the failure case its file has already been deleted.
	            				int nCount = CheckDownLoadNewDb(strDBFile);
	            				nValidDownLoadCount += nCount;
	            				if(nCount<=0)
	            				{
	            					arrInvaildPkgDb.add(strDBName);
	            				}
	            			}
	            		}
	            		bMoveToFirst = cursor.moveToNext();
	            	}
		            cursor.close();	
	            }
	            // Rows are updated only after the cursor loop has finished, so the query is not
	            // modified while it is being read.
	            for(int nIdx=0;nIdx<arrInvaildPkgDb.size();++nIdx)
	            {
	            	String strDbNameInvalid = arrInvaildPkgDb.get(nIdx);
	                ContentValues values = new ContentValues();
	                values.put("download", getResources().getString(R.string.dbpkg_no_dnload));
	                values.put("apply", getResources().getString(R.string.dbpkg_no_apply));
	                String strWhere = "dbname = ? ";
	                db.update("WritePKG", values, strWhere, new String[]{strDbNameInvalid});
	            }
			} catch (Exception e) 
			{
				e.printStackTrace();
			}	
		}
		if(db!=null)db.close();
		
		int nCurLocalArticalCount = CacheInfoMgr.Instance().getArticalCount();
		// Uses the cached article count, which initWritingCount refreshes after each open or
		// merge.
		return (nCurLocalArticalCount + nValidDownLoadCount) < mi_newServerArticalCount;
	}
	/**
	 * Returns the writelist row count of the database file, or 0 if it is missing or unusable. The
	 * taglist and simlist counts are discarded; they run only so that a missing table throws. On
	 * any exception the file is deleted, so a corrupt package is not tried again.
	 */
	private int CheckDownLoadNewDb(String strDbFilePath)
	{//看新数据包是否可用
		int nCount = 0;
        boolean bExist = CacheInfoMgr.Instance().isFileExist(strDbFilePath);
        if(bExist)
        {
        	SQLiteDatabase db = null;
        	try 
        	{
        		db = SQLiteDatabase.openDatabase(strDbFilePath, null, SQLiteDatabase.OPEN_READONLY);
        		if(db!=null)
                {//统计文章数量，并校验各表可用
                    String strSQL = "select count(*) from writelist";
                    SQLiteStatement statement = db.compileStatement(strSQL);
                    nCount = (int) statement.simpleQueryForLong();
                    strSQL = "select count(*) from taglist";
                    statement = db.compileStatement(strSQL);
                    statement.simpleQueryForLong();
                    strSQL = "select count(*) from simlist";
                    statement = db.compileStatement(strSQL);
                    statement.simpleQueryForLong();
                    
                	db.close();
                }
        	} catch (Exception e) 
        	{
        		e.printStackTrace();
        		Log.i("zlq-数据库文件异常", e.toString());
				
				if(db!=null && db.isOpen())db.close();
				db=null;
				File file = new File(strDbFilePath);
				if(file!=null && file.exists())
				{
					file.delete();
				}
				return 0;
        	}		
        }
        return nCount;
	}
	/**
	 * True when at least one WritePKG row is downloaded and not yet applied. The match uses LIKE,
	 * so the resource values act as patterns and the match is case-insensitive for ASCII; rows
	 * whose apply value is NULL never match.
	 */
	private boolean haveNewDbPkgNeedApply()
	{
		boolean bHaveNewDb = false;
		MyOpenHelper myOpenHelper = new MyOpenHelper(this);
		SQLiteDatabase db = myOpenHelper.getReadableDatabase();
		if(db!=null)
		{
			if(db!=null)
			{
				String strTableName = "WritePKG";
				String[] arrReturnColumns = null;
				String strWhere = "apply like ? and download like ? ";
				Cursor cursor=db.query(strTableName,arrReturnColumns,strWhere,	
					new String[]
					{
						getResources().getString(R.string.dbpkg_no_apply),
						getResources().getString(R.string.dbpkg_dnload)
					},	
					null,null,null);
				if(cursor!=null)
				{
					bHaveNewDb = cursor.getCount()>0;
     		    	cursor.close();	
				}				
			}
		}

		if(db!=null)db.close();
		
		return bHaveNewDb;
	}
	
	/**
	 * Offers to merge downloaded packages. Nothing happens when the local count already reaches
	 * the server count or no package is waiting. The dialog cannot be cancelled by back or outside
	 * touches; "使用" sits on the negative button and runs the merge.
	 */
	private void canNewArticalDbToUse()
	{
		if(CacheInfoMgr.Instance().getArticalCount()>=mi_newServerArticalCount)
		{//已经使用
			return;
		}
		if(haveNewDbPkgNeedApply()==false)
		{//没有可用的新资源
			return;
		}
		
        AlertDialog articalDnLoadAt = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage("有新的作文更新啦！是否使用？")
                .setNegativeButton("使用", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    	ApplyNewDbPkg();
                    }
                })
        .setPositiveButton("关闭", null).create();
        articalDnLoadAt.setCancelable(false);
        articalDnLoadAt.show();
	}
	/**
	 * Merges every downloaded, unapplied package into the main database, marks each one applied,
	 * then recounts the articles. Names are collected and the package database closed first, so
	 * the merge loop opens a new writable handle per row update. Marking is what keeps a package
	 * from being merged twice, because the merge appends rows without checking for duplicates.
	 */
	private void ApplyNewDbPkg()
	{//应用最新的数据包
		ArrayList<String> arrSrcDbName = new ArrayList<String>();//临时需要用到的数据库文件名集
		
		MyOpenHelper myOpenHelper = new MyOpenHelper(this);
		SQLiteDatabase db = myOpenHelper.getReadableDatabase();
		if(db!=null)
		{
			String strTableName = "WritePKG";
			String[] arrReturnColumns = null;
			String strWhere = "apply like ? and download like ? ";
			Cursor cursor=db.query(strTableName,arrReturnColumns,strWhere,	
				new String[]
				{
					getResources().getString(R.string.dbpkg_no_apply),
					getResources().getString(R.string.dbpkg_dnload)
				},	
				null,null,null);
			if(cursor!=null)
			{
    			boolean bMoveToFirst = cursor.moveToFirst();
     			int nNameIdx = cursor.getColumnIndex("dbname");
     			while(bMoveToFirst)
     			{
     				String strDBName = cursor.getString(nNameIdx);
     				if(strDBName!=null)
     				{
     					arrSrcDbName.add(strDBName);
     				}
     				bMoveToFirst = cursor.moveToNext();
     			}
     			cursor.close();				
			}
		}
		if(db!=null)db.close();
		
		//合并数据库
		for(int nIdx=0;nIdx<arrSrcDbName.size();++nIdx)
		{
			String strSrcDbName = arrSrcDbName.get(nIdx);
			String strSrcDbFile = CacheInfoMgr.Instance().getSystemDBFilePath(this, strSrcDbName);
			ApplyNewDbPkg(strSrcDbFile);
			//标记已使用
			ContentValues values = new ContentValues();
			values.put("apply", getResources().getString(R.string.dbpkg_apply));
			SQLiteDatabase pkgDb = myOpenHelper.getWritableDatabase();
			pkgDb.update("WritePKG", values, "dbname = ? ", new String[]{strSrcDbName});
			pkgDb.close();
		}
		// Refreshes the cached article count so that later checks against the server count see the
		// merged total.
		initWritingCount();
	}
	/**
	 * Appends every row of writelist, taglist and simlist from the package file into the shared
	 * database held by CacheInfoMgr, which initDatabase must have opened. Each table is copied in
	 * its own transaction with one prepared insert. Nulls become empty strings and all values are
	 * bound as text. A missing package file is skipped.
	 */
	private void ApplyNewDbPkg(String strSrcDbFile)
	{
		SQLiteDatabase sqlDstDb = CacheInfoMgr.Instance().getDatabase();

		boolean bExistSrc = CacheInfoMgr.Instance().isFileExist(strSrcDbFile);
		if(bExistSrc)
		{
			SQLiteDatabase sqlSrcDb = SQLiteDatabase.openDatabase(strSrcDbFile, null, SQLiteDatabase.OPEN_READONLY);
    		if(sqlSrcDb!=null)
    		{
    			try 
    			{//查询新加的文章
    				//table [writelist]
        			Cursor cursorSrcTable = sqlSrcDb.rawQuery("select * from writelist;", null);
        			if(cursorSrcTable!=null)
        			{
        				// A new cursor sits before the first row, so moveToNext lands on the first
        				// row and an empty table skips the loop.
        				boolean bMoveToFirst = cursorSrcTable.moveToNext();
        				//table [writelist]
        				int idx_name = cursorSrcTable.getColumnIndex("name"); 
        				int idx_maintype = cursorSrcTable.getColumnIndex("maintype"); 
        				int idx_subtype = cursorSrcTable.getColumnIndex("subtype"); 
        				int idx_wordnum = cursorSrcTable.getColumnIndex("wordnum");

        				sqlDstDb.beginTransaction();
        				String strSQL = "INSERT INTO writelist (name, maintype, subtype, wordnum) VALUES (?, ?, ?, ?)";
        				SQLiteStatement statement = sqlDstDb.compileStatement(strSQL);
        				while(bMoveToFirst)
        				{
        					//name  maintype  subtype  wordnum
        					String strName = cursorSrcTable.getString(idx_name);
        					if(strName==null)strName = "";
        					String strMainType   = cursorSrcTable.getString(idx_maintype);
        					if(strMainType==null)strMainType = "";
        					String strSubType   = cursorSrcTable.getString(idx_subtype);
        					if(strSubType==null)strSubType = "";
        					String strWordNum   = cursorSrcTable.getString(idx_wordnum);
        					if(strWordNum==null)strWordNum = "";
        					statement.bindString(1, strName);
        					statement.bindString(2, strMainType);
        					statement.bindString(3, strSubType);
        					statement.bindString(4, strWordNum);
        					statement.execute();
        					statement.clearBindings();
        					
        					bMoveToFirst = cursorSrcTable.moveToNext();
        				}
        				// Marking success before endTransaction makes the whole table's inserts
        				// commit together.
        				sqlDstDb.setTransactionSuccessful();
        				sqlDstDb.endTransaction();
        				cursorSrcTable.close();
        			}
        			
        			//table [taglist]
        			cursorSrcTable = sqlSrcDb.rawQuery("select * from taglist;", null);
        			if(cursorSrcTable!=null)
        			{
        				boolean bMoveToFirst = cursorSrcTable.moveToNext();
        				//table [taglist]
        				int idx_tag0 = cursorSrcTable.getColumnIndex("tag0"); 
        				int idx_tag1 = cursorSrcTable.getColumnIndex("tag1"); 
        				int idx_tag2 = cursorSrcTable.getColumnIndex("tag2");

        				sqlDstDb.beginTransaction();
        				String strSQL = "INSERT INTO taglist (tag0, tag1, tag2) VALUES (?, ?, ?)";
        				SQLiteStatement statement = sqlDstDb.compileStatement(strSQL);
        				while(bMoveToFirst)
        				{
        					String strTag0 = cursorSrcTable.getString(idx_tag0);
        					if(strTag0==null)strTag0 = "";			
        					String strTag1   = cursorSrcTable.getString(idx_tag1);
        					if(strTag1==null)strTag1 = "";
        					String strTag2   = cursorSrcTable.getString(idx_tag2);
        					if(strTag2==null)strTag2 = "";
        					
        					statement.bindString(1, strTag0);
        					statement.bindString(2, strTag1);
        					statement.bindString(3, strTag2);
        					statement.execute();
        					statement.clearBindings();
        					
        					bMoveToFirst = cursorSrcTable.moveToNext();
        				}
        				sqlDstDb.setTransactionSuccessful();
        				sqlDstDb.endTransaction();
        				cursorSrcTable.close();
        			}
        			
        			//table [simlist]
        			cursorSrcTable = sqlSrcDb.rawQuery("select * from simlist;", null);
        			if(cursorSrcTable!=null)
        			{
        				boolean bMoveToFirst = cursorSrcTable.moveToNext();
        				int idx_sim0 = cursorSrcTable.getColumnIndex("sim0"); 
        				int idx_sim1 = cursorSrcTable.getColumnIndex("sim1"); 
        				int idx_sim2 = cursorSrcTable.getColumnIndex("sim2"); 

        				sqlDstDb.beginTransaction();
        				String strSQL = "INSERT INTO simlist (sim0, sim1, sim2) VALUES (?, ?, ?)";
        				SQLiteStatement statement = sqlDstDb.compileStatement(strSQL);
        				while(bMoveToFirst)
        				{
        					String strSim0   = cursorSrcTable.getString(idx_sim0);
        					if(strSim0==null)strSim0 = "";
        					String strSim1   = cursorSrcTable.getString(idx_sim1);
        					if(strSim1==null)strSim1 = "";
        					String strSim2   = cursorSrcTable.getString(idx_sim2);
        					if(strSim2==null)strSim2 = "";
        					
        					statement.bindString(1, strSim0);
        					statement.bindString(2, strSim1);
        					statement.bindString(3, strSim2);
        					statement.execute();
        					statement.clearBindings();

        					bMoveToFirst = cursorSrcTable.moveToNext();
        				}
        				sqlDstDb.setTransactionSuccessful();
        				sqlDstDb.endTransaction();
        				cursorSrcTable.close();
        			}
	            	sqlSrcDb.close();
				} catch (Exception e) 
				{
					e.printStackTrace();
					Log.i("zlq-数据库文件异常", e.toString());
					// Ending an open transaction without marking success rolls back only the table
					// being copied; tables committed earlier stay merged.
					if(sqlDstDb.inTransaction())sqlDstDb.endTransaction();
					if(sqlSrcDb!=null)sqlSrcDb.close();
					sqlSrcDb=null;
				}	
    		}
		}
	}
	/**
	 * Replaces the shared database handle in CacheInfoMgr with a new read-write connection to the
	 * main file. Any old handle is closed first. A missing file or failed open leaves the cache
	 * holding null, which initWritingCount treats as zero articles.
	 */
	private void initDatabase() 
	{
	    String strDbName = CacheInfoMgr.Instance().getDBFileName();
	    String strDbFile = CacheInfoMgr.Instance().getSystemDBFilePath(this,strDbName);
	   
	    boolean bExist = CacheInfoMgr.Instance().isFileExist(strDbFile);
	    if(bExist)
	    {
	        try {
	        	SQLiteDatabase db        	= CacheInfoMgr.Instance().getDatabase();
	        	if(db!=null && db.isOpen()){db.close();db=null;CacheInfoMgr.Instance().setDatabase(null);}
				db=SQLiteDatabase.openDatabase(strDbFile, null, SQLiteDatabase.OPEN_READWRITE);
				CacheInfoMgr.Instance().setDatabase(db);
			} catch (Exception e) {
				e.printStackTrace();
				CacheInfoMgr.Instance().setDatabase(null);
			}
	    }
	    else
	    {
	    	CacheInfoMgr.Instance().setDatabase(null);
	    }
	}
	/**
	 * Serves the pre-built fragments by position; the count is always the length of views, and
	 * every page reports the same title.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter{  

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);  
        }  
  
        @Override  
        public Fragment getItem(int position) {
            
            return views[position];  
        }  
  
        @Override  
        public int getCount() {
            return views.length;  
        }  
        @Override  
        public CharSequence getPageTitle(int position){  
            return "articles";
        }
	}


	
	/**
	 * Copies the bundled raw database into the system path when the file is missing or bForce is
	 * set, then opens it and starts the user flow. mkdir creates only the last directory level.
	 * FileOutputStream truncates an existing file, so a forced copy fully replaces it. Copy errors
	 * are logged and the method still opens whatever file exists.
	 */
	private void createDatabase(boolean bForce)
	{
		File file = new File(mstr_SystemDBPath);  
		if(!file.exists()||!file.isDirectory()){  
	     	file.mkdir();  
	    }
		String strDbFilePath = mstr_SystemDBPath + "/" + mstr_SysDBName;	    
	    boolean bExist = CacheInfoMgr.Instance().isFileExist(strDbFilePath);
	    if( (bExist==false) || bForce)
	    {
		    InputStream is = getResources().openRawResource(R.raw.iwrite);
		    File file2 = new File(mstr_SystemDBPath,mstr_SysDBName);  
		    FileOutputStream fos = null;  
		    try  
		    {  
		    	file2.createNewFile();
		        fos = new FileOutputStream(file2);  
		        
		        // Copies in 3096-byte chunks, writing only the count actually read, so the last
		        // partial chunk is not padded.
		        byte[] buffer = new byte[3096];  
		        int count = 0;  
		        while ((count = is.read(buffer)) != -1)  
		        {  
		            fos.write(buffer, 0, count);  
		        }  
		    }  
		    catch (FileNotFoundException e)  
		    {  
		        e.printStackTrace();  
		    }  
		    catch (IOException e)  
		    {  
		        e.printStackTrace();  
		    }  
		    finally  
		    {  
		        try  
		        {  
		        	if(fos!=null)
		        	{
			            fos.flush();
			            fos.close();  
		        	}
		        	if(is!=null)
		        	{
			            is.close();
		        	}
		        }  
		        catch (IOException e)  
		        {  
		            e.printStackTrace();  
		        }  
		    }  
	    }
	    // Open, count and user setup run after every path, including a skipped copy.
	    initDatabase();
	    initWritingCount();
	    
	    initPersonalInfo();
	}
	
	/**
	 * Always stores the raw string, but updates the cached ad type only when the string is
	 * numeric, so "abc" is saved while the cache keeps its previous value.
	 */
	private void saveCanAdInfo(String strCanAd)
	{
		String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.adverse_type);
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(strKey, strCanAd);
		editor.commit();
		
		if(CacheInfoMgr.isNumeric(strCanAd))
		{
			CacheInfoMgr.Instance().setAdverseType(Integer.parseInt(strCanAd));
    	}
	}
	/**
	 * Stores the raw config value for whether points can be exchanged.
	 */
	private void saveCanSendScoreInfo(String strCanSendScore)
	{
		String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.can_send_score);
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(strKey, strCanSendScore);
		editor.commit();
	}
	/**
	 * Stores the search URL; the caller has already replaced a missing value with the default
	 * search address.
	 */
	private void saveSearchUrlInfo(String strSearchURL)
	{
		String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.search_url);
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(strKey, strSearchURL);
		editor.commit();
	}
	/**
	 * Stores the config value under the ie_search key as a string, "0" by default from the caller.
	 */
	private void saveIeSearchCfg(String strIeSearch)
	{
		String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.ie_search);
		SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(strKey, strIeSearch);
		editor.commit();
	}
    /**
     * Turns the config text into a Bundle keyed by resource strings, which the DNLOAD_NEWCFG_OK
     * handler then reads. Returns null for null or empty input. String fields are stored as looked
     * up and may be null; the two integer limits always get a positive value.
     */
    private Bundle parseConfigInfo(String strConfigInfo)
    {
        if(strConfigInfo==null || strConfigInfo.length()==0)return null;

        Bundle bundle = new Bundle();
        
        String strWriteCount = CacheInfoMgr.getValueByKey(strConfigInfo, "writecount");
        
        String strNewVername = CacheInfoMgr.getValueByKey(strConfigInfo, "serversion");
        String strADVerse = CacheInfoMgr.getValueByKey(strConfigInfo, "adtype");
        String strSearchUrl = CacheInfoMgr.getValueByKey(strConfigInfo, "searchurl");
        String strIeSearch = CacheInfoMgr.getValueByKey(strConfigInfo, "iesearch");
        String strDnShareImg = CacheInfoMgr.getValueByKey(strConfigInfo, "dnshareimg");
        
        String strCanSendScore = CacheInfoMgr.getValueByKey(strConfigInfo, "cansendscore");

        String strMgrDay = CacheInfoMgr.getValueByKey(strConfigInfo, "mgrdays");
        int nSynserMgrDays = 7;//默认
        // A non-positive or unparseable day count falls back to 7, e.g. "0" gives 7 and "10" stays
        // 10.
        if(CacheInfoMgr.isNumeric(strMgrDay))
        {
        	try {
				nSynserMgrDays = Integer.parseInt(strMgrDay);
			} catch (Exception e) {
				e.printStackTrace();
				nSynserMgrDays = 7;
			}
        	if(nSynserMgrDays<=0)
        	{
        		nSynserMgrDays = 7;
        	}
        }
        
        String strMgrTmes = CacheInfoMgr.getValueByKey(strConfigInfo, "mgrtimes");
        int nSynserMgrTimes = 5;//默认
        // Same rule for the per-day limit, with a default of 5.
        if(CacheInfoMgr.isNumeric(strMgrTmes))
        {
        	try {
        		nSynserMgrTimes = Integer.parseInt(strMgrTmes);
			} catch (Exception e) {
				e.printStackTrace();
				nSynserMgrTimes = 5;
			}
        	if(nSynserMgrTimes<=0)
        	{
        		nSynserMgrTimes = 5;
        	}
        }
        
        // parse2Int converts the article count; the handler then compares it with the local count.
        bundle.putInt(getResources().getString(R.string.count_article), CacheInfoMgr.parse2Int(strWriteCount));
        bundle.putString(getResources().getString(R.string.new_vername), strNewVername);
        bundle.putString(getResources().getString(R.string.adverse_type), strADVerse);
        bundle.putString(getResources().getString(R.string.search_url), strSearchUrl);
        bundle.putString(getResources().getString(R.string.ie_search), strIeSearch);
        bundle.putString(getResources().getString(R.string.dn_share_wximg), strDnShareImg);//分享图片
        bundle.putString(getResources().getString(R.string.can_send_score), strCanSendScore);//积分兑换是否可用
        bundle.putInt(getResources().getString(R.string.mgr_max_days), nSynserMgrDays);//答题管理保留天数
        bundle.putInt(getResources().getString(R.string.mgr_max_time), nSynserMgrTimes);//每天最高答题次数
        
        return bundle;
    }

	/**
	 * Without a net name, registration is skipped and the config download starts at once.
	 * Otherwise a worker thread GETs reg_user_asp plus the ID. It posts REG_USER_FINISH whether
	 * the request succeeds, fails or throws IOException, so the config download always follows.
	 */
	private void regCurrentUser(final String UserID)
	{//UserID: 网络注册
        String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.net_name);	  	
        SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
        String strNetName = settings.getString(strKey, "");
        
        if(strNetName.length()<=0)
        {
        	loadNewConfigFromServer();
        	return;
        }
		
		new Thread()
		{
			public void run()
			{
				String baseUrl = getResources().getString(R.string.reg_user_asp);

				String strNewUser = baseUrl + UserID;
				
				// Each request builds its own client with 15-second connect and read timeouts.
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15,TimeUnit.SECONDS);
				OkHttpClient client = builder.build();
				Request request;
				request = new Request.Builder()
						.get()
						.url(strNewUser)
						.build();
				
				Call call = client.newCall(request);

				try
				{
					final Response response = call.execute();
					if (response.isSuccessful()) 
					{
		                String strResult = response.body().string().trim();
		                Log.i("zlq reguser -- ", strResult);
					}
					else
					{
						Log.i("zlq reguser -- ", "Fail!");
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				mh_ProcessHandler.sendEmptyMessage(R.integer.REG_USER_FINISH);
			}
		}.start();
	}
	
	/**
	 * Downloads the config on a worker thread and posts the trimmed body as DNLOAD_NEWCFG_OK
	 * without checking the HTTP status. An IOException posts nothing, so the config handling and
	 * user-state refresh do not run for that attempt.
	 */
	private void loadNewConfigFromServer()
	{
		new Thread()
		{
			public void run() {
				String strNewDownloadURL = getResources().getString(R.string.new_config_asp);
			    
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15,TimeUnit.SECONDS);
				OkHttpClient client = builder.build();
				Request request;
				request = new Request.Builder()
						.get()
						.url(strNewDownloadURL)
						.build();
				
				Call call = client.newCall(request);

				try {
					final Response response = call.execute();        
					Message msg = mh_ProcessHandler.obtainMessage();
					msg.what = R.integer.DNLOAD_NEWCFG_OK;
					String strConfigInfo = response.body().string().trim();
					msg.obj = strConfigInfo;
					mh_ProcessHandler.sendMessage(msg);
					Log.i("zlq config -- ", strConfigInfo);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * A non-cancelable notice with a single button that simply closes it.
	 */
	private void canAPPDownLoad()
	{
        AlertDialog articalDnLoadAt = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage("有新版本发布啦，请尽快到应用市场下载吧！")
                .setNegativeButton("知道啦", null).create();
        articalDnLoadAt.setCancelable(false);
        articalDnLoadAt.show();
	}
	/**
	 * Sets up the user identity in one of three ways. With a stored ID, the local record is fed
	 * into the score rules, mirrored to external storage and the score uploaded. With no stored ID
	 * but an external file, the file's record is imported and registered. Otherwise a new ID is
	 * created, registered and written to external storage. Each path ends in a network call whose
	 * completion leads to the config download.
	 */
	private void initPersonalInfo()
	{
        String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.user_key);	  	
        SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
        String UserID = settings.getString(strKey, "");
        CacheInfoMgr cacheInfoMgr = CacheInfoMgr.Instance();
        
        Log.i("initPersonalInfo-zlq-1-UserID=", UserID);
        if(UserID.isEmpty())
        {
        	CacheInfoMgr.PopDebugInfo(this, "initPersonalInfo-zlq-1-UserID=", UserID);
        	boolean bScanUserInfo = false;
        	try
        	{//注册用户，检查外部存储区文件，如果有，读出来用。
        		bScanUserInfo = ExStorageHaveUserInfo();
        	} 
        	catch (IOException e) 
        	{
				e.printStackTrace();
			} 
        	// When the external file holds an ID but importing it throws, no ID is set here.
        	if(bScanUserInfo)
        	{
        		try
    			{//从外部存储区读出来，更新写到本地cfg里
    				UserID = SyncExStorageToLocal();
    		        regCurrentUser(UserID);
    		        cacheInfoMgr.setUserID(UserID);
    			}
    			catch (IOException e) 
    			{
    				e.printStackTrace();
    			}				
			}
        	else
        	{//如果没有，本地创建ExStorage写本地数据到该文件，供下次直接读取。
        		// The external file is written after the new ID is saved, so it carries the new
        		// ID.
        		UserID = CreateUserIdToSaveLocal();
		        regCurrentUser(UserID);
		        cacheInfoMgr.setUserID(UserID);
		        Log.i("initPersonalInfo-zlq-2-UserID=", UserID);
            	try {
					SyncLocalToExStorage();
				} 
            	catch (IOException e) 
            	{
					e.printStackTrace();
				}
        	}
        }
        else
        {//用本地数据
        	cacheInfoMgr.setUserID(UserID);
        	//需要同步本地到ExStorage文件
        	try 
    		{//修正得分，并写到外部存储区
        		// The score rule is applied before the mirror, so the external file gets the
        		// corrected values.
        		fixUserScore();
				SyncLocalToExStorage();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}	
            Log.i("initPersonalInfo-zlq-3-UserID=", UserID);
            
            upLoadUserScore();//上传用户得分，以备万一
        }
	}
	
	/**
	 * Uploads the local score, first creating and saving a user ID if none exists. Without a net
	 * name, it starts the config download directly and uploads nothing. Otherwise it POSTs
	 * username and score on a worker thread and then posts REG_USER_FINISH, which starts the
	 * config download.
	 */
	private void upLoadUserScore()
	{
		String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.user_key);	  	
        SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
        String UserID = settings.getString(strKey, "");
        
        Log.i("upLoadUserScore-zlq-1-UserID=", UserID);
        if(UserID.length()<=0)
        {
            UserID = CacheInfoMgr.createUserId();
            
            CacheInfoMgr.PopDebugInfo(this, "upLoadUserScore-zlq-2-UserID=", UserID);
            Log.i("upLoadUserScore-zlq-2-UserID=", UserID);
            SharedPreferences.Editor editor = settings.edit();
	        editor.putString(strKey, UserID);
			editor.commit();
        }
		
		strKey = getResources().getString(R.string.net_name);	  	
	    String strNetName = settings.getString(strKey, "");
	    if(strNetName.length()<=0)
	    {
	    	loadNewConfigFromServer();
        	return;
	    }
	    
	    strKey = getResources().getString(R.string.user_score_key);
	    // The score and ID are copied into final locals so the worker thread reads fixed values.
	    final String strScore = "" + settings.getInt(strKey, 0);
        final String strUserID = UserID;
		new Thread()
		{
			public void run()
			{
				String url = getResources().getString(R.string.save_userscore_asp);
				
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15,TimeUnit.SECONDS);
				OkHttpClient client = builder.build();
				FormBody body = new FormBody.Builder()
					    .add("username", strUserID)
					    .add("score", strScore)
					    .build();
				Request request = new Request.Builder().post(body)
						.url(url)
						.build();
				
				Call call = client.newCall(request);
				
				try
				{
					final Response response = call.execute();
					if (response.isSuccessful()) 
					{
		                String strResult = response.body().string().trim();
		                Log.i("zlq-result", strResult);
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				mh_ProcessHandler.sendEmptyMessage(R.integer.REG_USER_FINISH);
			}
		}.start();            
	}
	
	/**
	 * Creates an ID through CacheInfoMgr.createUserId, commits it under user_key, and returns it.
	 */
	private String CreateUserIdToSaveLocal()
	{
		String structName = getResources().getString(R.string.config_file);
        String strKey = getResources().getString(R.string.user_key);	        
        SharedPreferences settings = getSharedPreferences(structName, MODE_PRIVATE);
        String UserID = CacheInfoMgr.createUserId();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(strKey, UserID);
		editor.commit();
        Log.i("CreateUserIdToSaveLocal-zlq-1-UserID=", UserID);
        
        return UserID;
	}
	/**
	 * Closes the shared database and clears the run flag, so pending handler messages are ignored.
	 * Then it unregisters the receiver and stops the user-state service.
	 */
	@Override
    protected void onDestroy() 
    {
		SQLiteDatabase db = CacheInfoMgr.Instance().getDatabase();
		if(db!=null)db.close();

    	mb_isActivityRun = false;
        super.onDestroy();
        if(userstateReiceiver!=null)
        	unregisterReceiver(userstateReiceiver);//为了释放广播用的Reciver
        
	    stopService(new Intent(this, DnUserStateService.class));
    }
	/**
	 * Stores the writelist row count in CacheInfoMgr. A null database stores 0; a query failure
	 * returns early and leaves the previous count in place.
	 */
	void initWritingCount()
	{
		SQLiteDatabase db       = CacheInfoMgr.Instance().getDatabase();
		int nCount = 0;
		try 
		{
			if(db!=null)
			{
                //查询总数量
                String strSQL = "select count(*) from writelist";
                SQLiteStatement statement = db.compileStatement(strSQL);
                nCount = (int) statement.simpleQueryForLong();
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			return;
		}
		CacheInfoMgr.Instance().setArticalCount(nCount);
	}
	
	/**
	 * Back asks for confirmation; only "退出" passes on to the default handling, which finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle("温馨提示")
		.setMessage("确定要退出吗？")
		.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.super.onBackPressed();
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}	
	
	/**
	 * Generic GET helper: on a successful response it posts the trimmed body to the handler with
	 * the caller's message code. Failed status codes and IOExceptions post nothing.
	 */
	private void DownLoad_Link_String(final String strConfigUrl, final int msgWhat)
	{
		new Thread()
		{
			public void run() {
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(15, TimeUnit.SECONDS);
				builder.readTimeout(15,TimeUnit.SECONDS);
				OkHttpClient client = builder.build();
				Request request;
				request = new Request.Builder()
						.get()
						.url(strConfigUrl)
						.build();
				
				Call call = client.newCall(request);

				try 
				{
					final Response response = call.execute();
					if(response.isSuccessful())
					{
						String strResult = response.body().string().trim();
						if( mh_ProcessHandler!=null)
						{
							Message msg = mh_ProcessHandler.obtainMessage();
							msg.what = msgWhat;
							msg.obj = strResult;
							mh_ProcessHandler.sendMessage(msg);
						}
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
}
