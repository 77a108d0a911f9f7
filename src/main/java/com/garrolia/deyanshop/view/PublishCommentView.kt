/*
 * Contract for a view that receives the position of a selected image.
 */
package com.garrolia.deyanshop.view

import com.garrolia.deyanshop.base.BaseView

interface PublishCommentView : BaseView {
    //选择图片以后显示
    fun selectImg(selectPosition: Int)
}
