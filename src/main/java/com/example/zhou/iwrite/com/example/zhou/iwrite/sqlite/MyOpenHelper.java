// 本地数据库：点赞、收藏、搜索历史、作文数据包、黑名单、粉丝、群消息数。
// Each table has exactly the columns the callers' SQL and ContentValues use.
package com.example.zhou.iwrite.com.example.zhou.iwrite.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the app's own records in a separate SQLite file.
 */
public class MyOpenHelper extends SQLiteOpenHelper {
    // Kept apart from the article database (R.string.db_name) and the downloaded packages.
    private static final String DB_NAME = "iwrite_local.db";
    /**
     * onCreate runs only when the file does not exist yet, so while the version stays 1, changes
     * to the statements below reach fresh installs only.
     */
    private static final int DB_VERSION = 1;

    public MyOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table WriteZAN (article text)");
        db.execSQL("create table StoreArticle (article text)");
        // Only SrcHistory has a key, an autoincrement _id that keeps insertion order; the other
        // tables have no key and accept duplicate rows.
        db.execSQL("create table SrcHistory (_id integer primary key autoincrement, srckey text)");
        db.execSQL("create table WritePKG (pkglink text, dbname text, download text, apply text)");
        db.execSQL("create table BlackUser (username text, netname text)");
        // The fan figures are stored as text, while XGrpMsgNum keeps its count as an integer.
        db.execSQL("create table FansUser (userid text, score text, asknum text, answernum text)");
        db.execSQL("create table XGrpMsgNum (groupid text, msgnum integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
