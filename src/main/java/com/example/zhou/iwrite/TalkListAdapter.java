package com.example.zhou.iwrite;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the private talk (TalkCenterActivity). The rows carry the same keys as the school chat's,
 * with no sender names and no mute (talkCanLock notLockTalk), msgDelLink del_talkmsg_asp, and
 * POPTYPE POPUINFO only in the all-talk view, so the school chat's adapter shows them as they are.
 */
public class TalkListAdapter extends TalkListMainAdapter {
    public TalkListAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data);
    }
}
