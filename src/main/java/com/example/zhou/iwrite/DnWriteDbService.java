/*
 * Keeps a local table of downloadable writing-data packages in step with a server list, downloads
 * each pending package file and copies its rows into the main database. A start intent carries the
 * list URL; a background thread fetches the list and posts it to a main-thread handler. The
 * handler records new entries in WritePKG, then downloads one pending package at a time. Each
 * finished download is imported and marked, and the next pending row is scanned. The service stops
 * itself when no pending row with a link is left, and broadcasts after each list refresh or
 * import.
 */
package com.example.zhou.iwrite;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite.MyOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnWriteDbService extends Service {
    /**
     * Ends each entry in the server's package list; refreshLocalDbPkg splits on it, so only text
     * followed by it is read.
     */
    static final String DB_FLIT_KEY = "<br>";//数据库链表分隔符
    /**
     * These keys are read out of each list entry through CacheInfoMgr.getValueByKey; KEY_PKG_LINK
     * and KEY_DB_NAME also key the Bundle carried by a DN_DBPKG_OK message.
     */
    public static final String KEY_APP_VERSION = "version";
    public static final String KEY_PKG_LINK = "pkglink";
    public static final String KEY_DB_NAME = "dbname";
    public static final String KEY_WRITE_NUM = "writenum";
    /**
     * Holds the WritePKG table, which stores each package's link, file name and download and apply
     * markers; it is opened in onCreate and closed and nulled in onDestroy, and the methods that
     * use it return early when it is null.
     */
    private SQLiteDatabase mStorePkgDB;
    private MyOpenHelper  mSqlHelper;
    /**
     * True from onCreate until onDestroy; the handler drops every message once it is false, so
     * network results that arrive late do not touch the closed table.
     */
    private boolean mb_isActivityRun;

    /**
     * Built on the main thread in onCreate, so the list thread and the OkHttp callbacks pass their
     * results here, and all WritePKG and import work runs on that one thread.
     */
    private Handler mh_ProcessHandler;// 消息处理handler
    /**
     * Message codes only need to differ: DN_DBPKG_OK carries a Bundle, GET_DBLIST_FN carries the
     * list text as a String, and DN_DBPKG_NOK carries nothing.
     */
    private static final int DN_DBPKG_OK = 4641;
    private static final int DN_DBPKG_NOK = 16705;
    private static final int GET_DBLIST_FN = 6521;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service (the inherited return value is
        // START_STICKY), and then no list is fetched.
        if(intent != null){
            DownLoadNewWriteDB(intent.getStringExtra("LINK"));
            // Set as soon as the list thread is started, before any result comes back.
            CacheInfoMgr.Instance().setDnLoadWriteDbState(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSqlHelper = new MyOpenHelper(DnWriteDbService.this);
        // WritePKG is read and written through this handle for the life of the service.
        mStorePkgDB = mSqlHelper.getReadableDatabase();
        mb_isActivityRun = true;

        mh_ProcessHandler = new DnWriteDBServHandler(this);
    }


    /**
     * Sent after the list refresh and after each package import, the two steps that change
     * WritePKG or the main database.
     */
    private void BroadCastDnLoadMsg(){
        Intent intent = new Intent("com.example.zhou.iwrite.DNLOADWRITE");
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Cleared before the table is closed, so a message that is already queued sees the flag
        // and skips the closed handle.
        mb_isActivityRun = false;
        if (mStorePkgDB != null) {
            mStorePkgDB.close();
            mStorePkgDB = null;
        }
        super.onDestroy();
        CacheInfoMgr.Instance().setNeedDnLoadNewDb(false);
    }
 //DnWriteDbService 消息处理回调
    private static class DnWriteDBServHandler extends Handler {
        // 弱引用
        private final WeakReference<DnWriteDbService> mActivity;
        /**
         * The weak reference lets the service be collected while messages are queued; get() then
         * returns null and the message is dropped.
         */
        public DnWriteDBServHandler(DnWriteDbService activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            DnWriteDbService parentActivity = mActivity.get();
            if (parentActivity != null && parentActivity.mb_isActivityRun) {
                switch (msg.what) {
                    // The import marks the row as downloaded, so the rescan that follows picks the
                    // next pending row; this chains the downloads one after another until
                    // startDnLoadDbPkg stops the service.
                    case DN_DBPKG_OK: {
                        parentActivity.pushDnLoadDbtoMainDb((Bundle)msg.obj);
                        parentActivity.startDnLoadDbPkg();
                        parentActivity.BroadCastDnLoadMsg();
                        break;
                    }
                    // New list entries are inserted first, so the scan that follows can pick them
                    // up.
                    case GET_DBLIST_FN: {
                        parentActivity.refreshLocalDbPkg((String)msg.obj);
                        parentActivity.startDnLoadDbPkg();
                        parentActivity.BroadCastDnLoadMsg();
                        break;
                    }
                    // No rescan happens here, so no further package is downloaded; the row keeps
                    // its not-downloaded marker and is tried again on a later start.
                    case DN_DBPKG_NOK: {
                        Log.i("zlq-download dbpkg fail, ", "DnWriteDbService");
                        break;
                    }
                }
            }
        }
    }

//将下载确认的数据库，导入主数据库
    private void pushDnLoadDbtoMainDb(Bundle bundle) {
        // Both the Bundle and the table handle are needed for the update below.
        if(bundle == null || mStorePkgDB == null )
            return ;

        // The path is resolved the same way the download callback used to write the file.
        String dnLoadDbName = bundle.getString(KEY_DB_NAME);
        String strDbFileName = CacheInfoMgr.Instance().getSystemDBFilePath(this, dnLoadDbName);
        String strPkgLink = bundle.getString(KEY_PKG_LINK);

        // A package with writelist rows whose import completes is marked applied; a missing,
        // unreadable or empty file, or a failed import, is marked downloaded but not applied, so
        // the scan goes on to the next row and MainActivity's start-up check looks at it again.
        if(CheckDownLoadNewDb(strDbFileName) > 0 && ApplyNewDbPkg(strDbFileName)) {
            ContentValues values = new ContentValues();
            values.put("download",  getResources().getString(R.string.dbpkg_dnload));
            values.put("apply",  getResources().getString(R.string.dbpkg_apply));
            values.put("dbname",  dnLoadDbName);
            // The row is found by its link, and its dbname is rewritten from the message.
            mStorePkgDB.update("WritePKG", values, "pkglink = ? " , new String[]{strPkgLink});
        }else {
            ContentValues values = new ContentValues();
            values.put("download",  getResources().getString(R.string.dbpkg_dnload));
            values.put("apply",  getResources().getString(R.string.dbpkg_no_apply));
            values.put("dbname",  dnLoadDbName);
            mStorePkgDB.update("WritePKG", values, "pkglink = ? " , new String[]{strPkgLink});
        }
    }
//更新主数据库
    private boolean ApplyNewDbPkg(String strDbFile) {
        // This is the shared main database that receives the rows.
        SQLiteDatabase mainDb = CacheInfoMgr.Instance().getDatabase();

        if (CacheInfoMgr.Instance().isFileExist(strDbFile)) {
            SQLiteDatabase newDb = SQLiteDatabase.openDatabase(strDbFile, null, SQLiteDatabase.OPEN_READONLY);
            Cursor tableCursor = null;

            if (newDb == null)
                return false;

            try {
                // select * is used with getColumnIndex; a missing column gives -1, getString then
                // throws, and the catch returns false.
                tableCursor = newDb.rawQuery("select * from writelist;", null);
                //如果存在
                if (tableCursor != null) {
                    boolean bResult = tableCursor.moveToFirst();
                    int nameIndex = tableCursor.getColumnIndex("name");
                    int maintypeIndex = tableCursor.getColumnIndex("maintype");
                    int subtypeIndex = tableCursor.getColumnIndex("subtype");
                    int wordnumIndex = tableCursor.getColumnIndex("wordnum");

                    // Each table is copied in its own transaction, which commits at its
                    // endTransaction.
                    mainDb.beginTransaction();  //手动设置开始事务

                    //批量插入
                    SQLiteStatement stat =
                            mainDb.compileStatement("INSERT INTO writelist (name, maintype, subtype, wordnum) VALUES (?, ?, ?, ?)");

                    while (bResult) {//循环
                        // bindString rejects null, so null columns are bound as empty strings.
                        String name = (tableCursor.getString(nameIndex) == null) ? "" : tableCursor.getString(nameIndex);
                        String maintype = (tableCursor.getString(maintypeIndex) == null) ? "" : tableCursor.getString(maintypeIndex);
                        String subtype =  (tableCursor.getString(subtypeIndex) == null) ? "" : tableCursor.getString(subtypeIndex);
                        String wordnum =  (tableCursor.getString(wordnumIndex) == null) ? "" : tableCursor.getString(wordnumIndex);
                        stat.bindString(1, name);
                        stat.bindString(2, maintype);
                        stat.bindString(3, subtype);
                        stat.bindString(4, wordnum);
                        // One compiled statement is reused for every row; clearBindings resets it
                        // between rows.
                        stat.execute();
                        stat.clearBindings();
                        bResult = tableCursor.moveToNext();//移到下一条记录
                    }
                    mainDb.setTransactionSuccessful();  //设置事务成功完成
                    mainDb.endTransaction();    //结束事务
                    tableCursor.close();
                }

                // If this table fails, the writelist rows committed above stay in the main
                // database, yet the method returns false.
                tableCursor = newDb.rawQuery("select * from taglist;", null);
                //如果存在
                if (tableCursor != null) {
                    boolean bResult = tableCursor.moveToFirst();
                    int tag0Index = tableCursor.getColumnIndex("tag0");
                    int tag1Index = tableCursor.getColumnIndex("tag1");
                    int tag2Index = tableCursor.getColumnIndex("tag2");


                    mainDb.beginTransaction();  //手动设置开始事务

                    //批量插入
                    SQLiteStatement stat =
                            mainDb.compileStatement("INSERT INTO taglist (tag0, tag1, tag2) VALUES (?, ?, ?)");

                    while (bResult) {//循环
                        String tag0 = (tableCursor.getString(tag0Index) == null) ? "" : tableCursor.getString(tag0Index);
                        String tag1 = (tableCursor.getString(tag1Index) == null) ? "" : tableCursor.getString(tag1Index);
                        String tag2 = (tableCursor.getString(tag2Index) == null) ? "" : tableCursor.getString(tag2Index);

                        stat.bindString(1, tag0);
                        stat.bindString(2, tag1);
                        stat.bindString(3, tag2);
                        stat.execute();
                        stat.clearBindings();
                        bResult = tableCursor.moveToNext();
                    }
                    mainDb.setTransactionSuccessful();  //设置事务成功完成
                    mainDb.endTransaction();    //结束事务
                    tableCursor.close();
                }

                // Same pattern as taglist, for the three sim columns.
                tableCursor = newDb.rawQuery("select * from simlist;", null);
                //如果存在
                if (tableCursor != null) {
                    boolean bResult = tableCursor.moveToFirst();
                    int sim0Index = tableCursor.getColumnIndex("sim0");
                    int sim1Index = tableCursor.getColumnIndex("sim1");
                    int sim2Index = tableCursor.getColumnIndex("sim2");


                    mainDb.beginTransaction();  //手动设置开始事务

                    //批量插入
                    SQLiteStatement stat =
                            mainDb.compileStatement("INSERT INTO simlist (sim0, sim1, sim2) VALUES (?, ?, ?)");

                    while (bResult) {//循环
                        String sim0 = (tableCursor.getString(sim0Index) == null) ? "" : tableCursor.getString(sim0Index);
                        String sim1 = (tableCursor.getString(sim1Index) == null) ? "" : tableCursor.getString(sim1Index);
                        String sim2 = (tableCursor.getString(sim2Index) == null) ? "" : tableCursor.getString(sim2Index);

                        stat.bindString(1, sim0);
                        stat.bindString(2, sim1);
                        stat.bindString(3, sim2);
                        stat.execute();
                        stat.clearBindings();
                        bResult = tableCursor.moveToNext();
                    }
                    mainDb.setTransactionSuccessful();  //设置事务成功完成
                    mainDb.endTransaction();    //结束事务
                    tableCursor.close();
                }

                // True is reached only after all three tables have been copied.
                newDb.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("zlq-数据库文件异常", e.toString());
                // The open table's copy is rolled back and its cursor closed.
                if (mainDb.inTransaction()) {
                    mainDb.endTransaction();
                }
                if (tableCursor != null) {
                    tableCursor.close();
                }
                if (newDb != null) {
                    newDb.close();
                }
            }
        }
        return false;
    }

    //检测数据库行数（以writelist行数为准）
    private int CheckDownLoadNewDb(String strDbFile) {
        int nCount = 0;
        long lCount = 0;
        SQLiteDatabase newDb = null;

        if (CacheInfoMgr.Instance().isFileExist(strDbFile)) {
            try {
                newDb = SQLiteDatabase.openDatabase(strDbFile, null, SQLiteDatabase.OPEN_READONLY);

                if (newDb != null) {
                    // The result is the writelist row count; the long is added into the int
                    // result.
                    SQLiteStatement stmt = newDb.compileStatement("select count(*) from writelist");
                    lCount = stmt.simpleQueryForLong();
                    nCount += lCount;

                    // The taglist and simlist counts are thrown away; the queries still throw if
                    // either table is missing, so a file without all three tables is treated as
                    // broken.
                    stmt = newDb.compileStatement("select count(*) from taglist");
                    stmt.simpleQueryForLong();

                    stmt = newDb.compileStatement("select count(*) from simlist");
                    stmt.simpleQueryForLong();

                    newDb.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("zlq-数据库文件异常", e.toString());
                if (newDb != null) {
                    newDb.close();
                }
                // A file that cannot be opened or is missing a table is deleted and counts as zero
                // rows.
                File tempFile = new File(strDbFile);
                if (tempFile != null) {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
                return 0;
            }
        }

        // For example, a file with 120 writelist rows returns 120 and goes on to import; with zero
        // rows it returns 0, and pushDnLoadDbtoMainDb marks the package not applied without
        // importing.
        return nCount;
    }
    // 开始扫描下载新包
    private void startDnLoadDbPkg() {
        String strPkgLink = "";
        String strDbName = "";
        if(mStorePkgDB == null)
            return ;
        // LIKE with the not-downloaded marker selects pending rows; only the first one is used, so
        // a single download runs at a time.
        Cursor cursor = mStorePkgDB.query("WritePKG", null, "download like ? " ,
                new String[] {getResources().getString(R.string.dbpkg_no_dnload)}, null, null, null);
        boolean blResult = false;
        if (cursor != null) {
            blResult = cursor.moveToFirst();
            int pkglinkIndex = cursor.getColumnIndex("pkglink");
            int dbnameIndex = cursor.getColumnIndex("dbname");
            if (blResult) {
                // Null columns become empty strings, so a row with no link ends the scan below.
                strPkgLink = (cursor.getString(pkglinkIndex) == null) ? "" : cursor.getString(pkglinkIndex);
                strDbName = (cursor.getString(dbnameIndex) == null) ? "" : cursor.getString(dbnameIndex);
                //开始下载
                if (strPkgLink.trim().length() > 0) {
                    startDnLoadDbPkg(strPkgLink, strDbName);
                } else {
                    blResult = false;
                }
            }
            cursor.close();
        }
        // If no pending row was found, or its link is blank, the service stops itself.
        if(!blResult){
            stopSelf();
            Log.i("zlq-DnWriteDbService-", "stop service");
        }
    }
//下载文件
    private void startDnLoadDbPkg(final String strPkgLink, final String strDbName) {
        // The name is checked against the database folder again here; a name that fails returns
        // without posting any message.
        if(strPkgLink == null || strDbName == null || strPkgLink.length() <= 0
                ||  strDbName.length() <= 0 || !isDbFileInFolder(strDbName)){
            return ;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS);    //设置连接超时
        builder.readTimeout(60, TimeUnit.SECONDS);       //设置读取超时
        OkHttpClient client = builder.build();
        // The stored link is relative and is appended to the server address resource.
        String strFUrl = getResources().getString(R.string.ip_address) + strPkgLink;

        Request request = new Request.Builder()
                .get()
                .url(strFUrl)
                .build();

        // enqueue runs the callbacks on an OkHttp thread, so every result goes back through the
        // handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Any partial file at the target path is removed so that no truncated database is
                // left behind.
                String strDbFileName = CacheInfoMgr.Instance().getSystemDBFilePath(DnWriteDbService.this, strDbName);
                File tempFile = new File(strDbFileName);
                if (tempFile != null) {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
                if(mh_ProcessHandler != null)
                    mh_ProcessHandler.sendEmptyMessage(DN_DBPKG_NOK);
            }
            @Override
            public void onResponse(Call call,  Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[1024];
                int len = 0;
                FileOutputStream fos = null;
                File file = null;

                // 储存下载文件的目录
                String strDbFileName = CacheInfoMgr.Instance().getSystemDBFilePath(DnWriteDbService.this, strDbName);

                // Any response that is not successful goes to the else branch, which writes no
                // file.
                if (response != null && response.isSuccessful()) {
                    boolean bFailed = false;
                    try {
                        is = response.body().byteStream();
                        file = new File(strDbFileName);
                        if(!file.exists()) {
                            if(!file.getParentFile().exists())
                                file.getParentFile().mkdirs();

                            file.createNewFile();
                        }
                        // FileOutputStream truncates an existing file, so a second download of the
                        // same name replaces it.
                        fos = new FileOutputStream(file);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();

                        Log.i("zlq-下载数据库完成", "-OK");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i("zlq-下载数据库异常", e.toString());
                        bFailed = true;
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            response.close();

                            // Streams and the response are closed before the result is posted, so
                            // the handler never opens a file that is still being written.
                            if (bFailed) {
                                // 下载失败，删除不完整文件
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                                if(mh_ProcessHandler != null)
                                    mh_ProcessHandler.sendEmptyMessage(DN_DBPKG_NOK);
                            } else {
                                if(file != null){
                                    file.exists();
                                }
                                if(mh_ProcessHandler != null) {
                                    // The Bundle carries the file name for the import and the link
                                    // that locates the row to update.
                                    Message msg = mh_ProcessHandler.obtainMessage();
                                    msg.what = DN_DBPKG_OK;
                                    Bundle bundle = new Bundle();
                                    bundle.putString(KEY_DB_NAME, strDbName);
                                    bundle.putString(KEY_PKG_LINK, strPkgLink);
                                    msg.obj = bundle;
                                    mh_ProcessHandler.sendMessage(msg);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If closing fails, the file is deleted only when the copy had already
                            // failed; either way DN_DBPKG_NOK is posted.
                            if (bFailed) {
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                            } else if (file != null) {
                                file.exists();
                            }
                            if(mh_ProcessHandler != null)
                                mh_ProcessHandler.sendEmptyMessage(DN_DBPKG_NOK);
                        }
                    }
                } else {
                    // No message is posted on this path.
                    Log.i("zlq-DnLoadWrite fail: ", response.body().string().trim());
                }
            }
        });
    }
//更新本地下载表
    private void refreshLocalDbPkg(String server_str) {
        String strTrans = "";
        int  nBr_Location;

     if(server_str != null) {
         if (server_str.length() > 0) {
             // Each pass cuts off the text before the next separator and keeps the rest. For
             // example, "A<br>B<br>" yields A, then B, then stops on the empty remainder; with
             // "A<br>B", B is never read.
             for (nBr_Location = server_str.indexOf(DB_FLIT_KEY); (nBr_Location >= 0) && (server_str.length() > 0); nBr_Location = server_str.indexOf(DB_FLIT_KEY)) {
                 strTrans = server_str.substring(0, nBr_Location);
                 server_str = server_str.substring(nBr_Location + DB_FLIT_KEY.length());
                 //处理对象
                 HashMap<String, String> mHaveDbPkg = new HashMap<>();
                 mHaveDbPkg.put(KEY_PKG_LINK, CacheInfoMgr.getValueByKey(strTrans, KEY_PKG_LINK));
                 mHaveDbPkg.put(KEY_DB_NAME, CacheInfoMgr.getValueByKey(strTrans, KEY_DB_NAME));
                 mHaveDbPkg.put(KEY_APP_VERSION, CacheInfoMgr.getValueByKey(strTrans, KEY_APP_VERSION));
                 mHaveDbPkg.put(KEY_WRITE_NUM, CacheInfoMgr.getValueByKey(strTrans, KEY_WRITE_NUM));
                 if(mStorePkgDB != null) {
                     this.refreshLocalDbPkg(mHaveDbPkg);
                 }else {
                     Log.i("zlq-refreshLocalDbPkg: ", "mStorePkgDB is null");
                 }
                 }
         }
     }
        return ;
    }
    //根据一行更新本地下载表
    private void refreshLocalDbPkg(HashMap<String, String> filemap) {
        Cursor cursor ;
        boolean blResult = false;
        if(filemap == null || mStorePkgDB == null)
            return ;
        try {
            // The link is the identity of a package: an entry whose link is already in WritePKG is
            // not inserted again, whatever its other values.
            cursor = mStorePkgDB.query("WritePKG", null, "pkglink = ? " , new String[] {filemap.get(KEY_PKG_LINK)}, null, null, null);
            //不存在，写入本地表中
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    blResult = true;
                } else {
                    blResult = false;
                }
                cursor.close();
            }
            // A new row starts as not downloaded and not applied, which puts it in the queue for
            // the next scan.
            if (!blResult && isDbFileInFolder(filemap.get(KEY_DB_NAME))) {
                ContentValues values = new ContentValues();
                values.put("pkglink",  filemap.get(KEY_PKG_LINK));
                values.put("dbname",  filemap.get(KEY_DB_NAME));
                values.put("download",  getResources().getString(R.string.dbpkg_no_dnload));
                values.put("apply",  getResources().getString(R.string.dbpkg_no_apply));
                mStorePkgDB.insert("WritePKG", null, values);
            }
        } catch (Exception e) {
            // A failed lookup or insert is only printed, and the rest of the list is still
            // processed.
            e.printStackTrace();
        }

        return ;
    }
    //数据库文件须位于数据库目录之内
    private boolean isDbFileInFolder(String strDbName) {
        try {
            // Canonical paths resolve ".." and links before the comparison, so a name like
            // "../x.db" ends up outside the base.
            // The folder is taken from the main database's path: getDatabasePath("") throws.
            String strBase = new File(CacheInfoMgr.Instance().getSystemDBPath(this, getResources().getString(R.string.db_name))).getCanonicalPath();
            String strTarget = new File(CacheInfoMgr.Instance().getSystemDBFilePath(this, strDbName)).getCanonicalPath();
            // The trailing separator keeps a sibling folder from passing. For example, base
            // ".../databases" must not accept ".../databases2/x.db"; an empty name throws and is
            // rejected.
            return strTarget.startsWith(strBase.endsWith(File.separator) ? strBase : strBase + File.separator);
        } catch (Exception e) {
            return false;
        }
    }
//启动检测链表
    private void DownLoadNewWriteDB(final String strLink) {
        // The fetched list comes back as a GET_DBLIST_FN message.
        DownLoad_Link_String(strLink, GET_DBLIST_FN);
    }

//程序启动通用下载文件
    private void DownLoad_Link_String(final String strUrl, final int nDownLoadType) {
        //开启线程
        Thread dN_Prc_Thread = new Thread() {
            // call.execute blocks, so the request runs on this thread and not on the main thread.
            public void run() {
                int nDnLoadType;
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(15, TimeUnit.SECONDS);    //设置连接超时
                builder.readTimeout(15, TimeUnit.SECONDS);       //设置读取超时

                OkHttpClient client = builder.build();
                nDnLoadType = nDownLoadType;
                Request request = new Request.Builder()
                        .get()
                        .url(strUrl)
                        .build();
                Call call = client.newCall(request);

                Response response = null;
                try {
                    response = call.execute();
                    // A failed or unsuccessful request posts nothing, so no list refresh or scan
                    // follows.
                    if (response.isSuccessful()) {
                        String result = response.body().string().trim();
                        if(mh_ProcessHandler != null) {
                            Message msg = mh_ProcessHandler.obtainMessage();
                            // The code given by the caller decides which handler case receives the
                            // trimmed body.
                            msg.what = nDnLoadType;//msg.what 标识使用HandlerMessage消息来源
                            msg.obj = result;
                            mh_ProcessHandler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        dN_Prc_Thread.start();
    }
}
