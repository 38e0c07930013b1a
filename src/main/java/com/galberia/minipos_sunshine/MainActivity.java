/*
 * Inflates the main layout, looks up its two buttons and gives each a click listener that starts
 * one activity by explicit intent, without finishing this one.
 */
package com.galberia.minipos_sunshine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The menu after a staff login: opens the POS screen or the settlement screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Both are assigned in onCreate and are null before it runs.
     */
    Button posBtn, settlementBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, which would otherwise return null.
        setContentView(R.layout.activity_main);

        posBtn = findViewById(R.id.main_posBtn);
        settlementBtn = findViewById(R.id.main_settlementBtn);

        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.this is needed here because plain this would be the anonymous
                // listener, not a Context.
                startActivity(new Intent(MainActivity.this, PosActivity.class));
            }
        });

        settlementBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettlementActivity.class));
            }
        });
    }
}
