/*
 * The tab refreshes from three triggers: onResume, becoming visible through setUserVisibleHint,
 * and a receiver on the DNLOADRECIVER action that lives as long as the view. All three lead to
 * showUserInfo, which takes the name, grade, score and photo from the config preferences and the
 * counts from the CacheInfoMgr singleton. It writes those counts back only while the tab is
 * visible. Every control goes through one onClick switch that builds an Intent and starts it, and
 * the new-package button tells MainActivity to start the download before opening DnLoadActivity.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.CacheInfoMgr;
import com.example.zhou.iwrite.DnLoadActivity;
import com.example.zhou.iwrite.FeedBackActivity;
import com.example.zhou.iwrite.MainActivity;
import com.example.zhou.iwrite.PushListActivity;
import com.example.zhou.iwrite.R;
import com.example.zhou.iwrite.RegUserActivity;
import com.example.zhou.iwrite.ScoreShopActivity;
import com.example.zhou.iwrite.TalkCenterActivity;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

/**
 * MainActivity's 我的 tab: the user's name, photo, grade and score, and the counts MainActivity
 * keeps in CacheInfoMgr from the user-state broadcast. Once the tab has shown those counts it saves
 * them under the preferences MainActivity compares them with, so the tab's dot clears. While a new
 * article package waits (its offer at start was closed), the tab offers its download; 我的初稿 lists
 * the user's drafts, which PushListActivity reopens in ContributeActivity.
 */
public class FragUserClass extends Fragment implements View.OnClickListener {
    /**
     * Extra names PushListActivity is started with: the screen title and the list address.
     */
    private static final String TITLE = "TITLE";
    private static final String LINK = "LINK";
    private static final String DOWNLOAD_ACTION = "com.example.zhou.iwrite.DNLOADRECIVER";

