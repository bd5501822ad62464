/*
 * Shows one web page in a full-screen WebView. The address comes from the "pageToLoad" extra of
 * the starting intent, JavaScript is enabled, and every link is followed inside the same view.
 */
package com.quabero.quabero_livechat;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class WebPagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_pages);

        //display webpages
        WebView webView = new WebView(this);
        setContentView(webView);

        // Loading the url in this view and returning true keeps link taps inside this WebView
        // instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // to load url on basic webView
                // need to overide that method
                view.loadUrl(url);
                return true;
            }
        });
        Intent intent = getIntent();
        String pageToLoad = intent.getStringExtra("pageToLoad");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(pageToLoad);
    }
}
