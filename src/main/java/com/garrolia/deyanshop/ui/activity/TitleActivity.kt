/*
 * Shows a screen with a back button and a fixed title, plus two static launchers. One launcher
 * starts WebViewActivity with a title and content. The other starts TitleActivity with no extras.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garrolia.deyanshop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_com_title.*

class TitleActivity : BaseActivity() {
    companion object {
        fun startTitleActivity(context:Context, title: String, content: String) {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("content", content)
            // Title and content travel inside a nested Bundle stored under the "bundle" extra, not
            // as top-level extras.
            intent.putExtra("bundle", bundle)
            intent.setClass(context, WebViewActivity::class.java)
            context.startActivity(intent)
        }
        fun startTitleActivity(context:Context) {
            val intent = Intent()
            intent.setClass(context, TitleActivity::class.java)
            context.startActivity(intent)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_com_title)
        back.setOnClickListener { finish() }
        tv_title.text="规则"
    }
}
