/*
 * Binds each map to a recycled row through GiftHolder, which looks up the four text views once per
 * inflated view and is stored in that view's tag. The only per-row decision is the exchange-code
 * line. It is shown for maps with a non-empty buyid and hidden for all others.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the gift lists: the gift types of ScoreShopActivity and the user's exchanges of
 * ShowGiftInfoActivity. Each map holds cptype, score, script (already "说明：" prefixed), buyid and
 * valid; the gift types carry an empty buyid, so their rows show no exchange code.
 */
public class GiftListAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> arrDataList;
    private LayoutInflater inflater;

    public GiftListAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        arrDataList = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view instead of failing.
        return arrDataList == null ? 0 : arrDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftHolder holder;
        if (convertView == null) {
            // The row is inflated without a parent, so layout parameters declared on item_gift's
            // root are not applied.
            convertView = inflater.inflate(R.layout.item_gift, null);
            holder = new GiftHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GiftHolder) convertView.getTag();
        }

        HashMap<String, String> dataMap = arrDataList.get(position);
        holder.tv_gift_name.setText(dataMap.get("cptype"));
        holder.tv_gift_score.setText("积分：" + dataMap.get("score"));
        holder.tv_gift_script.setText(dataMap.get("script"));

        // 兑换记录才有兑换码
        String strBuyId = dataMap.get("buyid");
        if (strBuyId != null && strBuyId.length() > 0) {
            // Only the exact string "1" marks a code as valid. For example, buyid "A12" with valid
            // "1" shows "兑换码：A12（有效）", and with any other valid it shows just "兑换码：A12".
            String strValid = "1".equals(dataMap.get("valid")) ? "（有效）" : "";
            holder.tv_gift_buyid.setText("兑换码：" + strBuyId + strValid);
            holder.tv_gift_buyid.setVisibility(View.VISIBLE);
        } else {
            // Visibility is set in both branches because a recycled row may still be showing the
            // previous item's code.
            holder.tv_gift_buyid.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * This is an inner, non-static class, so each holder keeps a reference to its adapter; it only
     * caches the four view lookups.
     */
    class GiftHolder {
        TextView tv_gift_name;
        TextView tv_gift_score;
        TextView tv_gift_script;
        TextView tv_gift_buyid;

        public GiftHolder(View view) {
            tv_gift_name = (TextView) view.findViewById(R.id.tv_gift_name);
            tv_gift_score = (TextView) view.findViewById(R.id.tv_gift_score);
            tv_gift_script = (TextView) view.findViewById(R.id.tv_gift_script);
            tv_gift_buyid = (TextView) view.findViewById(R.id.tv_gift_buyid);
        }
    }
}
