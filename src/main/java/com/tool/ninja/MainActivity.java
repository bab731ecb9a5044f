/*
 * Adds RewardFragment to the content view once, on first creation.
 */
package com.tool.ninja;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher activity: shows RewardFragment in its content view.
 */
public class MainActivity extends FragmentActivity {

    public static final String TAG = "NinjaTool";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new RewardFragment())
                    .commit();
        }
    }
}
