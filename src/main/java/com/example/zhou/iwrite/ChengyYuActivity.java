/*
 * Runs a picture-guessing idiom game screen: it fetches an idiom record over HTTP on a background
 * thread, passes the response text to a main-thread handler, and shows the picture plus a grid of
 * candidate characters. Taps move characters from the grid into four answer buttons and back
 * again. When the button texts joined in order equal the idiom, progress (score, card count, level
 * and record id) is written to shared preferences and the next record is fetched. A banner ad is
 * requested on create and a native ad inside the level-up dialog, and the ad callbacks mostly log
 * or tear those views down. The loading flag, the running flag and the handler link the download
 * thread to the UI.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.toastutil.ToastUtil;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 看图猜成语
 *
 */

public class ChengyYuActivity extends AppCompatActivity implements
        View.OnClickListener, NativeExpressAD.NativeExpressADListener, UnifiedBannerADListener {

    /**
     * Message codes the download thread sends to the handler; the success message carries the
     * trimmed response body in msg.obj, the failure message carries nothing.
     */
    static final int MSG_LOAD_NOK   = 2057;
    static final int MSG_LOAD_OK    = 6169;

    /**
     * Created in onCreate on the main thread, so handleMessage and everything it calls run on the
     * UI thread.
     */
    private Handler mh_ProcessHandler;

    /**
     * Cleared in onDestroy so the handler drops any download result that arrives after the screen
     * is gone.
     */
    private boolean mb_isActivityRun;
    /**
     * Set just before a download starts and cleared by the handler on either outcome, so
     * load_Content starts at most one fetch at a time and a refresh tap during a fetch is ignored.
     */
    private boolean mb_isLoading;
    /**
     * Set when the tip dialog is shown; while true, a correct answer adds no score. showWordsGrid
     * resets it for each new idiom.
     */
    private boolean mb_isHelped;

    private Button btn_tip;
    private Button btn_back;
    private TextView tv_level;

    /**
     * Record id parsed from the last response; NextChengYu stores it and load_Content appends the
     * stored id to the query URL.
     */
    private String mstr_curRecordId;
    private String mstr_curChengYu;
    /**
     * Answer buttons in the order of arrBtnResId, which is also the order their texts are joined
     * into the guess. Each button's tag holds the grid index of the character it shows, or 999
     * when it is empty.
     */
    private ArrayList<Button> lst_btn_word;
    private int[] arrBtnResId = {R.id.btn_word1, R.id.btn_word2, R.id.btn_word3, R.id.btn_word4};

    private ImageView iv_chengyu;
    private ImageView iv_refresh;
    private GridView gv_wordlist;
    /**
     * One character per entry; an entry becomes "" while its character sits in an answer button,
     * so positions never shift and button tags stay valid.
     */
    private List<String> lst_words;
    private WordGridAdapter wordAdapter;

    private NativeExpressAD nativeExpressAD;
    private NativeExpressADView nativeExpressADView;
    /**
     * Assigned only in UpgradeLevel from the dialog layout; onADLoaded adds the native ad view to
     * it.
     */
    private ViewGroup container;  // 信息流数据容器

    private ViewGroup bannerContainer;    //广告条的加载页面
    private UnifiedBannerView bv;       //广告条对象

    /**
     * Flags and the handler are set before load_Content because it reads mb_isLoading and its
     * thread posts to the handler; init_UI must run before refreshLEVEL, which writes to tv_level.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_chengyu);

        mstr_curRecordId = "0";
        mstr_curChengYu = "";

        mb_isActivityRun = true;
        mb_isLoading = false;
        mb_isHelped = false;
        mh_ProcessHandler = new ChengyuActHandler(this);
        this.init_UI();
        this.load_Content();
        this.refreshLEVEL();

        //------------------------------------------
        //显示广告
        bannerContainer = (ViewGroup)this.findViewById(R.id.chengyubanner);
        // bannerContainer is looked up first because getBanner adds the banner view to it.
        this.showAdvertisement();
    }

    //显示广告
    private void showAdvertisement() {

        String strAdAppId = CacheInfoMgr.Instance().getAdAppID(this);
        String strAdBannerId = CacheInfoMgr.Instance().getAdBannerID(this);

        //参数检测，防止后续APP未启动，出现问题
        if(strAdAppId != null && strAdAppId.length() > 0 && strAdBannerId != null && strAdBannerId.length() > 0) {

            if(CacheInfoMgr.Instance().getAdverseType() >= 2) {
                getBanner().loadAD();	//开始加载广告
                Log.i("AD_DEMO", "调用loadAD");
            }
        }
    }

    /**
     * 创建BannerView对象
     * 请确保传入的是Activity实例
     * @return
     */
    private UnifiedBannerView getBanner() {

        String strAdAppID = CacheInfoMgr.Instance().getAdAppID(this);
        String strAdBannerId = CacheInfoMgr.Instance().getAdBannerID(this);

        // Any earlier banner is removed from the container and destroyed before a new one is
        // built, so the container holds one banner at a time.
        if(bv != null) {
            bannerContainer.removeView(bv);
            bv.destroy();
        }

        bv = new UnifiedBannerView(this, strAdAppID, strAdBannerId, this);
        bannerContainer.addView(bv, getUnifiedBannerLayoutParams());
        return bv;
    }

    /**
     * 创建BannerView时需要的layoutParam
     * 在初始化UnifiedBannerView时没有为UnifiedBannerView设置宽高，
     * 所以需要调用者在初始化UnifiedBannerView后为它设置宽高
     * @return
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        // Height is width divided by 6.4 and rounded, e.g. a 1080 px wide screen gives 1080 / 6.4
        // = 168.75, so the banner is 1080 x 169 px.
        return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
    }


    /**
     * 拉取失败回调
     *
     * @param adError
     */
    @Override
    public void onNoAD(AdError adError) {

        // Only logs the failure; there is no retry.
        Log.i(
                "GDT-",
                String.format("onNoAD, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg()));
    }

    /**
     * 拉取成功回调
     */
    @Override
    public void onADReceive() {
        Log.i("GDT-Banner", "onADReceive");
    }

    @Override
    public void onADExposure() {
        Log.i("GDT-Banner", "onADExposure");
    }

    @Override
    public void onADClosed() {
        Log.i("GDT-Banner", "onADClosed");
        // Nulling bv after destroying it keeps onDestroy from destroying the same banner a second
        // time.
        if (bv != null) {
            bannerContainer.removeAllViews();
            bv.destroy();
            bv = null;
        }
    }

    /**
     * 点击回调
     */
    @Override
    public void onADClicked() {
        // When getExt() returns null an empty string is logged in place of the click URL.
        Log.i("GDT-Banner", "onADClicked : "
                + (bv.getExt() != null ? bv.getExt().get("clickUrl") : ""));
    }

    /**
     * 点击浮层关闭回调
     */
    @Override
    public void onADCloseOverlay() {
        Log.i("GDT-Banner", "onADCloseOverlay");
    }

    /**
     * 离开应用回调
     */
    @Override
    public void onADLeftApplication() {
        Log.i("GDT-Banner", "onADLeftApplication");
    }

    /**
     * 全屏页打开回调
     */
    @Override
    public void onADOpenOverlay() {
        Log.i("GDT-Banner", "onADOpenOverlay");
    }


    //--------------------------------

    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        // UpgradeLevel asks for one ad with loadAD(1), so only the first view in the list is used.
        Log.i("ChengYuActvity-NativeAd", "onADLoaded: " + list.size());

        // The previous ad view is destroyed and the container made visible and emptied before the
        // new view is added, so at most one native ad shows in the dialog.
        if(nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }

        if(container.getVisibility() != View.VISIBLE){
            container.setVisibility(View.VISIBLE);
        }

        if(container.getChildCount() > 0){
            container.removeAllViews();
        }

        nativeExpressADView = list.get(0);
        container.addView(nativeExpressADView);
        // render() is called after the view is attached to the container; the result arrives in
        // onRenderSuccess or onRenderFail, which only log.
        nativeExpressADView.render();
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onRenderFail");
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onRenderSuccess");
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onADExposure");
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {

        Log.i("ChengYuActvity-NativeAd", "onADClicked");
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {

        Log.i("ChengYuActvity-NativeAd", "onADClosed");
        // Empties and hides the ad area so the dialog layout no longer reserves space for it.
        if(container != null && container.getChildCount() > 0){
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

        Log.i("ChengYuActvity-NativeAd", "onADLeftApplication");
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {

        Log.i("ChengYuActvity-NativeAd", "onADOpenOverlay");
    }

    @Override
    public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
        Log.i("ChengYuActvity-NativeAd", "onADCloseOverlay");
    }

    // 刷新等级
    private void refreshLEVEL()
    {
        // 读取等级
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        // A level never stored reads as 0, so the label shows "LEVEL0".
        int cur_level = sp.getInt(getResources().getString(R.string.chengyu_level), 0);

        tv_level.setText("LEVEL"+cur_level);
    }


    // 用户界面初始化
    private void init_UI()
    {
        // The answer buttons are set up first so lst_btn_word exists before any grid tap can reach
        // procWordGirdClick.
        init_BtnWords();

        btn_tip = (Button)this.findViewById(R.id.btn_tip);
        btn_back = (Button)this.findViewById(R.id.btn_back);
        iv_chengyu = (ImageView)this.findViewById(R.id.iv_chengyu);
        iv_refresh = (ImageView)this.findViewById(R.id.iv_refresh);
        gv_wordlist = (GridView)this.findViewById(R.id.gv_wordlist);
        tv_level = (TextView)this.findViewById(R.id.tv_level);

        // The adapter keeps this same list object; later code edits it in place and calls
        // notifyDataSetChanged and never replaces it.
        lst_words = new ArrayList<>();
        wordAdapter = new WordGridAdapter(this, lst_words);
        gv_wordlist.setAdapter(wordAdapter);
        gv_wordlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                procWordGirdClick(position);
            }
        });

        btn_tip.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        iv_refresh.setOnClickListener(this);
    }

    // Grid文字项目点击事件（添加到词组Buttons中）
    private void procWordGirdClick(int selIndex)
    {
        // Ignores taps before the lists exist and positions outside the list.
        if(lst_btn_word == null || lst_words == null) return;
        if(selIndex < 0 || selIndex >= lst_words.size()) return;

        String cur_char = lst_words.get(selIndex);
        boolean bAdded = false;
        // Puts the character into the first button whose trimmed text is empty and tags the button
        // with the grid index so procBtnWordClick can return it. For example, with buttons "A",
        // "", "B", "", tapping grid index 5 fills the second button and tags it 5.
        for(int i=0;i<lst_btn_word.size();i++)
        {
            if(bAdded) break;

            Button btn = lst_btn_word.get(i);
            CharSequence text = btn.getText();
            if(text.toString().trim().length() <= 0)
            {
                btn.setText(cur_char);
                btn.setTag(selIndex);
                bAdded = true;
            }
        }

        // All buttons already full: the tap changes nothing.
        if(!bAdded) return;

        // The slot is blanked, not removed, so the indexes stored in button tags still point at
        // the right entries.
        lst_words.set(selIndex,"");
        wordAdapter.notifyDataSetChanged();

        // Empty buttons add nothing to the join, so the guess stays shorter than a full answer
        // until the buttons are filled; the match is checked after each added character.
        StringBuilder stb_chengyu = new StringBuilder();
        for(int i=0;i<lst_btn_word.size();i++)
            stb_chengyu.append(lst_btn_word.get(i).getText().toString().trim());
        String strGuess_chengyu = stb_chengyu.toString();

        // 成语回答正确
        if(strGuess_chengyu.equals(mstr_curChengYu))
        {
            SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            String strNetName = sp.getString(getResources().getString(R.string.net_name), null);
            if(strNetName != null && strNetName.length()>0) // 已经登入用户，增加积分，提示回答正确
            {
                if(!mb_isHelped) // 未查看提示，才能增加积分
                {
                    new ToastUtil().Short(this, "  回答正确！奖励 5 个积分  ")
                            .setToastBackground(Color.WHITE, R.drawable.toast_radius)
                            .show();
                }
            }

            // NextChengYu saves progress and starts the next fetch; it returns true only when a
            // level was gained, which opens the level-up dialog.
            if(NextChengYu())
            {
               UpgradeLevel();
            }
        }
    }


    // 升级
    private void UpgradeLevel() {

        // The dialog is shown first and its window content then replaced with the level-up layout,
        // from which the close button and the ad container are looked up.
        final AlertDialog upLevelDlg = new AlertDialog.Builder(this).create();
        upLevelDlg.show();

        Window window = upLevelDlg.getWindow();
        window.setContentView(R.layout.alert_uplevel);

        Button btn_close = (Button) window.findViewById(R.id.btn_ok);

        container = (ViewGroup) window.findViewById(R.id.adcontainer);

        String strAdAppId = CacheInfoMgr.Instance().getAdAppID(this);
        String strAdViewId = CacheInfoMgr.Instance().getAdNativeID(this);

        //参数检测，防止后续APP未启动，出现问题
        if(strAdAppId != null && strAdAppId.length() > 0 && strAdViewId != null && strAdViewId.length() > 0) {
            try {
                // Requests one native ad sized 340 x 320; a NumberFormatException from the SDK is
                // logged and the dialog still opens without an ad.
                nativeExpressAD = new NativeExpressAD(this, new ADSize(340,320), strAdAppId, strAdViewId, this);
                nativeExpressAD.loadAD(1);
            }catch (NumberFormatException nmbErr){
                Log.w("ChengYuActvity-NativeAd","ad size invalid.");
            }
        }

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upLevelDlg.dismiss();
            }
        });


        // 关闭对话框监听
        upLevelDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if(nativeExpressADView != null) {
                    nativeExpressADView.destroy();
                    nativeExpressADView = null;
                }
            }
        });

        // NextChengYu has already committed the new level, so the label shows the raised value.
        refreshLEVEL();
    }


    // 下一个成语
    private boolean NextChengYu()
    {
        // Only a logged-in user gains score and cards. The score goes up by ONE_CHENGYU_SCORE
        // unless the tip was used, and the card count goes up by one; reaching ONE_LEVEL_CARD adds
        // a level and resets cards to 0. With a threshold of 10, a stored count of 9 becomes 10,
        // the level goes from 2 to 3, cards become 0 and the method returns true.
        boolean bUpgraded = false;

        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        SharedPreferences.Editor spedit = sp.edit();

        String net_name = sp.getString(getResources().getString(R.string.net_name), null);
        if(net_name != null && net_name.length() > 0)
        {
            // 未查看提示才能增加用户得分
            if(!mb_isHelped)
            {
                int user_score = sp.getInt(getResources().getString(R.string.user_score_key), 0);
                user_score += CacheInfoMgr.ONE_CHENGYU_SCORE;

                // 用户积分+5
                spedit.putInt(getResources().getString(R.string.user_score_key), user_score);
            }

            int cur_cards = sp.getInt(getResources().getString(R.string.chengyu_card), 0);
            cur_cards++;

            //十个成语升一级
            if(cur_cards >= CacheInfoMgr.ONE_LEVEL_CARD)
            {
               int chengyu_level = sp.getInt(getResources().getString(R.string.chengyu_level), 0);
               chengyu_level++;
                spedit.putInt(getResources().getString(R.string.chengyu_level), chengyu_level);

               cur_cards = 0;
                bUpgraded = true;
            }

            // 更新成语卡片数量
            spedit.putInt(getResources().getString(R.string.chengyu_card), cur_cards);
        }

        // 记录当前成语的ID
        spedit.putString(getResources().getString(R.string.chengyu_id_key), mstr_curRecordId);

        // commit() writes synchronously, so load_Content, called next, reads the new record id
        // from preferences.
        spedit.commit();

        //获取下一个成语的内容
        load_Content();

        return bUpgraded;
    }


    // 初始化词组按钮
    private void init_BtnWords()
    {
        // Each button gets this activity as its click listener; onClick sends them to
        // procBtnWordClick through its default branch.
        lst_btn_word = new ArrayList<>();

        for(int i=0;i<arrBtnResId.length;i++)
        {
            Button btn = (Button)this.findViewById(arrBtnResId[i]); // 第几个成员

            btn.setOnClickListener(this); // 点击事件

            lst_btn_word.add(btn); // 加入到List中
        }
    }

    // 处理词组按钮的点击事件
    private void procBtnWordClick(int btn_id)
    {
        // Finds the button's position in arrBtnResId; when the id is not found the loop ends with
        // id_index equal to the array length, 4.
        int id_index = 0;
        for(id_index=0;id_index<arrBtnResId.length;id_index++)
        {
            if(btn_id == arrBtnResId[id_index]) break;
        }

        if(id_index < 0 || id_index > lst_btn_word.size()) return;

        try
        {
            Button btn_sel = lst_btn_word.get(id_index);
            // An empty button carries tag 999, which fails the range check, so tapping it changes
            // nothing; an unset tag fails the Integer unboxing and is caught below.
            int word_idx = (Integer) btn_sel.getTag();
            if(word_idx >= 0 && word_idx < lst_words.size())
            {
                String sel_word = btn_sel.getText().toString().trim();

                // The character goes back to its original grid slot and the button is cleared and
                // marked empty with 999.
                lst_words.set(word_idx, sel_word);
                btn_sel.setText("");
                btn_sel.setTag((999));
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }

        wordAdapter.notifyDataSetChanged();
    }


    // 加载当前记录的成语内容
    private void load_Content()
    {
        SharedPreferences sp = this.getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
        String cur_id_key = getResources().getString(R.string.chengyu_id_key);
        // The stored id defaults to "0" when missing, and a blank id is also mapped to "0".
        String cur_id = sp.getString(cur_id_key, "0");

        if(cur_id.trim().length() <= 0) cur_id = "0"; // 数据安全性

        String querychengyu_asp = getResources().getString(R.string.get_chengyu_asp);
        // The request URL is the query base from string resources with the record id appended,
        // e.g. base + "0" on first run.
        final String chengyu_asp_url = querychengyu_asp + cur_id;

        // When a fetch is already running the request is dropped, not queued.
        if(!mb_isLoading)
        {
            mb_isLoading = true;
            DownLoad_Link_String(chengyu_asp_url);
        }
    }


    private void show_Content(String chengyu_content)
    {
        // Runs on the main thread from the handler. It clears every answer button and marks it
        // empty with tag 999, then reads the recordid, chengyu, imgurl and words fields from the
        // response through CacheInfoMgr.getValueByKey.
        for(int i=0;i<lst_btn_word.size();i++)
        {
            Button btn = lst_btn_word.get(i);
            btn.setText("");
            btn.setTag((999));
        }

        //记录ID
        mstr_curRecordId = CacheInfoMgr.getValueByKey(chengyu_content, "recordid").trim();
        // An empty record id resets the stored id to "0", so the next load_Content queries with
        // "0".
        if(mstr_curRecordId.trim().length() <= 0)
        {
            SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
            SharedPreferences.Editor spedit = sp.edit();

            //重置成语ID
            spedit.putString(getResources().getString(R.string.chengyu_id_key), "0");
            spedit.commit();
        }

        //成语
        mstr_curChengYu = CacheInfoMgr.getValueByKey(chengyu_content, "chengyu").trim();

        //图片
        String chengyu_url = CacheInfoMgr.getValueByKey(chengyu_content, "imgurl").trim();
        // The image path from the response is relative and is prefixed with a base address from
        // string resources; Glide shows the loading drawable while fetching and the gameover
        // drawable on failure.
        String full_chengyu_url = getResources().getString(R.string.friend_address) + chengyu_url;
        Glide.with(this).load(full_chengyu_url).asBitmap().fitCenter().placeholder(R.drawable.loading).error(R.drawable.gameover).into(iv_chengyu);

        //词组
        String chengyu_words = CacheInfoMgr.getValueByKey(chengyu_content, "words").trim();
        showWordsGrid(chengyu_words);
    }

    // 显示词组列表
    private void showWordsGrid(String chengyu_words)
    {
        if(lst_words == null || wordAdapter == null) return;
        if(chengyu_words == null) return;

        lst_words.clear();

        // Takes at most 16 characters, one per grid entry; for example, an 8-character words field
        // yields 8 entries and a 20-character one is cut to 16.
        int list_count = 16;
        for(int i=0;i<list_count && i<chengyu_words.trim().length();i++)
        {
            String cur_word = chengyu_words.substring(i, i+1);
            lst_words.add(cur_word);
        }
        wordAdapter.notifyDataSetChanged();

        //重置成语帮助标识(为true时答对不奖励积分)
        mb_isHelped = false;
    }


    @Override
    protected void onDestroy() {
        // The flag is cleared first so the handler ignores any download result that is still
        // queued; the banner is then removed and destroyed.
        mb_isActivityRun = false;

        //广告条
        bannerContainer.removeAllViews();
        if(bv != null) {
            bv.destroy();
            bv = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Back closes the screen, tip shows the answer, refresh reloads, and the default branch
        // handles the four answer buttons.
        switch (v.getId())
        {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_tip: // 提示参考成语
                // The tip costs 5 points: canShowTip checks the balance, then the answer is shown,
                // 5 points are deducted and the reward for this idiom is turned off.
                if(canShowTip())
                {
                    final String msg = "参考答案："+mstr_curChengYu+"\n消耗积分：5";
                    new AlertDialog.Builder(this)
                            .setTitle("温馨提示")
                            .setMessage(msg)
                            .setNegativeButton("知道了", null)
                            .show();

                    reduceUserScore(5);
                    mb_isHelped = true;
                }
                break;

            case R.id.iv_refresh: //换一批
                // Reloads with the stored record id, so it fetches by the same id unless
                // NextChengYu has stored a new one.
                load_Content();
                break;

            default:
                procBtnWordClick(v.getId());
                break;
        }

    }


    // 判断积分是否够用？
    private boolean canShowTip()
    {
        // Only reads the score; below 5 it shows a dialog whose single button carries the shortage
        // message and returns false.
        boolean bResult = false;

        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        int user_score = sp.getInt(getResources().getString(R.string.user_score_key), 0);

        if(user_score < 5) // 提示信息，扣除积分5
        {
            bResult = false;
            final String msg = "亲，提示需 5 积分，您的积分已不足！";
            new AlertDialog.Builder(this)
                    .setTitle("温馨提示")
                    .setNegativeButton(msg, null)
                    .show();
        }
        else
        {
            bResult = true;
        }

        return bResult;
    }

    // 扣减用户积分
    private void reduceUserScore(int price)
    {
        // Read, subtract, write: e.g. a score of 12 with price 5 becomes 7. No lower bound is
        // applied here; onClick calls this only after canShowTip confirms at least 5.
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);

        String user_score_key = getResources().getString(R.string.user_score_key);

        //读取
        int user_score = sp.getInt(user_score_key, 0);
        user_score -= price;

        //写入
        SharedPreferences.Editor spedit = sp.edit();
        spedit.putInt(user_score_key, user_score);
        spedit.commit();
    }

    // GridView界面Adapter
    public class WordGridAdapter extends BaseAdapter
    {
        /**
         * The list is the activity's lst_words passed in by reference, so edits made by the
         * activity show after notifyDataSetChanged.
         */
        Context context;
        List<String> list;
        private LayoutInflater inflater;

        public WordGridAdapter(Context context,  List<String> list)
        {
            this.list = list;
            this.context = context;

            try{
                inflater = LayoutInflater.from(this.context);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup viewGroup) {

            // Holder pattern: a row view is inflated only when there is no recycled view, and its
            // holder is kept in the view's tag for reuse.
            WrodHolderViewer viewer;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.word_item, null);

                viewer = new WrodHolderViewer(convertView);
                convertView.setTag(viewer);

            } else {
                viewer = (WrodHolderViewer) convertView.getTag();
            }
            if (this.context != null && viewer.tv_word != null && list != null)
            {
                // A position outside the list shows a blank cell instead of throwing.
                if(position >= 0 && position < list.size())
                {
                    String cur_word = list.get(position);
                    viewer.tv_word.setText(cur_word);
                }
                else
                {
                    viewer.tv_word.setText("");
                }
            }

            return convertView;
        }

        /**
         * Caches the row's text view so getView skips findViewById on recycled rows.
         */
        class WrodHolderViewer {
            TextView tv_word;

            public WrodHolderViewer(View view) {
                this.tv_word = (TextView) view.findViewById(R.id.tv_word);
            }
        }
    }

    //Message使用(Handler先引用) 防止GC无法及时回收内存，引起内存泄露
    private static class ChengyuActHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a destroyed activity in memory.
         */
        private final WeakReference<ChengyYuActivity> mActivity;
        public ChengyuActHandler(ChengyYuActivity act) {
            mActivity = new WeakReference<ChengyYuActivity>(act);
        }
        @Override
        public void handleMessage(Message msg) {

            ChengyYuActivity act = mActivity.get();
            // Drops the message when the activity has been collected or onDestroy has run.
            if (null == act || !act.mb_isActivityRun) {
                return;
            }

            switch (msg.what)
            {
                case MSG_LOAD_NOK:
                    Toast.makeText(act,"内容加载失败！",Toast.LENGTH_SHORT).show();
                    // The loading flag is cleared in both branches so a later load_Content can
                    // start a new fetch.
                    act.mb_isLoading = false;
                    break;

                case MSG_LOAD_OK:
                    act.show_Content((String)msg.obj);
                    act.mb_isLoading = false;
                    break;
            }
        }
    }

    /**
     * Each call starts a new thread with its own OkHttp client and 15-second connect and read
     * timeouts. A 2xx reply sends MSG_LOAD_OK with the trimmed body, which string() reads and
     * closes; a non-2xx reply is closed and sends MSG_LOAD_NOK, as does an IOException.
     */
    private void DownLoad_Link_String(final String url_link)
    {
        Thread dataFetch = new Thread()
        {
            @Override
            public void run()
            {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpClient = httpBuilder.build();

                Request httpRequest = new Request.Builder().get().url(url_link).build();
                Call httpCall = httpClient.newCall(httpRequest);

                try
                {
                    Response httpResponse = httpCall.execute();
                    // isSuccessful is true only for status codes 200 through 299.
                    if(httpResponse.isSuccessful())
                    {
                        String strResult = httpResponse.body().string().trim();

                        if(mh_ProcessHandler != null)
                        {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            msg.what = MSG_LOAD_OK;
                            msg.obj = strResult;

                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        httpResponse.close();
                        if(mh_ProcessHandler != null)
                        {
                            mh_ProcessHandler.sendEmptyMessage(MSG_LOAD_NOK);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    if(mh_ProcessHandler != null)
                    {
                        mh_ProcessHandler.sendEmptyMessage(MSG_LOAD_NOK);
                    }
                }
            }
        };
        dataFetch.start();
    }

}
