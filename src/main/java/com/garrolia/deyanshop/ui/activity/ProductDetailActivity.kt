/*
 * Shows one product's detail screen and remembers it in the browsing history. Two ints from the
 * intent extras go to the presenter, which loads the goods. On the first successful load, a
 * ProductDetailFragment is attached with the goods as a serializable argument, and the goods are
 * moved to the front of DataUtils.history. The share button builds a share dialog from the loaded
 * goods and toasts the share result through loginListener. The presenter is attached in onCreate
 * before init() runs and is detached in onDestroy.
 */
package com.garrolia.deyanshop.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.model.bean.ShareBean
import com.garrolia.deyanshop.presenter.ProductDetailPresenter
import com.garrolia.deyanshop.ui.fragment.ProductDetailFragment
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils
import com.garrolia.deyanshop.utils.ShareUtils
import com.garrolia.deyanshop.view.ShopView
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

import kotlinx.android.synthetic.main.activity_share_bill_shop_show.*

class ProductDetailActivity : BaseActivity(), ShopView {

    // Receives the result of the share dialog built in showWindow and turns each outcome into a
    // toast.
    private val loginListener: IUiListener = object : IUiListener {
        override fun onComplete(o: Any?) {
            showToast("分享成功")
        }

        override fun onCancel() {
            showToast("分享取消")
        }

        override fun onError(uiError: UiError?) {
            showToast(uiError.toString())
        }
    }

    var presenter: ProductDetailPresenter? = null
    var shopShareBillShowFragment: ProductDetailFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_bill_shop_show)
        setStatusBarColor(ContextCompat.getColor(this, R.color.text_default_white))
        presenter = ProductDetailPresenter()
        presenter?.apply { attachView(this@ProductDetailActivity) }
        init()
    }

    override fun onResume() {
        super.onResume()

        // The fragment exists only after the goods load, so the first resume may skip this. Later
        // resumes refresh the fragment's data.
        shopShareBillShowFragment?.setData()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter!!.detachView()
    }

    private var dialog: Dialog? = null
    private var goods: GoodsBean? = null

    private fun showWindow() {
        // The dialog is built once, and only after the goods have loaded. Later clicks re-show
        // that same dialog. Before the goods arrive, dialog is still null, so a click does
        // nothing.
        if (dialog == null && goods != null) {
            // 分享
            dialog = ShareUtils.showWindow(this,
                    ShareBean(
                            "${HttpUtils.BASE_IMG_URL}/${goods?.src}",
                            "分享是美徳，${goods?.name}",
                            "最好的东西当然要分享给最爱的你,买日用，赚零钱，就在青禾商城",
                            HttpUtils.BASE_SHARE_URL),
                    this.loginListener)
        } else {
            dialog?.show()
        }
    }

    private fun init() {
        // Bundle.getInt returns 0 for a missing key. These values are null only when the intent
        // has no extras at all.
        val goodid = intent.extras?.getInt("goodid")
        val goodobject = intent.extras?.getInt("goodobject")
        if (goodid != null && goodobject != null) {
            presenter!!.initGoods(goodid, goodobject, object : BaseContract<GoodsBean> {
                override fun onSuccess(data: GoodsBean) {
                    goods = data
                    // The null check means only the first success adds the fragment and touches
                    // the history.
                    if (shopShareBillShowFragment == null) {
                        shopShareBillShowFragment = ProductDetailFragment()
                        val bundle = Bundle()
                        bundle.putSerializable("goods", data)
                        shopShareBillShowFragment?.arguments = bundle
                        supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.shop_show_detail_content,
                                        shopShareBillShowFragment!!)
                                .commitAllowingStateLoss()
                        // Move the viewed goods to the front of the browsing history
                        var hasHis: Boolean = false;
                        var hasIndex: Int = -1
                        // The scan does not stop at a match, so hasIndex ends on the last entry
                        // whose id equals the loaded goods.
                        for (i in DataUtils.history!!.indices) {
                            if (DataUtils.history!![i].id == goods?.id!!) {
                                hasIndex = i
                                hasHis = true
                            }
                        }
                        if (!hasHis) {
                            // The history is capped at 20 entries. With 20 stored, the last one is
                            // dropped, leaving 19, and the new goods at index 0 bring it back to
                            // 20.
                            if (DataUtils.history!!.size > 19) {
                                DataUtils.history?.removeAt(DataUtils.history!!.size - 1)
                            }
                            DataUtils.history?.add(0, data)
                        } else {
                            // An existing entry is removed before the insert, so the same goods
                            // never appear twice. For example, a match at index 5 moves to index 0
                            // and the size stays the same.
                            DataUtils.history?.removeAt(hasIndex)
                            DataUtils.history?.add(0, data)
                        }
                    }
                }

                override fun onFailure(msg: String) {
                }

                override fun onComplete() {
                }

                override fun onError() {
                }
            })

        } else {
            // The load is skipped, but the back and share listeners below are still wired.
            showToast("该商品不存在")
        }

        this.back.setOnClickListener { finish() }
        this.tv_right.text = "分享"
        this.tv_right.setOnClickListener { showWindow() }

    }

    fun back(view: View) {
        finish()
    }

    fun close(view: View) {
        doFinish()
    }

    interface GoodsRunOnFragment {
        fun runOnFragment(type: String, parent_id: Int);
    }

}
