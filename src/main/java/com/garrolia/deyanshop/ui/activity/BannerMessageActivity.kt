package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garrolia.deyanshop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_banner_message.*

/**
 * Shows the page a banner links to. HomePresenter and ClassifyPresenter open it with the banner's
 * linksrc in the "src" extra; the title follows the page's own title.
 */
class BannerMessageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banner_message)
        tv_title.text = "详情"
        back.setOnClickListener { finish() }

        var src = intent.extras?.getString("src")
        // A banner without a link has nothing to show.
        if (TextUtils.isEmpty(src)) {
            showToast("暂无详情")
            finish()
            return
        }
        if (!src!!.contains("http")) {
            src = "http://$src"
        }

        val webSettings = web.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // A plain client keeps links inside this WebView.
        web.webViewClient = WebViewClient()
        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A page without a title reports its address, which is not shown.
                if (!TextUtils.isEmpty(title) && title != view?.url) {
                    tv_title.text = title
                }
            }
        }
        web.loadUrl(src)
    }

    override fun onBackPressed() {
        if (web.canGoBack()) {
            web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        web?.removeAllViews()
        web?.destroy()
        super.onDestroy()
    }
}
