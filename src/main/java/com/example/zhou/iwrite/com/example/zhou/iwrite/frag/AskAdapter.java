package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.example.zhou.iwrite.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of help requests: title, asker, reward, date and number of answers, one map each
 * (keys helptitle, helpuser, score, helpdate, answernum; helplink is read by the list's caller).
 */
public class AskAdapter extends SimpleAdapter {
    public AskAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data, R.layout.item_ask,
                new String[]{"helptitle", "helpuser", "score", "helpdate", "answernum"},
                new int[]{R.id.tv_ask_title, R.id.tv_ask_user, R.id.tv_ask_score, R.id.tv_ask_date, R.id.tv_ask_answernum});
    }
}
