// Stand-in for me.bestapp.opt.BaseActivity (ad SDK base activity): a plain AppCompatActivity; no ads.
package me.bestapp.opt;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