    private CircleImageView iv_user_photo;
    private TextView tv_user_name;
    private TextView tv_user_grade;
    private TextView tv_user_score;
    private TextView tv_answer_score;
    private TextView tv_fans_count;
    private TextView tv_scare_count;
    private TextView tv_talk_count;
    private TextView tv_cmt_count;
    private Button btn_user_newdb;
    /**
     * Kept so onDestroyView unregisters the very instance that was registered, then cleared.
     */
    private BroadcastReceiver userstateReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null parent means the root layout parameters in frag_user are not applied.
        return inflater.inflate(R.layout.frag_user, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init_UI(view);

        // MainActivity's receiver fills CacheInfoMgr from the same broadcast: show after it
        userstateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Posting queues the refresh on the view's main thread, so it runs only after this
                // onReceive call has returned.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        showUserInfo();
                    }
                });
            }
        };
        // Registered on the host activity, not the fragment, so it must be undone in onDestroyView
        // or the activity keeps delivering to a dead view.
        getActivity().registerReceiver(userstateReceiver, new IntentFilter(DOWNLOAD_ACTION));
    }

    @Override
    public void onDestroyView() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the null check together with the reset keeps a second teardown from
        // failing.
        if (userstateReceiver != null) {
            getActivity().unregisterReceiver(userstateReceiver);
            userstateReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从注册、商城等界面返回时刷新
        showUserInfo();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before the view exists; in that case onViewCreated and
        // onResume do the first display instead.
        if (isVisibleToUser && getView() != null) {
            showUserInfo();
        }
    }

    private void init_UI(View view) {
        iv_user_photo = (CircleImageView) view.findViewById(R.id.iv_user_photo);
        tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
        tv_user_grade = (TextView) view.findViewById(R.id.tv_user_grade);
        tv_user_score = (TextView) view.findViewById(R.id.tv_user_score);
        tv_answer_score = (TextView) view.findViewById(R.id.tv_answer_score);
        tv_fans_count = (TextView) view.findViewById(R.id.tv_fans_count);
        tv_scare_count = (TextView) view.findViewById(R.id.tv_scare_count);
        tv_talk_count = (TextView) view.findViewById(R.id.tv_talk_count);
        tv_cmt_count = (TextView) view.findViewById(R.id.tv_cmt_count);
        btn_user_newdb = (Button) view.findViewById(R.id.btn_user_newdb);

        iv_user_photo.setOnClickListener(this);
        tv_user_name.setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_user_info)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_user_talk)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_user_push)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_user_chugao)).setOnClickListener(this);
        btn_user_newdb.setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_user_shop)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.btn_user_feedback)).setOnClickListener(this);
    }

    /* 显示用户信息和计数 */
    private void showUserInfo() {
        // Both the hint and the broadcast can fire while the fragment is detached or before
        // init_UI has bound the views, and reading preferences needs the activity.
        if (getActivity() == null || tv_user_name == null) return;
        Resources res = getResources();
        SharedPreferences prefs = getActivity().getSharedPreferences(res.getString(R.string.config_file), Context.MODE_PRIVATE);

        String strNetName = prefs.getString(res.getString(R.string.net_name), "");
        // An empty stored net name counts as not registered.
        tv_user_name.setText(strNetName.length() > 0 ? strNetName : "未注册（点击注册）");
        String[] gradeItems = res.getStringArray(R.array.grade_items);
        int nGrade = prefs.getInt(res.getString(R.string.user_grade), 0);
        // The grade is shown only for a registered user whose stored index lies within
        // grade_items; e.g. index 2 gives the third entry, while an index equal to the array
        // length gives an empty text.
        tv_user_grade.setText(strNetName.length() > 0 && nGrade >= 0 && nGrade < gradeItems.length ? gradeItems[nGrade] : "");
        tv_user_score.setText("积分：" + prefs.getInt(res.getString(R.string.user_score_key), 0));
        showUserPhoto(prefs);

        CacheInfoMgr cfMgr = CacheInfoMgr.Instance();
        tv_answer_score.setText("答题得分：" + cfMgr.getAnswerScore());
        tv_fans_count.setText("粉丝：" + cfMgr.getFansCount());
        tv_scare_count.setText("提醒：" + cfMgr.getScareInfoCount());
        // The message count is shown as a bare number, without a label like the other counts.
        tv_talk_count.setText(String.valueOf(cfMgr.getTalkMsgCount()));
        tv_cmt_count.setText("评论 " + cfMgr.getCmtCount());
        // 关闭了新作文包提示时，这里还可以下载（下载服务结束后标志清除，提示点随之熄灭）
        btn_user_newdb.setVisibility(cfMgr.isNeedDnLoadNewDb() ? View.VISIBLE : View.GONE);

        // 已经看到的计数存起来，主界面的提示点就不再亮
        if (getUserVisibleHint()) {
            // Saved only while the tab is visible, so counts the user has not actually seen never
            // clear MainActivity's dot; commit writes synchronously before the method returns.
            prefs.edit()
                    .putInt(res.getString(R.string.user_answer_score), cfMgr.getAnswerScore())
                    .putInt(res.getString(R.string.talk_msg_count), cfMgr.getTalkMsgCount())
                    .putInt(res.getString(R.string.push_cmt_count), cfMgr.getCmtCount())
                    .putInt(res.getString(R.string.user_fans_count), cfMgr.getFansCount())
                    .putInt(res.getString(R.string.user_scareinfo_count), cfMgr.getScareInfoCount())
                    .commit();
        }
    }

    /* 本地头像优先，否则用服务器上的头像 */
    private void showUserPhoto(SharedPreferences prefs) {
        CacheInfoMgr cfMgr = CacheInfoMgr.Instance();
        // Falls back to the file name "userphoto.jpg" when no photo file has been stored.
        String strPhotoFileName = prefs.getString(getResources().getString(R.string.user_photo_file), "userphoto.jpg");
        String strSysFilePath = cfMgr.getSystemDBFilePath(getActivity(), strPhotoFileName);
        // A local photo file wins. Without one, the server path is turned into a full URL and the
        // same default picture covers both loading and failure.
        if (cfMgr.isFileExist(strSysFilePath)) {
            Glide.with(getActivity()).load(strSysFilePath).asBitmap().fitCenter().into(iv_user_photo);
        } else {
            String strServImgPath = CacheInfoMgr.getUserImgWholeURL(getResources(), cfMgr.getUserServImgPath(getActivity()));
            Glide.with(getActivity()).load(strServImgPath).asBitmap().fitCenter()
                    .placeholder(R.drawable.dd_zaker_user_pre_2x)
                    .error(R.drawable.dd_zaker_user_pre_2x)
                    .into(iv_user_photo);
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for any id not listed below, so such a click starts nothing.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_user_photo:
            case R.id.tv_user_name:
            // The photo, the name and the info button all lead to the same registration screen.
            case R.id.btn_user_info:
                intent = new Intent(getActivity(), RegUserActivity.class);
                break;
            case R.id.btn_user_talk:
                intent = new Intent(getActivity(), TalkCenterActivity.class);
                intent.putExtra(getResources().getString(R.string.talk_cennter_type), getResources().getString(R.string.talk_type_all));
                break;
            case R.id.btn_user_push:
            case R.id.btn_user_chugao: {
                SharedPreferences prefs = getActivity().getSharedPreferences(getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
                // For user id "ZWB1" the 初稿 button builds get_contribute_selflist_asp +
                // "?username=ZWB1&chugao=1"; an unregistered user sends an empty username.
                String strUserID = prefs.getString(getResources().getString(R.string.user_key), "");
                boolean bChugao = v.getId() == R.id.btn_user_chugao;
                intent = new Intent(getActivity(), PushListActivity.class);
                intent.putExtra(TITLE, bChugao ? "我的初稿" : "我的发表");
                intent.putExtra(LINK, getResources().getString(R.string.get_contribute_selflist_asp) + "?username=" + strUserID
                        + (bChugao ? "&chugao=1" : ""));
                break;
            }
            // The host must be MainActivity, because the cast on the next line fails otherwise.
            case R.id.btn_user_newdb:
                // 同主界面新作文包提示的“下载”
                ((MainActivity) getActivity()).startDownLoadArticals();
                // The download screen opens only after startDownLoadArticals has been called.
                intent = new Intent(getActivity(), DnLoadActivity.class);
                break;
            case R.id.btn_user_shop:
                intent = new Intent(getActivity(), ScoreShopActivity.class);
                break;
            case R.id.btn_user_feedback:
                intent = new Intent(getActivity(), FeedBackActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
