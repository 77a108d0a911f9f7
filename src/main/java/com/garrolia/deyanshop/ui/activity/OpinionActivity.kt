/*
 * A feedback form made of a text box, an image picker and an upload action. Image picking is
 * delegated to OpinionPresenter, which fills opinion_img_list. upload builds a FeedbacksBean from
 * the user's token and the text, rejects empty text with a toast, and otherwise hands the bean to
 * the presenter and calls doFinish.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.FeedbacksBean
import com.garrolia.deyanshop.presenter.OpinionPresenter
import com.garrolia.deyanshop.utils.DataUtils

class OpinionActivity : BaseActivity() {

    private var presenter:OpinionPresenter?  = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opinion)
        // Sets the status bar to the text_default_white colour resource.
        setStatusBarColor(ContextCompat.getColor(this, R.color.text_default_white));
        presenter = OpinionPresenter()
        //添加view
        presenter?.attachView(this@OpinionActivity)
        initViews()
    }

    fun initViews(){
        // Tapping the picker icon lets the presenter add chosen images to opinion_img_list.
        findViewById<ImageView>(R.id.select_comment_img).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                presenter?.selectCommentImg(findViewById(R.id.opinion_img_list))
            }

        })
    }
    //意见反馈上传
    fun upload(view: View) {//上传评论
        val user_bean = DataUtils.userBean
        val bean = FeedbacksBean()
        // Requires a logged-in user with a token; the !! throws if userBean or api_token is null.
        bean.api_token = user_bean?.api_token!!
        // Only an exactly empty field is rejected; text made only of spaces passes.
        if (findViewById<EditText>(R.id.opinion_edt).text.toString() == ""){
            showToast("请填写内容")
        }else{
            bean.content = findViewById<EditText>(R.id.opinion_edt).text.toString()
            presenter!!.uploadComment(this,bean)
            // Called right after the hand-off, without waiting for the upload result.
            doFinish()
        }
    }

    //关闭
    fun close(view: View) {
        doFinish()
    }
}
