/*
 * Extends BaseView with two argument-free calls to hide or show a banner.
 */
package com.garrolia.deyanshop.view

import com.garrolia.deyanshop.base.BaseView

interface BannerVideoView : BaseView{

    fun hideBanner()

    fun showBanner()
}
