package com.example.zhou.iwrite;

import android.content.Intent;

/**
 * While a school chat is open (TalkMainActivity/TalkMainCenterActivity start it with extra GROUP_TYPEID
 * and stop it in onDestroy): asks the server for the group's muted users (get_lockuser_asp) now and
 * again every 20 seconds, and broadcasts the reply ("usercount=N;" then "userid=..;username=..;<br>"
 * per user) as DNLOCKRECIVER / LOCK_STATE to the chat.
 */
public class DnLockStateService extends DnUserStateService {
    private String mstr_GroupTypeId;

    @Override
    protected boolean readStart(Intent intent) {
        if (intent == null || intent.getStringExtra("GROUP_TYPEID") == null) return false;
        mstr_GroupTypeId = intent.getStringExtra("GROUP_TYPEID");
        return true;
    }

    @Override
    protected long getRefreshMillis() {
        return 20 * 1000;
    }

    @Override
    protected String getStateUrl() {
        return getResources().getString(R.string.get_lockuser_asp) + mstr_GroupTypeId;
    }

    @Override
    protected String getAction() {
        return "com.example.zhou.iwrite.DNLOCKRECIVER";
    }

    @Override
    protected String getExtraKey() {
        return CacheInfoMgr.LOCKSTATE_KEY;
    }
}
