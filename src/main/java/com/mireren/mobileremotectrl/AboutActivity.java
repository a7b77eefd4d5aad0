/*
 * Shows the about layout inside BaseActivity's frame, with the back button visible.
 */
package com.mireren.mobileremotectrl;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        showBack();
    }

    @Override
    public String setTitle() {
        return "关于";
    }
}
