/*
 * Shows the current score, the answer score and the sign-in days stored in the app's preferences,
 * each read as an int that defaults to 0.
 */
package com.example.zhou.iwrite;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The user's score as the preferences keep it (PushHelpActivity's "查看积分"): the current score,
 * the answer score and the sign-in days.
 */
public class UserScoreActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Filled in onResume, not onCreate.
     */
    private TextView tv_user_score, tv_answer_score, tv_sign_days;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userscore);
        tv_user_score = (TextView) findViewById(R.id.tv_user_score);
        tv_answer_score = (TextView) findViewById(R.id.tv_answer_score);
        tv_sign_days = (TextView) findViewById(R.id.tv_sign_days);
        ImageButton ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_back.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the preferences on every resume means values changed by another screen show when
        // the user comes back here.
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.config_file), MODE_PRIVATE);
        // Each value that was never saved shows as 0.
        tv_user_score.setText("当前积分：" + sp.getInt(getResources().getString(R.string.user_score_key), 0));
        tv_answer_score.setText("答题得分：" + sp.getInt(getResources().getString(R.string.user_answer_score), 0));
        tv_sign_days.setText("签到天数：" + sp.getInt(getResources().getString(R.string.user_sign_key), 0));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_back) {
            // The back button only closes the screen; nothing here writes to the preferences.
            finish();
        }
    }
}
