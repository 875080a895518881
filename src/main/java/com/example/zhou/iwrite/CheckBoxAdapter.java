package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tag grid of SearchActivity: one check box per map, its text under KEY_TAG (String) and its
 * state under KEY_BOOL (Boolean). The caller toggles KEY_BOOL in its item click and refreshes, so
 * the check box only shows the state. Each cell's tag is its ViewCache.
 */
public class CheckBoxAdapter extends BaseAdapter {
    // 数据字典的key
    public static final String KEY_TAG = "tag";
    public static final String KEY_BOOL = "bool";

    private ArrayList<HashMap<String, Object>> arrDataList = null;
    private Context mContext;
    private LayoutInflater inflater;

    public CheckBoxAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
        mContext = context;
        arrDataList = data;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        if (arrDataList == null) return 0;
        return arrDataList.size();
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
        ViewCache holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_checkbox, parent, false);
            holder = new ViewCache();
            holder.cb = (CheckBox) convertView.findViewById(R.id.cb_tag);
            convertView.setTag(holder);
        } else {
            holder = (ViewCache) convertView.getTag();
        }
        HashMap<String, Object> dataMap = arrDataList.get(position);
        holder.cb.setText((String) dataMap.get(KEY_TAG));
        Object bCheck = dataMap.get(KEY_BOOL);
        holder.cb.setChecked(bCheck != null && (Boolean) bCheck);
        return convertView;
    }

    // 界面缓存器
    public static class ViewCache {
        public CheckBox cb;
    }
}
