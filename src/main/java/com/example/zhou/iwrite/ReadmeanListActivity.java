/*
 * Lists up to 2000 rows of the local writelist table and opens SelfContentActivity for the row
 * that is tapped. onCreate sets up the title bar and fills mlst_ReadData through loadReadList
 * before it attaches the SimpleAdapter. The click listener then reads the tapped row by position
 * from that same list, so adapter order and list order always match.
 */
package com.example.zhou.iwrite;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 阅读理解: the essays of the local library (writelist) to read, in the rows WriteListActivity
 * uses; a tap opens the reader with the essay name and sub type. Opened from the 文库 tools row
 * for registered users, with no extras.
 */
public class ReadmeanListActivity extends AppCompatActivity {

    private ListView mlv_ReadList;
    /**
     * This list backs both the SimpleAdapter and the click listener. Each map holds name,
     * maintype, subtype and wordnum as display strings, so the position passed to onItemClick
     * indexes straight into this list.
     */
    private ArrayList<Map<String,String>> mlst_ReadData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_readmean);

        TextView tv_title_info = (TextView) findViewById(R.id.tv_title_info);
        tv_title_info.setText(getResources().getString(R.string.readmean_txt));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mlst_ReadData = new ArrayList<Map<String,String>>();
        mlv_ReadList = (ListView) findViewById(R.id.lv_writelist);
        // Loads once, synchronously on the main thread, before the adapter is set. Nothing reloads
        // it later, so the screen shows the table as it was when the screen opened.
        loadReadList();
        // The key array and the view-id array pair up by position: name goes to tv_Name, maintype
        // to tv_maintyppe, subtype to tv_subtype and wordnum to tv_wordnum.
        mlv_ReadList.setAdapter(new SimpleAdapter(this, mlst_ReadData, R.layout.datalist_view,
                new String[]{"name","maintype","subtype","wordnum"},
                new int[]{R.id.tv_Name,R.id.tv_maintyppe,R.id.tv_subtype,R.id.tv_wordnum}));

        mlv_ReadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String,String> _itemMap = mlst_ReadData.get(position);
                Intent _intentTocontent = new Intent(ReadmeanListActivity.this, SelfContentActivity.class);
                // The extras are keyed by the write_name and write_subtype string resources, the
                // same keys TalkListMainAdapter.showWrite uses when it opens SelfContentActivity.
                _intentTocontent.putExtra(getResources().getString(R.string.write_name), _itemMap.get("name"));
                _intentTocontent.putExtra(getResources().getString(R.string.write_subtype), _itemMap.get("subtype"));
                startActivity(_intentTocontent);
            }
        });
    }

    /**
     * Without the local database (MainActivity opens it) the list stays empty.
     */
    private void loadReadList() {
        SQLiteDatabase _db = CacheInfoMgr.Instance().getDatabase();
        if (_db == null) {
            return;
        }
        Cursor _cursor = null;
        try {
            // limit 2000 offset 0 caps how many rows load; rows of the table beyond the first 2000
            // never appear.
            _cursor = _db.rawQuery("select * from writelist limit 2000 offset 0;", null);
            while (_cursor.moveToNext()) {
                Map<String,String> _map = new HashMap<String,String>();
                _map.put("name", _cursor.getString(_cursor.getColumnIndex("name")));
                _map.put("maintype", _cursor.getString(_cursor.getColumnIndex("maintype")));
                _map.put("subtype", _cursor.getString(_cursor.getColumnIndex("subtype")));
                // wordnum is read as an int and stored already prefixed, so 850 becomes "字数：850";
                // the map holds display text, not a number.
                _map.put("wordnum", "字数：" + _cursor.getInt(_cursor.getColumnIndex("wordnum")));
                mlst_ReadData.add(_map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released on both the normal and the
            // failing path.
            if (_cursor != null) {
                _cursor.close();
            }
        }
    }
}
