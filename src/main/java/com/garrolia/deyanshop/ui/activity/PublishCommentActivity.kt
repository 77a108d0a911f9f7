/*
 * Lets the user write a comment for each goods item of an order passed in the intent under
 * "details", then sends the comments through a presenter. onCreate attaches the presenter and
 * fills a vertical RecyclerView adapter with the order's details. When a row asks for images,
 * selectImg stores that row index and opens a picker; its success callback hands the chosen paths
 * back to the same row. upload builds one CommentBean per detail by pairing it with the adapter's
 * upLoadList entry at the same index, then sends the list with the order id.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.CommentBean
import com.garrolia.deyanshop.model.bean.OrderBean
import com.garrolia.deyanshop.presenter.PublishCommentPresenter
import com.garrolia.deyanshop.ui.adapter.PublishCommentAdapter
import com.garrolia.deyanshop.utils.LogUtil
import com.garrolia.deyanshop.view.PublishCommentView
import com.squareup.picasso.Picasso
import com.yancy.gallerypick.inter.IHandlerCallBack
import com.yancy.gallerypick.inter.ImageLoader
import com.yancy.gallerypick.widget.GalleryImageView

import kotlinx.android.synthetic.main.activity_publish_comments.*

import java.io.File

class PublishCommentActivity : BaseActivity(),PublishCommentView{

    var adapter: PublishCommentAdapter? = null
    /**
     * Row that is picking images: selectImg sets it before the picker opens, and onSuccess reads
     * it, so the paths land on the row that asked.
     */
    var selectPosition: Int = 0
    private var presenter: PublishCommentPresenter? = null
    private var orderBean: OrderBean? = null
    private var dialog: AlertDialog? = null

    val TAG: String = PublishCommentActivity::class.java.simpleName
    private val iHandlerCallBack = object : IHandlerCallBack{
        override fun onStart() {
            Log.i(TAG, "onStart: 开启")
        }

        override fun onSuccess(photoList: List<String>) {
            Log.i(TAG, "onSuccess: 返回数据")
            // Runs on the main thread so the adapter can be changed safely; the picked paths are
            // copied into a mutable list for it.
            runOnMain(Runnable { adapter?.setItemLocalImgUrls(selectPosition, photoList.toMutableList()) })
        }

        override fun onCancel() {
        }

        override fun onFinish() {
        }

        override fun onError() {
        }

    }

    // Loads local gallery images into the picker's thumbnails
    private val imageLoader = object : ImageLoader {
        override fun displayImage(activity: Activity?, context: Context?, path: String?, galleryImageView: GalleryImageView?, width: Int, height: Int) {
            // A null path throws at once instead of being passed to Picasso.
            if (path == null) throw  NullPointerException()
            LogUtil.e("displayImage",path)
            galleryImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
            // The path is a local file, so it is wrapped in a file Uri; CENTER_CROP fills the
            // thumbnail.
            Picasso.get().load(Uri.fromFile(File(path))).into(galleryImageView)
        }

        override fun clearMemoryCache() {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_comments)
        presenter = PublishCommentPresenter()
        presenter!!.attachView(this)
        init()
    }

    private fun init() {
        val intent = intent

        val bundle = intent.extras
        orderBean = bundle?.getSerializable("details") as OrderBean?
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        adapter = PublishCommentAdapter(this, ArrayList())
        recycler.layoutManager = linearLayoutManager
        recycler.adapter = adapter
        // If the intent has no "details" extra or the order has null details, this throws, so the
        // screen cannot open without them.
        adapter?.setData(orderBean?.details ?: throw  NullPointerException())

    }

    fun upload(view: View) {
        val upLoadList = adapter?.upLoadList
        val uploadList = mutableListOf<CommentBean>()
        // Comments are built only when the order has at least one detail.
        if (orderBean?.details != null && orderBean!!.details?.size ?: 0 > 0) {
            orderBean!!.details!!.forEachIndexed { index, details ->
                val bean = CommentBean()
                bean.gid = details.goodsid
                // upLoadList is read by the detail's index, so it needs at least as many entries
                // as there are details; three details with two entries would throw on index 2.
                bean.star = upLoadList!![index].star
                bean.spec = details.spec_key_name
                bean.contents = upLoadList[index].contents
                bean.anonymous = upLoadList[index].anonymous
                // The image field takes the detail's imgPath, not the paths picked for the row.
                bean.image = details.imgPath
                uploadList.add(bean)
            }
        }
        // An empty list sends nothing, but the dialog and doFinish below still run.
        if (uploadList.size > 0) presenter?.uploadComment(this, uploadList, orderBean?.id
                ?: throw NullPointerException())
        dialog = showLoadingDialog()
        doFinish()
    }

    fun close(view: View) {
        doFinish()
    }

    override fun selectImg(selectPosition: Int) {
        this.selectPosition = selectPosition
        presenter?.selectCommentImg(iHandlerCallBack, imageLoader)
    }

    override fun onDestroy() {
        // Dismisses the loading dialog shown by upload so it does not outlive the activity.
        if (dialog != null) dialog?.dismiss()
        super.onDestroy()
    }

}
