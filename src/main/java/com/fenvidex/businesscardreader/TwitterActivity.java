package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The Twitter offer (extras cred_cnt, promo_id): the post goes out as a share intent to the app,
 * and on return the "pup" claim records the credits (NetworkBaseActivity finishes on its answer).
 */
public class TwitterActivity extends NetworkBaseActivity {
    private static final int SHARE_REQUEST = 1;
    /** The offer's type in the claim and in the used-offer preferences: T Twitter, F Facebook. */
    protected String type = "T";
    protected String app = "com.twitter.android";
    protected String post;
    private int cnt;
    private String promo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_action);
        cnt = getIntent().getIntExtra("cred_cnt", Crm.getIntPrefsByKey(this, "pref_nw_offer_cnt"));
        promo = getIntent().getStringExtra("promo_id");
        if (promo == null)
            promo = Crm.getPrefsByKey(this, "pref_nw_offer_c");
        if (post == null)
            post = String.format(getString(R.string.twitter_post_text), getString(R.string.facebook_post_url));
        ((TextView) findViewById(R.id.actionTitle)).setText(String.format(getString(R.string.offerCreditsMsg), cnt));
        ((TextView) findViewById(R.id.actionText)).setText(post);
        ((Button) findViewById(R.id.actionBtn)).setText(R.string.share);
    }

    /** Shares the post with the social app, or through the chooser when it is not installed. */
    public void onActionClick(View v) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, post).setPackage(app);
        if (share.resolveActivity(getPackageManager()) == null)
            share = Intent.createChooser(share.setPackage(null), getString(R.string.share));
        startActivityForResult(share, SHARE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SHARE_REQUEST)
            return;
        Crm.savePrefsByKey(this, "pref_nw_offer_tp_", type);
        GlobalVariables.text = post;
        startSocketRequest("pup", "email=" + GoogleHelper.getEmailAccount() + "\npromo=" + promo + "\ntype=" + type + "\ncnt=" + cnt + "\n");
    }
}
