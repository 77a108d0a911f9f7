/*
 * Shows one goods item's details: an optional video and its HTML description. onCreateView builds
 * the root view only once, reading the serialized goods from the arguments before inflating and
 * calling init. Later calls return the cached view. init depends on both goods and mRootView
 * already being set.
 */
package com.garrolia.deyanshop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.MediaController
import android.widget.VideoView

import com.garrolia.deyanshop.base.BaseFragment
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.ui.activity.R
import com.garrolia.deyanshop.utils.HttpUtils

/**
 * 商品详情：商品视频与图文描述
 */
class ShopShowDetailsFragment: BaseFragment() {
    private var goods: GoodsBean?=null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (this.mRootView == null) {
            goods=arguments?.getSerializable("goods") as GoodsBean
            this.mRootView = inflater.inflate(R.layout.fragment_shop_show_details, container, false)
            init()
        }
        // A view can have only one parent, so a cached root still attached to an earlier container
        // is detached before it is returned.
        val parent = mRootView!!.getParent()
        if (parent != null) {
            (parent as ViewGroup).removeView(mRootView)
        }
        return mRootView
    }
    fun init(){
        val videoView = mRootView!!.findViewById<VideoView>(R.id.m_video_view) as VideoView
        // The video is set up only when goods exists and video_detail is not the empty string;
        // otherwise the player is hidden.
        if (goods!= null && goods?.video_detail!=""){
            // video_detail is treated as a relative path and joined to BASE_IMG_URL with a slash.
            videoView.setVideoPath(HttpUtils.BASE_IMG_URL + "/" +goods!!.video_detail )
            videoView.setMediaController(MediaController(getContext()));
            videoView.setOnPreparedListener {
            }
        }else{
            videoView.visibility = View.GONE
        }
        val mWebView = mRootView!!.findViewById(R.id.html_text) as WebView
        // The viewport and img rule make description images scale down to the screen width.
        val text = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>${goods?.desc}</body></html>"
        mWebView.loadData(text, "text/html; charset=UTF-8", null);
    }
}
