/*
 * RecyclerView adapter that binds each message map of a shared list into an item_talkgroup row and
 * runs the delete and mute actions. onBindViewHolder chooses side and colour from msgtype and the
 * content view from msgCntType. It loads avatars and pictures through getImgWholeURL, so the
 * server set chosen by setTalkLinkMain applies to both. A long press goes through showMsgMenu to
 * doLinkInBackground, whose worker thread reports back through mHandler. On a successful delete
 * the handler removes the row from the same list the activity holds.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 群聊消息列表：TalkGroupActivity 的消息行（文字、图片、分享链接）。
 * Rows are the activity's maps (RecvNetName, msgtype, imgUrl, msgId, msgDelLink, msgCntType,
 * talkCanLock, talkLockLink, TITLE, LINK, msgCnt, msgTime, msgCanDel). A picture message holds the
 * picture's server path in msgCnt. Long-pressing a message gives the group manager delete and
 * mute; the sender may delete his own messages that arrived after the chat opened (canDelMsg).
 * Tapping someone's head sends the ALTUSER broadcast, which puts "@name" into the input.
 */
public class TalkGroupAdapter extends RecyclerView.Adapter<TalkGroupAdapter.TalkGroupHolder> {
    /**
     * msgCntType value for picture messages; such a row shows iv_img loaded from msgCnt and hides
     * the text view.
     */
    public static final String MSG_TYPE_IMG = "img";
    private static final String MSG_TYPE_LINK = "link";
    private static final String MENU_DEL = "删除消息";
    private static final String MENU_LOCK = "禁言此人";

    /**
     * what-codes passed from the worker thread to TalkGroupAdapterHandler; each success code has
     * its own failure code.
     */
    private static final int MSG_DEL_OK = 4640;
    private static final int MSG_DEL_NOK = 4641;
    private static final int MSG_LOCK_OK = 4642;
    private static final int MSG_LOCK_NOK = 4643;

    private Context mContext;
    /**
     * The caller's list, kept by reference, so the activity's additions and this adapter's
     * removals act on the same rows.
     */
    private ArrayList<HashMap<String, String>> mMsgList;
    private LayoutInflater mInflater;
    private boolean mb_isBigGroupMgr;
    /**
     * Defaults to true, so unless setTalkLinkMain(false) is called, pictures go through
     * getUserImgWholeURL.
     */
    private boolean mb_isTalkLinkMain = true;
    private Handler mHandler;

    /**
     * Static and holding only a WeakReference, so a pending message does not keep the adapter or
     * its Context alive. Once the adapter has been collected, late results are dropped.
     */
    private static class TalkGroupAdapterHandler extends Handler {
        private final WeakReference<TalkGroupAdapter> mAdapter;

        public TalkGroupAdapterHandler(TalkGroupAdapter adapter) {
            mAdapter = new WeakReference<TalkGroupAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            TalkGroupAdapter adapter = mAdapter.get();
            if (adapter == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DEL_OK:
                    // msg.obj is an Object, so this is remove(Object): it deletes the first map
                    // equal to the one that was long-pressed, not a position. It therefore still
                    // finds the row if positions shifted while the request ran, and it changes
                    // nothing if the row is already gone.
                    adapter.mMsgList.remove(msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_DEL_NOK:
                    Toast.makeText(adapter.mContext, "删除消息失败！", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOCK_OK:
                    Toast.makeText(adapter.mContext, "已禁言该用户！", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOCK_NOK:
                    Toast.makeText(adapter.mContext, "禁言失败，请检查网络！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    static class TalkGroupHolder extends RecyclerView.ViewHolder {
        TextView tv_time;
        LinearLayout ll_row;
        CircleImageView iv_user;
        LinearLayout ll_body;
        TextView tv_name;
        TextView tv_cnt;
        ImageView iv_img;
        TextView tv_link;

        TalkGroupHolder(View view) {
            super(view);
            tv_time = (TextView) view.findViewById(R.id.tv_grpmsg_time);
            ll_row = (LinearLayout) view.findViewById(R.id.ll_grpmsg_row);
            iv_user = (CircleImageView) view.findViewById(R.id.iv_grpmsg_user);
            ll_body = (LinearLayout) view.findViewById(R.id.ll_grpmsg_body);
            tv_name = (TextView) view.findViewById(R.id.tv_grpmsg_name);
            tv_cnt = (TextView) view.findViewById(R.id.tv_grpmsg_cnt);
            iv_img = (ImageView) view.findViewById(R.id.iv_grpmsg_img);
            tv_link = (TextView) view.findViewById(R.id.tv_grpmsg_link);
        }
    }

    public TalkGroupAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        mContext = context;
        mMsgList = data;
        mInflater = LayoutInflater.from(context);
        // A Handler built without a Looper binds to the current thread, so handleMessage runs on
        // the thread that constructs the adapter, normally the UI thread.
        mHandler = new TalkGroupAdapterHandler(this);
    }

    public void setBigGroupMgr(boolean bMgr) {
        mb_isBigGroupMgr = bMgr;
    }

    // false: the "...1" server set, whose pictures come from img_ip_address1.
    public void setTalkLinkMain(boolean bMain) {
        mb_isTalkLinkMain = bMain;
    }

    @Override
    public TalkGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TalkGroupHolder(mInflater.inflate(R.layout.item_talkgroup, parent, false));
    }

    @Override
    public int getItemCount() {
        return mMsgList == null ? 0 : mMsgList.size();
    }

    @Override
    public void onBindViewHolder(TalkGroupHolder holder, int position) {
        // map and bSend are final because the listeners set below capture them. Every bind
        // replaces the listeners of the recycled holder, so a tap always acts on the row bound
        // last.
        final HashMap<String, String> map = mMsgList.get(position);
        final boolean bSend = "send".equals(map.get("msgtype"));
        String strCntType = map.get("msgCntType");

        holder.tv_time.setText(map.get("msgTime"));
        holder.tv_name.setText(map.get("RecvNetName"));
        // Own messages sit on the right on light green; others' messages sit on the left on white.
        holder.ll_row.setGravity(bSend ? Gravity.RIGHT : Gravity.LEFT);
        holder.ll_body.setBackgroundColor(bSend ? Color.rgb(200, 230, 201) : Color.WHITE);
        // The placeholder and the error image are both the default head, so an empty or failing
        // imgUrl still shows an avatar.
        Glide.with(mContext).load(getImgWholeURL(map.get("imgUrl")))
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.dd_zaker_user_pre_2x)
                .error(R.drawable.dd_zaker_user_pre_2x)
                .into(holder.iv_user);

        if (MSG_TYPE_IMG.equals(strCntType)) {
            holder.tv_cnt.setVisibility(View.GONE);
            holder.iv_img.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(getImgWholeURL(map.get("msgCnt"))).into(holder.iv_img);
        } else {
            // Clears any pending picture load on a recycled holder, so a picture from an earlier
            // row cannot land in this text row.
            Glide.clear(holder.iv_img);
            holder.iv_img.setVisibility(View.GONE);
            holder.tv_cnt.setVisibility(View.VISIBLE);
            holder.tv_cnt.setText(map.get("msgCnt"));
        }

        // This check is separate from the one above: a link row still shows msgCnt as text and
        // adds the tv_link line. The else branch removes the old listener so a recycled holder
        // cannot open a stale link.
        if (MSG_TYPE_LINK.equals(strCntType)) {
            holder.tv_link.setVisibility(View.VISIBLE);
            holder.tv_link.setText("《" + map.get("TITLE") + "》点击阅读");
            holder.tv_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkListMainAdapter.showWrite(mContext, map.get("TITLE"), map.get("LINK"));
                }
            });
        } else {
            holder.tv_link.setVisibility(View.GONE);
            holder.tv_link.setOnClickListener(null);
        }

