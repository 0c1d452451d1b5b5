package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.os.Bundle;

/** The Facebook offer (extras post_title, post_descr, post_url; a text share takes no image), as TwitterActivity with type F. */
public class FacebookActivity extends TwitterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent in = getIntent();
        type = "F";
        app = "com.facebook.katana";
        post = in.getStringExtra("post_title") + "\n" + in.getStringExtra("post_descr") + "\n" + in.getStringExtra("post_url");
        super.onCreate(savedInstanceState);
    }
}
