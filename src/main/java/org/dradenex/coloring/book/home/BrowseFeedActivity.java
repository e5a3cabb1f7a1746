/*
 * Shows one feed post in a WebView loaded from the "url" intent extra, with toolbar actions to
 * reload, share that URL as text, and remove the post. onCreate reads the extras, makes sure the
 * Facebook SDK is initialized, sets up the toolbar and then calls setupWebView. FeedWebViewClient
 * switches the progress view and reveals the page once loading ends. Removal is offered only when
 * a "post_id" extra exists: after confirmation it sends an asynchronous Graph API delete, drops
 * the id from the stored list of published posts, and closes the activity.
 */
package org.dradenex.coloring.book.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.dradenex.coloring.book.ColoringApplication;
import org.dradenex.coloring.book.R;

public class BrowseFeedActivity extends me.bestapp.opt.BaseActivity {
    
    private static final String TAG = BrowseFeedActivity.class.getName();
    
    /**
     * Read once from the intent and used for the first load, for reload and for sharing; it is
     * null if the extra is missing.
     */
    private String url;
    /**
     * When this is empty, the remove item is hidden and the dialog's positive button only closes
     * the activity.
     */
    private String postId;
    
    private Toolbar toolbar;
    private View    progressView;
    private WebView webView;
    
    /**
     * Needs setContentView to have run already, because it looks the WebView up by id.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        
        /**
         * Obtain reference
         */
        this.webView    = this.findViewById(R.id.webview);
        
        
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setWebViewClient(new FeedWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The local post store's links are file:// URLs, which WebView blocks by default.
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.loadUrl(url);
        // The view stays hidden until onPageFinished shows it, so the progress view shows instead
        // of a blank or partly drawn page.
        this.webView.setVisibility(View.INVISIBLE);
        
        // Stops the WebView from saving passwords and form data typed into the page.
        webView.getSettings().setSavePassword(false);
        this.webView.getSettings().setSaveFormData(false);
        
        this.webView.setFocusable(true);
        this.webView.setFocusableInTouchMode(true);
        // Requests focus on the first touch so that input fields in the page can take keyboard
        // input; returning false still lets the WebView scroll and follow clicks.
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!view.hasFocus()) {
                    view.requestFocus();
                }
                return false;
            }
        });
    }
    
    private class FeedWebViewClient extends WebViewClient {
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each later navigation or reload shows the progress view again, while the page stays
            // visible behind it.
            progressView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
            // Returning false makes the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }
    }
    
    private void showRemoveDialog() {
        
        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .content(R.string.confirm_to_rm)
                .positiveText(R.string.yes)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        
                        List<String> publishedPostIds = ColoringApplication.getInstance().getStringListPref("PUBLISHED_ART_WORK_KEY");
                        
                        // Without a post id or a stored list, nothing is deleted and the dialog
                        // just closes the activity.
                        if (!TextUtils.isEmpty(postId) && publishedPostIds != null) {
                            
                            /* make the API call */
                            GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(), postId, null).executeAsync();
                            
                            // remove(Object) drops only the first matching id.
                            publishedPostIds.remove(postId);
                            
                            ColoringApplication.getInstance().putStringListPref("PUBLISHED_ART_WORK_KEY", publishedPostIds);
                        }
                        dialog.dismiss();
                        BrowseFeedActivity.this.finish();
                    }
                })
                .negativeText(R.string.no)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
        
        // The window animation has to be set before show for it to apply.
        materialDialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        materialDialog.show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so a focused field in the page
        // can stay in view.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        /**
         * Obtain the URL passed from the upper-stream
         */
        this.url = getIntent().getStringExtra("url");
        
        this.postId = getIntent().getStringExtra("post_id");
        
        // Initializes the SDK here if the application has not, since the removal path uses
        // AccessToken and GraphRequest.
        if (!FacebookSdk.isInitialized()) {
            Log.d(TAG, "Facebook SDK not initialized. Make sure you call sdkInitialize inside your Application's onCreate method.");
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        
        /**
         * Set content view
         */
        setContentView(R.layout.fb_feed_browser_layout);
        
        this.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.details);
        
        progressView = findViewById(R.id.progress);
        
        // Called last because the client callbacks use progressView, which has to be found first.
        this.setupWebView();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_menu, menu);
        if (TextUtils.isEmpty(postId)) {
            menu.findItem(R.id.removeButton).setVisible(false);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.reloadButton:
                MobclickAgent.onEvent(BrowseFeedActivity.this, "reload_btn");
                // Loads the intent URL again, not whatever page the user has navigated to since.
                webView.loadUrl(url);
                break;
            
            case R.id.shareButton:
                MobclickAgent.onEvent(BrowseFeedActivity.this, "share_btn");
                
                Intent shareContentIntent = new Intent();
                shareContentIntent.setAction(Intent.ACTION_SEND);
                // The URL travels as plain EXTRA_TEXT through a chooser, so any app that accepts
                // text can take it.
                shareContentIntent.setType("text/*");
                shareContentIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(shareContentIntent, getString(R.string.share_to)));
                break;
            
            case R.id.removeButton:
                MobclickAgent.onEvent(BrowseFeedActivity.this, "remove_btn");
                showRemoveDialog();
                break;
            
            case android.R.id.home:
                finish();
                break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
}
