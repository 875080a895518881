/*
 * Binds a list of string maps, one per group, to rows of the item_group layout. getView reuses
 * rows through a GroupHolder kept in each view's tag. It fills in the name and description, loads
 * the icon with Glide from a URL that CacheInfoMgr builds, and shows the message-tip icon only for
 * the SHOW value. The list is held by reference, so a caller that changes it must call
 * notifyDataSetChanged before the rows reflect the change.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupAdapter extends BaseAdapter {
    /**
     * Type codes are stored as strings. A holder starts as GROUP_TYPE_USER until getView copies
     * the row's grouptype value into it.
     */
    public static final String GROUP_TYPE_OTHER = "2"; //其他类型
    public static final String GROUP_TYPE_MAIN = "0";
    public static final String GROUP_TYPE_USER = "1";
    public static final String GROUP_MSGTIP_SHOW = "SHOW";
    public static final String GROUP_MSGTIP_HIDE = "HIDE";

    // 数据字典的key
    public static final String KEY_GRP_ID = "groupid";
    public static final String KEY_GRP_NAME = "groupname";
    public static final String KEY_GRP_IMGURL = "imgurl";
    public static final String KEY_GRP_DESC = "groupdesc";
    public static final String KEY_GRP_MSGNUM = "msgnum";
    public static final String KEY_GRP_TYPE = "grouptype";
    public static final String KEY_GRP_USERNUM = "usernum";
    public static final String KEY_GRP_USERNAME = "username";
    public static final String KEY_MSG_TIP = "msgtip";

    // 内容区域数据字典(多少条数据，就有多少个HashMap<key,vlue> 这样的元素)
    private ArrayList<HashMap<String, String>> arrDataList = null;

    // 上下文
    private Context mContext;

    //布局填充者
    private LayoutInflater inflater;

    // 构造函数：输入上下文和群组数据列表
    public GroupAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        mContext = context;
        arrDataList = data;

        // 取得LayoutInflater对象（一个可以将布局文件实例化为View的工具）
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be built before any data exists.
        if (arrDataList == null) {
            return 0;
        } else {
            return arrDataList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row map; getItemId returns the same number.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupHolder holder;

        // Rows are inflated without a parent. The holder stored in the tag lets recycled rows skip
        // the findViewById lookups.
        if (convertView == null) {
            // 实例化布局，即可调入这一项布局
            convertView = inflater.inflate(R.layout.item_group, null);

            // 实例化应用项目界面缓存器
            holder = new GroupHolder(convertView);

            // 在widget与界面缓存器间建立一个“标签”
            convertView.setTag(holder);
        } else {
            // 如果convertView已存在，则重用convertView，取出界面缓存器
            holder = (GroupHolder) convertView.getTag();
        }

        //如果上下文和数据列表都正常
        if (mContext != null && arrDataList != null) {
            //如果位置正常
            if (position >= 0 && position < arrDataList.size()) {
                // 取出指定的项目数据字典
                HashMap<String, String> dataMap = arrDataList.get(position);

                // 显示数据
                try {
                    // 显示群组名称
                    String strGroupName = dataMap.get(KEY_GRP_NAME);
                    holder.tv_groupname.setText(strGroupName);

                    // 显示群组说明
                    String strGroupDesc = dataMap.get(KEY_GRP_DESC);
                    holder.tv_groupdesc.setText(strGroupDesc);

                    // 获取群组扩展属性
                    String strGroupType = dataMap.get(KEY_GRP_TYPE);
                    // Type, user name and id are kept on the holder for code that reads the row's
                    // tag. Each may be null when the map lacks its key.
                    holder.mstr_grouptype = strGroupType;

                    String username = dataMap.get(KEY_GRP_USERNAME);
                    holder.mstr_username = username;

                    String groupid = dataMap.get(KEY_GRP_ID);
                    holder.mstr_groupid = groupid;

                    // 显示群组图标
                    String strGroupIcon = dataMap.get(KEY_GRP_IMGURL);
                    // The stored icon value is turned into a full URL. Glide decodes it as a
                    // bitmap fitted to the view and shows the same drawable while loading and on
                    // error.
                    String strGroupIconURL = CacheInfoMgr.getUserImgWholeURL(mContext.getResources(), strGroupIcon);
                    Glide.with(mContext).load(strGroupIconURL)
                            .asBitmap()
                            .fitCenter()
                            .placeholder(R.drawable.dd_zaker_user_pre_2x)
                            .error(R.drawable.dd_zaker_user_pre_2x)
                            .into(holder.iv_groupimg);

                    // 显示群组消息提示
                    String strMsgTip = dataMap.get(KEY_MSG_TIP);
                    // Only the exact string SHOW displays the tip. Null or any other value hides
                    // it with INVISIBLE, which keeps its space in the row.
                    if (strMsgTip != null && strMsgTip.equals(GROUP_MSGTIP_SHOW)) {
                        holder.btn_msg_tip.setVisibility(View.VISIBLE);
                    } else {
                        holder.btn_msg_tip.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ex) {
                    // An exception here is only printed and leaves the row partly bound.
                    ex.printStackTrace();
                }
            }
        }

        // Returned even when binding was skipped for a missing context or list or an out-of-range
        // position. A recycled row then keeps its previous contents.
        return convertView;
    }

    //标签缓存器：存放一个群组项的UI信息
    class GroupHolder {
        TextView tv_groupname;
        TextView tv_usernum;
        TextView tv_groupdesc;
        TextView tv_tag;
        ImageView btn_msg_tip;
        CircleImageView iv_groupimg;

        String mstr_grouptype;
        String mstr_username;
        String mstr_groupid;

        public GroupHolder(View view) {
            tv_groupname = (TextView) view.findViewById(R.id.tv_groupname);
            tv_usernum = (TextView) view.findViewById(R.id.tv_usernum);
            tv_groupdesc = (TextView) view.findViewById(R.id.tv_groupdesc);
            tv_tag = (TextView) view.findViewById(R.id.tv_tag);
            btn_msg_tip = (ImageView) view.findViewById(R.id.btn_msg_tip);
            iv_groupimg = (CircleImageView) view.findViewById(R.id.iv_groupimg);

            // Default type until getView overwrites it with the row's value.
            mstr_grouptype = GROUP_TYPE_USER;
        }
    }
}
