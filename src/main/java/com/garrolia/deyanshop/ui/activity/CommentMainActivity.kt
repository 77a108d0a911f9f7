/*
 * Shows the reviews of one product, passed in the launching intent, in a pull-to-refresh list with
 * five filter tabs. onCreate creates a CommentPresenter, attaches this activity as its ShopView
 * and then runs init. init hands the list and the empty-state scroll view to the presenter and
 * requests the first page. Each tab click stores a type code in type, resets paging through select
 * and asks the presenter again. Pull-down and pull-up reuse that stored type, so refreshes stay on
 * the chosen filter, while page and isLoadMore live in the presenter and are only reset here.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.model.bean.GoodsBean
import com.garrolia.deyanshop.presenter.CommentPresenter
import com.garrolia.deyanshop.view.ShopView
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.handmark.pulltorefresh.library.PullToRefreshListView

class CommentMainActivity : BaseActivity(), ShopView {

    var presenter: CommentPresenter? = null
    /**
     * Current filter code sent to showComment: -1 all, 0 with pictures, 5 good, 3 medium, 1 bad.
     * It starts at -1 to match the all tab that init marks selected.
     */
    var type = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_show_comment_main)
        presenter = CommentPresenter()
        presenter?.attachView(this)
        init()

    }

    private fun init() {
        val commentid = intent.extras?.getInt("commentid")
        // The intent must carry a GoodsBean under "goodcomment", or the cast to the non-null type
        // throws. A missing "commentid" yields null, which still loads the list; only an explicit
        // 0 skips the presenter setup and the first load.
        val goods = intent.extras?.getSerializable("goodcomment") as GoodsBean
        if (commentid == null || commentid != 0) {
            presenter?.init(findViewById<PullToRefreshListView?>(R.id.comment_list)!!, findViewById<ScrollView?>(R.id.comment_empty)!!)
            presenter?.showComment(-1, goods.id)
        }
        val evals = goods.evalsnum
        findViewById<TextView>(R.id.shop_show_comment_all)!!.setViewText("全部(${evals?.total})", "text")
        findViewById<TextView>(R.id.shop_show_comment_pic)!!.setViewText("有图(${evals?.img_num})", "text")
        findViewById<TextView>(R.id.shop_show_comment_good)!!.setViewText("好评(${evals?.good})", "text")
        findViewById<TextView>(R.id.shop_show_comment_medium)!!.setViewText("中评(${evals?.middle})", "text")
        findViewById<TextView>(R.id.shop_show_comment_bad)!!.setViewText("差评(${evals?.bad ?: null})", "text")

        findViewById<TextView>(R.id.shop_show_comment_all)!!.isSelected = true
        findViewById<TextView>(R.id.shop_show_comment_all)!!.setOnClickListener {
            type = -1
            select(true, false, false, false, false)
            presenter?.showComment(-1, goods.id)
        }
        findViewById<TextView>(R.id.shop_show_comment_pic)!!.setOnClickListener {
            type = 0
            select(false, true, false, false, false)
            presenter?.showComment(0, goods.id)
        }
        findViewById<TextView>(R.id.shop_show_comment_good)!!.setOnClickListener {
            type = 5
            select(false, false, true, false, false)
            presenter?.showComment(5, goods.id)
        }
        findViewById<TextView>(R.id.shop_show_comment_medium)!!.setOnClickListener {
            type = 3
            select(false, false, false, true, false)
            presenter?.showComment(3, goods.id)
        }
        findViewById<TextView>(R.id.shop_show_comment_bad)!!.setOnClickListener {
            type = 1
            select(false, false, false, false, true)
            presenter?.showComment(1, goods.id)
        }

        // Pull-down resets the presenter to page 1 before reloading. Pull-up calls with the page
        // left unchanged, so the presenter's own paging decides what comes next.
        findViewById<PullToRefreshListView?>(R.id.comment_list)?.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener2<ListView> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<ListView>?) {
                presenter?.page = 1
                presenter?.showComment(type, goods.id)
            }

            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<ListView>?) {
                presenter?.showComment(type, goods.id)
            }
        })

    }

    /**
     * Every tab calls this before its query. Exactly one argument is true, so only one tab is
     * highlighted, and paging restarts at page 1 with loading more turned back on.
     */
    private fun select(one: Boolean, two: Boolean, three: Boolean, four: Boolean, five: Boolean) {
        presenter?.page = 1
        presenter?.isLoadMore = true
        findViewById<TextView>(R.id.shop_show_comment_all)!!.isSelected = one
        findViewById<TextView>(R.id.shop_show_comment_pic)!!.isSelected = two
        findViewById<TextView>(R.id.shop_show_comment_good)!!.isSelected = three
        findViewById<TextView>(R.id.shop_show_comment_medium)!!.isSelected = four
        findViewById<TextView>(R.id.shop_show_comment_bad)!!.isSelected = five
    }

    fun close(view: View) {
        doFinish()
    }
}
