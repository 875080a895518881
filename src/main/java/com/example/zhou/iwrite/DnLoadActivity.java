/*
 * Shows how far the article package download has got by counting rows of the WritePKG table each
 * time a DNLOADWRITE broadcast arrives. The receiver is registered in onCreate and removed in
 * onDestroy, and it ignores the intent's content, so each refresh re-reads the whole table. Once
 * every package row is marked done, the text changes to the number of writelist rows in the main
 * database.
 */
package com.example.zhou.iwrite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

/**
 * Shows how far the download of new article packages has come (DnWriteDbService records each
 * package in WritePKG and broadcasts DNLOADWRITE after every step) and the library's size after it.
 */
public class DnLoadActivity extends AppCompatActivity {
    private ProgressBar pb_dnload;
    private TextView tv_dnload_state;
    private BroadcastReceiver mr_DnLoadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dnload);
        pb_dnload = (ProgressBar) findViewById(R.id.pb_dnload);
        tv_dnload_state = (TextView) findViewById(R.id.tv_dnload_state);
        ((Button) findViewById(R.id.btn_dnload_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mr_DnLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showDnLoadState();
            }
        };
        // The direct call after registering fills the screen before any broadcast arrives, for
        // example when all packages were already done before the screen opened.
        registerReceiver(mr_DnLoadReceiver, new IntentFilter("com.example.zhou.iwrite.DNLOADWRITE"));
        showDnLoadState();
    }

    private void showDnLoadState() {
        int nTotal = 0, nDone = 0;
        SQLiteDatabase db = new MyOpenHelper(this).getReadableDatabase();
        Cursor cursor = db.query("WritePKG", new String[]{"download"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            nTotal++;
            // A row counts as done only when its download column equals the dbpkg_dnload string
            // exactly; any other value, null included, counts as pending.
            if (getResources().getString(R.string.dbpkg_dnload).equals(cursor.getString(0))) nDone++;
        }
        cursor.close();
        db.close();
        // With no package rows the max stays 1, so the bar shows 0 of 1 rather than an empty
        // range.
        pb_dnload.setMax(Math.max(nTotal, 1));
        pb_dnload.setProgress(nDone);
        if (nTotal > 0 && nDone == nTotal) {
            SQLiteDatabase mainDb = CacheInfoMgr.Instance().getDatabase();
            // A null main database reports 0 articles instead of running the count query.
            long nCount = (mainDb == null) ? 0 : mainDb.compileStatement("select count(*) from writelist").simpleQueryForLong();
            tv_dnload_state.setText("作文包下载完成，文库现有作文 " + nCount + " 篇");
        } else {
            tv_dnload_state.setText("正在下载作文包：" + nDone + "/" + nTotal);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mr_DnLoadReceiver);
        super.onDestroy();
    }
}
