/*
 * Shows one web page in a WebView under a title, with both values passed in a bundle by
 * startWebViewActivity. onCreate reads that bundle, sets up the WebView (JavaScript, DOM storage,
 * no cache, zoom, no file access) and loads the URL. Links are then loaded in the same view, and
 * onDestroy tears the WebView down.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.garrolia.deyanshop.base.BaseActivity

class WebViewActivity : BaseActivity() {

    var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        webView = findViewById(R.id.web)

        var bundleExtra: Bundle? = intent.getBundleExtra("bundle")
        // Expects the "bundle" extra written by startWebViewActivity; the !! throws if it is
        // missing.
        var title: String? = bundleExtra!!.getString("title")
        var url: String? = bundleExtra.getString("url")

        val webSettings: WebSettings? = webView?.settings
        webSettings?.setJavaScriptEnabled(true)
        webSettings?.setJavaScriptCanOpenWindowsAutomatically(true)
        webSettings?.setAllowFileAccess(false)
        webSettings?.setDomStorageEnabled(true)
        webSettings?.setDatabaseEnabled(true)
        // Every load goes to the network instead of using cached copies.
        webSettings?.setCacheMode(WebSettings.LOAD_NO_CACHE)
        webSettings?.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL)
        // Together with overview mode, the page starts zoomed out to fit the screen width.
        webSettings?.setUseWideViewPort(true)
        webSettings?.setLoadWithOverviewMode(true)

        webSettings?.setSupportZoom(true)//设置支持缩放

        // A null or empty title keeps the layout's default title text.
        if (!TextUtils.isEmpty(title)) {
            findViewById<TextView>(R.id.tv_title).text = title
        }

        if (!TextUtils.isEmpty(url)) {
            var url_ = url

            if (!url_!!.contains("http")) {
                url_ = "http://" + url_!!

            }

            webView?.loadUrl(url_)
        }



        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        webView?.setWebViewClient(object : WebViewClient() {
            // Returning true after loading into the same view keeps link navigation inside this
            // activity.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view?.loadUrl(request?.getUrl().toString())
                } else {
                    view?.loadUrl(request.toString())
                }
                return true
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Child views are removed before destroy releases the WebView.
        webView?.removeAllViews()
        webView?.destroy()

    }


    companion object {
        /**
         * Title and URL go into a nested Bundle under the key "bundle", which onCreate reads back.
         */
        fun startWebViewActivity(context: Context, title: String, url: String) {
            var intent: Intent = Intent()
            var bundle: Bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("url", url)
            intent.putExtra("bundle", bundle)
            intent.setClass(context, WebViewActivity::class.java)
            context?.startActivity(intent)
        }
    }


}
