/*
 * Start screen whose admin button saves the admin role in shared preferences and then opens the
 * login screen.
 */
package com.ixdador.hub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdador.hub.Activity.LoginActivity;
import com.ixdador.hub.Util.Constants;
import com.ixdador.hub.Util.FirebaseUtils;

public class StartActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.sharedPreferences = FirebaseUtils.getSharedPreferences(this);
        findViewById(R.id.admin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit() writes synchronously, so the "USER" value is stored before
                // LoginActivity starts; ChangePassword reads the same key to choose its path.
                StartActivity.this.sharedPreferences.edit().putString("USER", Constants.USER_ADMIN).commit();
                StartActivity.this.startActivity(new Intent(StartActivity.this, LoginActivity.class));
            }
        });

    }
}