        holder.iv_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping your own avatar does nothing. For others, the broadcast is limited to
                // this app's package by setPackage.
                if (!bSend) {
                    Intent intent = new Intent("com.example.zhou.iwrite.ALTUSER");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("ALT_USERNAME", map.get("RecvNetName"));
                    mContext.sendBroadcast(intent);
                }
            }
        });

        holder.ll_body.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // showMsgMenu returns false when no item applies, leaving the long press
                // unhandled.
                return showMsgMenu(map, bSend);
            }
        });
    }

    /**
     * Both builders take the app resources and the stored path; only the server set differs.
     */
    private String getImgWholeURL(String strPath) {
        if (mb_isTalkLinkMain) {
            return CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), strPath);
        }
        return CacheInfoMgr.getUserImgWholeURL1(mContext.getResources(), strPath);
    }

    private boolean showMsgMenu(final HashMap<String, String> map, boolean bSend) {
        final ArrayList<String> items = new ArrayList<String>();
        // Delete is offered on any message for a big group manager, or on your own messages marked
        // canDelMsg. Mute is offered only on others' messages marked canLockTalk. For example, a
        // manager long-pressing another user's canLockTalk message gets both items.
        if (mb_isBigGroupMgr || (bSend && "canDelMsg".equals(map.get("msgCanDel")))) {
            items.add(MENU_DEL);
        }
        if (!bSend && "canLockTalk".equals(map.get("talkCanLock"))) {
            items.add(MENU_LOCK);
        }
        if (items.size() <= 0) {
            return false;
        }
        new AlertDialog.Builder(mContext)
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // items is the same list the dialog shows, so which indexes it directly;
                        // any item other than delete is mute.
                        if (MENU_DEL.equals(items.get(which))) {
                            // Delete calls msgDelLink with messageid in the query. Mute calls
                            // talkLockLink exactly as the row stores it.
                            doLinkInBackground(map.get("msgDelLink") + "?messageid=" + map.get("msgId"), map, MSG_DEL_OK, MSG_DEL_NOK);
                        } else {
                            doLinkInBackground(map.get("talkLockLink"), map, MSG_LOCK_OK, MSG_LOCK_NOK);
                        }
                    }
                })
                .show();
        return true;
    }

    // GET the link; a reply containing "success" posts iOk with the row, anything else iNok.
    private void doLinkInBackground(final String strLink, final HashMap<String, String> map, final int iOk, final int iNok) {
        // Each action gets its own thread and client with 15-second timeouts; its result reaches
        // the UI only through mHandler.
        new Thread() {
            public void run() {
                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                httpBuilder.connectTimeout(15, TimeUnit.SECONDS);
                httpBuilder.readTimeout(15, TimeUnit.SECONDS);
                OkHttpClient httpclient = httpBuilder.build();
                Request request = new Request.Builder().get().url(strLink).build();
                Call call = httpclient.newCall(request);
                try {
                    Response response = call.execute();
                    if (response.isSuccessful() && response.body().string().contains("success")) {
                        // Only the success message carries the row, which MSG_DEL_OK needs in
                        // order to remove it.
                        mHandler.sendMessage(mHandler.obtainMessage(iOk, map));
                    } else {
                        mHandler.sendEmptyMessage(iNok);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network error is reported the same way as a reply without "success".
                    mHandler.sendEmptyMessage(iNok);
                }
            }
        }.start();
    }
}
