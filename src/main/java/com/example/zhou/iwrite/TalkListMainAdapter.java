/*
 * RecyclerView adapter for school chat rows in item_talkmsg, plus the static showWrite that opens
 * a shared item. onBindViewHolder shows either the left or the right half of the row and fills
 * only that half's views. Clicks and long presses are wired once in TalkHolder and look up the row
 * by adapter position when the event happens, then pass it to onClickRow or onLongClickRow. Delete
 * and mute run as GETs on a worker thread in procLink and return through mh_Handler, which removes
 * the map from the list shared with the activity when a delete succeeds.
 */
package com.example.zhou.iwrite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Rows of the school chat (TalkMainActivity/TalkMainCenterActivity), one map per message with the keys the
 * chat screens fill: RecvNetName, msgtype (send = own, recv = others), imgUrl, msgUid, msgId,
 * msgDelLink, msgCntType (text, img = msgCnt is a picture path, link = TITLE/LINK of a shared
 * article), talkCanLock, talkLockLink, TITLE, LINK, msgCnt, msgTime, POPTYPE, msgCanDel.
 * Own messages show on the right, others' on the left with avatar and name.
 * Taps: a link message opens the reader; an avatar with POPTYPE POPUINFO opens TopUserInfoActivity;
 * a name sends the ALTUSER broadcast (@-mention). A long press offers 删除 (own message that arrived
 * in this visit, msgCanDel canDelMsg, or any message for a big group manager) and 禁言 (talkCanLock
 * canLockTalk, others' messages).
 */
public class TalkListMainAdapter extends RecyclerView.Adapter<TalkListMainAdapter.TalkHolder> {

    /**
     * what-codes sent from procLink's thread to TalkAdapterHandler; each success code has its own
     * failure code.
     */
    static private final int MSG_DEL_OK = 1010;
    static private final int MSG_DEL_NOK = 1011;
    static private final int MSG_LOCK_OK = 2020;
    static private final int MSG_LOCK_NOK = 2021;

    private static final String DEL_ITEM = "删除";
    private static final String LOCK_ITEM = "禁言";

    private Context mContext;
    /**
     * The caller's list, kept by reference, so a delete removes the row from the activity's data
     * as well.
     */
    private ArrayList<HashMap<String, String>> arrDataList;
    private LayoutInflater inflater;
    private boolean mb_isBigGroupMgr;
    /**
     * Created in the constructor, so it handles messages on the constructing thread's looper,
     * normally the UI thread.
     */
    private Handler mh_Handler;

    public TalkListMainAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        mContext = context;
        arrDataList = data;
        inflater = LayoutInflater.from(mContext);
        mh_Handler = new TalkAdapterHandler(this);
    }

    /** A big group manager (talkmgr 2) may delete every message. */
    public void setBigGroupMgr(boolean bBigGroupMgr) {
        mb_isBigGroupMgr = bBigGroupMgr;
    }

    @Override
    public int getItemCount() {
        return arrDataList == null ? 0 : arrDataList.size();
    }

    @Override
    public TalkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TalkHolder(inflater.inflate(R.layout.item_talkmsg, parent, false));
    }

    @Override
    public void onBindViewHolder(TalkHolder holder, int position) {
        HashMap<String, String> dataMap = arrDataList.get(position);
        boolean bSend = "send".equals(dataMap.get("msgtype"));
        // Exactly one half is visible per row; the views of the hidden half keep whatever they
        // last showed but cannot be seen.
        holder.layout_left.setVisibility(bSend ? View.GONE : View.VISIBLE);
        holder.layout_right.setVisibility(bSend ? View.VISIBLE : View.GONE);
        TextView tv_msg = bSend ? holder.tv_right_msg : holder.tv_left_msg;
        ImageView iv_img = bSend ? holder.iv_right_img : holder.iv_left_img;
        ImageView iv_head = bSend ? holder.iv_right_head : holder.iv_left_head;

        holder.tv_time.setText(dataMap.get("msgTime"));
        String strName = dataMap.get("RecvNetName");
        holder.tv_name.setText(strName);
        // A null or empty name hides the name view, so rows without sender names show no name
        // line.
        holder.tv_name.setVisibility(strName == null || strName.length() <= 0 ? View.GONE : View.VISIBLE);

        // Avatars always use getUserImgWholeURL; an empty or failing path falls back to the
        // default head.
        Glide.with(mContext).load(CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), dataMap.get("imgUrl")))
                .asBitmap()
                .fitCenter()
                .placeholder(R.drawable.dd_zaker_user_pre_2x)
                .error(R.drawable.dd_zaker_user_pre_2x)
                .into(iv_head);

        String strCntType = dataMap.get("msgCntType");
        // For a picture message, msgCnt is turned into a full URL, with the loading image shown
        // until it arrives. Every other type shows msgCnt as text: blue for links and 0x222222
        // otherwise. The colour is set on every bind because holders are reused.
        if ("img".equals(strCntType)) {
            tv_msg.setVisibility(View.GONE);
            iv_img.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), dataMap.get("msgCnt")))
                    .placeholder(R.drawable.loading)
                    .into(iv_img);
        } else {
            iv_img.setVisibility(View.GONE);
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(dataMap.get("msgCnt"));
            tv_msg.setTextColor("link".equals(strCntType) ? Color.BLUE : Color.rgb(0x22, 0x22, 0x22));
        }
    }

    private void onClickRow(View v, HashMap<String, String> dataMap) {
        // The ids here are the views TalkHolder registers. The right-hand head is not registered,
        // so tapping your own avatar does nothing.
        int nviewType = v.getId();
        switch (nviewType) {
            case R.id.tv_left_msg:
            case R.id.tv_right_msg:
                if ("link".equals(dataMap.get("msgCntType")))
                    showWrite(mContext, dataMap.get("TITLE"), dataMap.get("LINK"));
                break;
            case R.id.iv_left_head:
                // Only POPUINFO rows open user info. The Bundle carries just the user id and
                // picture path, with every other field empty, and travels as the "userid" extra.
                if ("POPUINFO".equals(dataMap.get("POPTYPE"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userid", dataMap.get("msgUid"));
                    bundle.putString("username", "");
                    bundle.putString("score", "");
                    bundle.putString("asknum", "");
                    bundle.putString("grade", "");
                    bundle.putString("answernum", "");
                    bundle.putString("connum", "");
                    bundle.putString("fansnum", "");
                    bundle.putString("imgurl", dataMap.get("imgUrl"));
                    mContext.startActivity(new Intent(mContext, TopUserInfoActivity.class).putExtra("userid", bundle));
                }
                break;
            case R.id.tv_left_name: {
                // Sends the same ALTUSER broadcast as the group chat, limited to this app's
                // package.
                Intent intent = new Intent("com.example.zhou.iwrite.ALTUSER");
                intent.putExtra("ALT_USERNAME", dataMap.get("RecvNetName"));
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }
                break;
            default:
                break;
        }
    }

    /** The reader for a shared article, chosen as the favourites list chooses it (UserActivity); the group chat's rows use it too. */
    static void showWrite(Context context, String strTitle, String strSubtype) {
        // A null title, or a null or empty link, opens nothing.
        if (strTitle == null || strSubtype == null || strSubtype.length() <= 0)
            return;
        Intent it;
        // The checks run in order: contribution link, showwrite link, help title, then a local
        // essay. A link containing both asp names opens WebContributeAcitvity, because that check
        // comes first.
        if (strSubtype.contains(context.getResources().getString(R.string.get_contribute_write_asp))) {
            it = new Intent(context, WebContributeAcitvity.class);
            it.putExtra("LINK", strSubtype);
            it.putExtra("TITLE", strTitle);
        } else if (strSubtype.contains(context.getResources().getString(R.string.get_showwrite_asp))) {
            it = new Intent(context, WebContentActivity.class);
            it.putExtra("LINK", strSubtype);
            it.putExtra("TITLE", strTitle);
        } else if (strTitle.equals(context.getResources().getString(R.string.ex_help_title))) {
            // A help request shared by ShareHelpService: its page, opened as the 问答 tab's rows open
            // it, as this user, so that an answer given there is saved under this user.
            SharedPreferences config = context.getSharedPreferences(context.getResources().getString(R.string.config_file), Context.MODE_PRIVATE);
            it = new Intent(context, WebViewActivity.class);
            // uid and netname are URL-encoded before they are appended, so a net name "a b" is
            // sent as "a+b". Missing preferences send empty values.
            it.putExtra("LINK", strSubtype + "&uid=" + encode(config.getString(context.getResources().getString(R.string.user_key), ""))
                    + "&netname=" + encode(config.getString(context.getResources().getString(R.string.net_name), "")));
            it.putExtra("TITLE", strTitle);
        } else {
            // Fallback: passes the title and link as the essay name and subtype extras, the same
            // pair ReadmeanListActivity sends.
            it = new Intent(context, SelfContentActivity.class);
            it.putExtra(context.getResources().getString(R.string.write_name), strTitle);
            it.putExtra(context.getResources().getString(R.string.write_subtype), strSubtype);
        }
        context.startActivity(it);
    }

    private boolean onLongClickRow(final HashMap<String, String> dataMap) {
        boolean bSend = "send".equals(dataMap.get("msgtype"));
        final ArrayList<String> items = new ArrayList<>();
        // Delete is offered on any message for a big group manager, or on your own messages marked
        // canDelMsg. Mute is offered only on others' messages marked canLockTalk. With neither,
        // false is returned and the long press stays unhandled.
        if (mb_isBigGroupMgr || (bSend && "canDelMsg".equals(dataMap.get("msgCanDel"))))
            items.add(DEL_ITEM);
        if (!bSend && "canLockTalk".equals(dataMap.get("talkCanLock")))
            items.add(LOCK_ITEM);
        if (items.size() <= 0)
            return false;

        new AlertDialog.Builder(mContext)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at tap time, so the id of whoever is logged in now is sent.
                        String strLocalUid = getLocalUserId();
                        if (DEL_ITEM.equals(items.get(which))) {
                            // Delete sends messageid and the local user as username.
                            String strURL = dataMap.get("msgDelLink") + "?messageid=" + dataMap.get("msgId")
                                    + "&username=" + strLocalUid;
                            procLink(strURL, MSG_DEL_OK, MSG_DEL_NOK, dataMap);
                        } else {
                            // Mute joins its parameters with "&", so talkLockLink must already
                            // hold a query string. It sends the target's uid, the target's encoded
                            // net name, and the local user as mgrid.
                            String strURL = dataMap.get("talkLockLink") + "&username=" + dataMap.get("msgUid")
                                    + "&netname=" + encode(dataMap.get("RecvNetName")) + "&mgrid=" + strLocalUid;
                            procLink(strURL, MSG_LOCK_OK, MSG_LOCK_NOK, dataMap);
                        }
                    }
                })
                .show();
        return true;
    }

    /**
     * A null input becomes "". UTF-8 is a charset every Java platform must support, so the catch
     * branch is not reached in practice.
     */
    private static String encode(String str) {
        try {
            return URLEncoder.encode(str == null ? "" : str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Returns "" when no user key is stored in the config preferences.
     */
    private String getLocalUserId() {
        return mContext.getSharedPreferences(mContext.getResources().getString(R.string.config_file), Context.MODE_PRIVATE)
                .getString(mContext.getResources().getString(R.string.user_key), "");
    }

    /** GETs the link; a reply containing "success" gives nOK with the row, anything else nNOK. */
    private void procLink(final String strUrl, final int nOK, final int nNOK, final HashMap<String, String> dataMap) {
        // Each action gets its own thread and a client with 15-second connect and read timeouts.
        new Thread() {
            @Override
            public void run() {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                Request request = new Request.Builder().get().url(strUrl).build();
                Call call = builder.build().newCall(request);
                boolean bOK = false;
                try {
                    Response response = call.execute();
                    // The body is read and logged even for a non-2xx reply. Success needs both a
                    // 2xx status and "success" somewhere in the trimmed text.
                    String strResult = response.body().string().trim();
                    Log.i("zlq-talkmsg", strResult);
                    bOK = response.isSuccessful() && strResult.contains("success");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Every outcome, including an IOException, sends exactly one message and always
                // attaches the row, because the mute success toast reads RecvNetName from it.
                Message msg = mh_Handler.obtainMessage();
                msg.what = bOK ? nOK : nNOK;
                msg.obj = dataMap;
                mh_Handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Static and holding only a WeakReference, so pending results do not keep the adapter alive;
     * they are dropped once it has been collected.
     */
    private static class TalkAdapterHandler extends Handler {
        private final WeakReference<TalkListMainAdapter> mAdapter;

        public TalkAdapterHandler(TalkListMainAdapter adapter) {
            mAdapter = new WeakReference<>(adapter);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            TalkListMainAdapter adapter = mAdapter.get();
            if (adapter == null)
                return;
            HashMap<String, String> dataMap = (HashMap<String, String>) msg.obj;
            switch (msg.what) {
                case MSG_DEL_OK:
                    // Removes by equality with the pressed map rather than by position, so a row
                    // that shifted during the request is still found.
                    adapter.arrDataList.remove(dataMap);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(adapter.mContext, "消息已删除！", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_DEL_NOK:
                    Toast.makeText(adapter.mContext, "删除消息失败！", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOCK_OK:
                    Toast.makeText(adapter.mContext, "已禁言：" + dataMap.get("RecvNetName"), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_LOCK_NOK:
                    Toast.makeText(adapter.mContext, "禁言失败！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An inner class, not static, because it needs the adapter's arrDataList, getItemCount,
     * onClickRow and onLongClickRow.
     */
    class TalkHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView tv_time;
        TextView tv_name;
        View layout_left;
        View layout_right;
        ImageView iv_left_head;
        ImageView iv_right_head;
        TextView tv_left_msg;
        TextView tv_right_msg;
        ImageView iv_left_img;
        ImageView iv_right_img;

        public TalkHolder(View view) {
            super(view);
            tv_time = (TextView) view.findViewById(R.id.tv_msg_time);
            tv_name = (TextView) view.findViewById(R.id.tv_left_name);
            layout_left = view.findViewById(R.id.layout_msg_left);
            layout_right = view.findViewById(R.id.layout_msg_right);
            iv_left_head = (ImageView) view.findViewById(R.id.iv_left_head);
            iv_right_head = (ImageView) view.findViewById(R.id.iv_right_head);
            tv_left_msg = (TextView) view.findViewById(R.id.tv_left_msg);
            tv_right_msg = (TextView) view.findViewById(R.id.tv_right_msg);
            iv_left_img = (ImageView) view.findViewById(R.id.iv_left_img);
            iv_right_img = (ImageView) view.findViewById(R.id.iv_right_img);

            // Listeners are set once per holder, not on each bind; the row is resolved when the
            // event fires.
            tv_left_msg.setOnClickListener(this);
            tv_right_msg.setOnClickListener(this);
            iv_left_head.setOnClickListener(this);
            tv_name.setOnClickListener(this);
            // Long presses work on either the message text or the picture, on both sides.
            for (View v : new View[]{tv_left_msg, tv_right_msg, iv_left_img, iv_right_img})
                v.setOnLongClickListener(this);
        }

        private HashMap<String, String> getRow() {
            // getAdapterPosition returns -1 (NO_POSITION) while a row is being removed or before
            // layout. The range check then yields null, and the event is ignored.
            int position = getAdapterPosition();
            return position >= 0 && position < getItemCount() ? arrDataList.get(position) : null;
        }

        @Override
        public void onClick(View v) {
            HashMap<String, String> dataMap = getRow();
            if (dataMap != null)
                onClickRow(v, dataMap);
        }

        @Override
        public boolean onLongClick(View v) {
            HashMap<String, String> dataMap = getRow();
            // Returns false when there is no row or no menu item applies, so the long press is not
            // consumed.
            return dataMap != null && onLongClickRow(dataMap);
        }
    }
}
