/*
 * Lists the user's saved articles and lets the user open one, remove one, filter the list with
 * search text, or clear every saved entry. CacheInfoMgr returns saved entries as strings of the
 * form name+subtype. showstorelist splits each at its last '+' into a map with the keys "name" and
 * "subtype" and binds these maps to the ListView through a SimpleAdapter. Tapping a row opens an
 * action sheet. Reading routes the entry to one of three activities based on its subtype. Removal
 * and every edit of the search box call doFind, which reloads the list with or without the trimmed
 * search text.
 */
package com.example.zhou.iwrite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys used only for the two web activities; SelfContentActivity receives its
     * extras under resource-string keys instead.
     */
    private static final String LINK = "LINK";
    private static final String TITLE = "TITLE";
    ImageButton mbtn_back;
    ListView mlv_storecontent;
    /**
     * Given focus on every resume, so focus starts on this view rather than on the search box.
     */
    private View focus;
    /**
     * Shown by the find button; nothing in this class hides it again.
     */
    private View layout_find;
    Button btn_find;
    ImageButton ibtn_find;
    Button btn_clear;
    EditText et_find;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // init must run first because showstorelist and the listener below use mlv_storecontent,
        // which init assigns.
        init();
        showstorelist();

        mlv_storecontent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> ContentItems = null;
                try{
                    // Rows are the HashMaps built in showstorelist; if the cast fails or the row
                    // is missing, the tap is ignored.
                    ContentItems = (Map<String, String>) mlv_storecontent.getItemAtPosition(position);
                }catch (Exception e) {
                    ContentItems = null;
                    e.printStackTrace();
                }
                if (ContentItems == null) {
                    return;
                }
                // These keys must match the ones showstorelist writes into each row map.
                final String strTitle = ContentItems.get("name");
                final String strSubtype = ContentItems.get("subtype");
                AlertView alertView = new AlertView.Builder()
                        .setContext(UserActivity.this)
                        .setStyle(AlertView.Style.ActionSheet)
                        .setTitle(null)
                        .setMessage(strTitle)
                        .setCancelText("取消")
                        .setDestructive("阅读作文", "取消收藏")
                        .setOthers(null)
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                // Positions 0 and 1 follow the order of the two setDestructive
                                // labels, read and remove; any other position does nothing.
                                switch (position) {
                                    case 0: /* 阅读作文 */
                                        showWrite(strTitle, strSubtype);
                                        break;
                                    case 1: /* 取消收藏 */
                                        // Rebuilds the stored key by reversing the split in
                                        // showstorelist, e.g. the row name "A+B" with subtype "c"
                                        // (from the entry "A+B+c") gives back "A+B+c".
                                        CacheInfoMgr.Instance().removeStoreArticalfromDB(UserActivity.this, strTitle + "+" + strSubtype);
                                        // Reloads through doFind so the removed row disappears
                                        // while the current search filter is kept.
                                        doFind();
                                        break;
                                }
                            }
                        })
                        .build();
                alertView.show();
            }
        });
    }

    private void showWrite(String strTitle, String strSubtype) {
        // The contribute marker is checked first, so a subtype containing both markers opens
        // WebContributeAcitvity; for both web targets the subtype itself is passed as the link.
        if (strSubtype.contains(getResources().getString(R.string.get_contribute_write_asp))) {
            Intent it = new Intent(UserActivity.this, WebContributeAcitvity.class);
            it.putExtra(LINK, strSubtype);
            it.putExtra(TITLE, strTitle);
            startActivity(it);
        } else if (strSubtype.contains(getResources().getString(R.string.get_showwrite_asp))) {
            Intent it = new Intent(UserActivity.this, WebContentActivity.class);
            it.putExtra(LINK, strSubtype);
            it.putExtra(TITLE, strTitle);
            startActivity(it);
        } else {
            // Any subtype without either marker is treated as local content and passed with its
            // title.
            Intent it = new Intent(UserActivity.this, SelfContentActivity.class);
            it.putExtra(UserActivity.this.getResources().getString(R.string.write_name), strTitle);
            it.putExtra(UserActivity.this.getResources().getString(R.string.write_subtype), strSubtype);
            UserActivity.this.startActivity(it);
        }
    }

    /**
     * Loads every saved entry; if CacheInfoMgr returns null, the adapter is left as it was.
     */
    private void showstorelist() {
        Set<String> st_Storecontent = new HashSet<>();
        st_Storecontent = CacheInfoMgr.Instance().getStoreArticalsfromDB(this, st_Storecontent);
        if (st_Storecontent == null)
            return;
        int nCount = st_Storecontent.size();

        List<Map<String, String>> data = new ArrayList<>();
        for (String st : st_Storecontent) {
            // Splits at the last '+', so only the subtype must be free of '+': "A+B+c" gives name
            // "A+B" and subtype "c".
            int nIndex = st.lastIndexOf("+");
            // Entries without any '+' are skipped and never appear in the list.
            if (nIndex == -1)
                continue;
            String strName = st.substring(0, nIndex);
            String strSubtype = st.substring(nIndex + 1);
            Map<String, String> ls_Contentitem = new HashMap<>();
            ls_Contentitem.put("name", strName);
            ls_Contentitem.put("subtype", strSubtype);
            data.add(ls_Contentitem);
        }
        // Each row shows the name in tv_Name and the subtype in tv_subtype.
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.datalist_view,
                new String[]{"name", "subtype"},
                new int[]{R.id.tv_Name, R.id.tv_subtype});
        mlv_storecontent.setAdapter(adapter);
    }

    /**
     * Same as the unfiltered load, except that the search text is passed to CacheInfoMgr, which
     * decides which entries match.
     */
    private void showstorelist(String strfind) {
        Set<String> st_Storecontent = new HashSet<>();
        st_Storecontent = CacheInfoMgr.Instance().getStoreArticalsfromDB(this, st_Storecontent, strfind);
        if (st_Storecontent == null)
            return;
        int nCount = st_Storecontent.size();

        List<Map<String, String>> data = new ArrayList<>();
        for (String st : st_Storecontent) {
            int nIndex = st.lastIndexOf("+");
            if (nIndex == -1)
                continue;
            String strName = st.substring(0, nIndex);
            String strSubtype = st.substring(nIndex + 1);
            Map<String, String> ls_Contentitem = new HashMap<>();
            ls_Contentitem.put("name", strName);
            ls_Contentitem.put("subtype", strSubtype);
            data.add(ls_Contentitem);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.datalist_view,
                new String[]{"name", "subtype"},
                new int[]{R.id.tv_Name, R.id.tv_subtype});
        mlv_storecontent.setAdapter(adapter);
    }

    private void init() {
        mbtn_back = (ImageButton) findViewById(R.id.btn_back);
        mlv_storecontent = (ListView) findViewById(R.id.lv_storelist);

        focus = findViewById(R.id.focus);
        layout_find = findViewById(R.id.layout_find);
        btn_find = (Button) findViewById(R.id.btn_find);
        ibtn_find = (ImageButton) findViewById(R.id.ibtn_find);
        btn_clear = (Button) findViewById(R.id.btn_clear);

        et_find = (EditText) findViewById(R.id.et_find);

        mbtn_back.setOnClickListener(this);
        btn_find.setOnClickListener(this);
        ibtn_find.setOnClickListener(this);
        btn_clear.setOnClickListener(this);

        // Filters on every edit, so emptying the box restores the full list at once.
        et_find.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                doFind();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        focus.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // btn_find only reveals the search area; ibtn_find runs the search.
            case R.id.btn_find:
                procFind();
                break;
            case R.id.ibtn_find:
                doFind();
                break;
            case R.id.btn_clear:
                procClear();
                break;
        }
    }

    private void procFind() {
        layout_find.setVisibility(View.VISIBLE);
    }

    private void doFind() {
        String strfind = et_find.getText().toString();
        // Whitespace-only text counts as empty and shows all entries; otherwise the trimmed text
        // is used, e.g. "  spring " searches for "spring".
        if (strfind != null && strfind.trim().length() > 0) {
            showstorelist(strfind.trim());
        } else {
            showstorelist();
        }
    }

    private void procClear() {
        // The clearing action is on the negative button labelled "清空"; the positive button
        // labelled "取消" has no listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setMessage("确定要清空所有的作文收藏吗？")
                .setPositiveButton("取消", null)
                .setNegativeButton("清空", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doClear();
                    }
                })
                .show();
    }

    private void doClear() {
        // Deletes every saved entry, then reloads the unfiltered list whatever the search box
        // holds.
        CacheInfoMgr.Instance().removeStoreArticalfromDB(this);
        showstorelist();
    }
}
