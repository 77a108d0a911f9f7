/*
 * Runs a search screen. Past keywords are kept in SharedPreferences as a JSON string array, and
 * popular keywords are fetched from the server. Both are shown in grids and a list, and tapping
 * any entry copies it into the search field. search() records the typed keyword in the history and
 * opens a result screen chosen by the selected tab (searchType) and the caller's "keytype" extra.
 * listStrings backs both adapterHot and adapterList, and listHistory backs adapterHistory, so
 * changing a list and notifying its adapter refreshes what is shown.
 */
package com.garrolia.deyanshop.ui.activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.utils.HttpUtils

import okhttp3.HttpUrl

class SearchActivity : BaseActivity(), View.OnClickListener {
    /**
     * Shows listHistory; ArrayAdapter keeps the passed list itself, so clearing this adapter also
     * empties listHistory.
     */
    private var adapterHistory: ArrayAdapter<String>? = null
    private var adapterHot: ArrayAdapter<String>? = null
    private var adapterList: ArrayAdapter<String>? = null

    private var sharedPreferences: SharedPreferences? = null
    /**
     * Null until init() runs; search() dereferences it with !!, so it relies on init() having run
     * first.
     */
    private var listHistory: MutableList<String>? = null
    /**
     * One list shared by the hot-keyword grid and the list view, so one refill updates both.
     */
    private val listStrings = ArrayList<String>()
    /**
     * 0 selects the product tab and 1 the shop tab; only onClick changes it and only search()
     * reads it.
     */
    private var searchType = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setStatusBarColor(ContextCompat.getColor(this, R.color.base_color_red))
        // Must be assigned before init(), which reads the stored history from it.
        sharedPreferences = getSharedPreferences("history", Context.MODE_PRIVATE)
        init()
    }

    private fun init() {
        val list = sharedPreferences?.getString("history", "")
        // An empty stored value, as left by the delete button, gives a new empty list instead of
        // parsing.
        listHistory = if (!TextUtils.isEmpty(list)) JSON.parseArray(list, String::class.java) else ArrayList()

        adapterHistory = ArrayAdapter(context, R.layout.search_list_item, R.id.search_hot_search_item_text, listHistory)
        val gridViewHistory = findViewById<GridView>(R.id.search_hot_search_history)
        gridViewHistory.adapter = adapterHistory
        findViewById<GridView>(R.id.search_hot_search_history).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val editText = findViewById<EditText>(R.id.search_edit)
                val s = listHistory!![position]
                // Copies the whole keyword, from index 0 to its length, into the field.
                editText.setText(s.toCharArray(), 0, listHistory!![position].length)
            }
        }

        adapterHot = ArrayAdapter(context, R.layout.search_list_item, R.id.search_hot_search_item_text, listStrings)
        val gridViewHot = findViewById<GridView>(R.id.search_hot_search)
        gridViewHot.adapter = adapterHot
        findViewById<GridView>(R.id.search_hot_search).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val editText = findViewById<EditText>(R.id.search_edit)
                editText.setText(listStrings[position].toCharArray(), 0, listStrings[position].length)
            }
        }

        // Backed by the same listStrings as adapterHot, with a different row layout.
        adapterList = ArrayAdapter(context, R.layout.search_list_array_item, R.id.search_hot_search_item_text, listStrings)
        val listView = findViewById<ListView>(R.id.list_view)
        listView.adapter = adapterList
        findViewById<ListView>(R.id.list_view).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val editText = findViewById<EditText>(R.id.search_edit)
                editText.setText(listStrings[position])
            }
        }

        findViewById<TextView>(R.id.tv_product).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shop).setOnClickListener(this)
        // Adapters are already bound here, so the fetch callback has adapters to notify.
        getListData()
        findViewById<View>(R.id.del_history).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val editor = sharedPreferences?.edit()
                editor?.putString("history", "")
                editor?.apply()
                // Clears the shared listHistory in memory, matching the empty string just written
                // to preferences.
                adapterHistory?.clear()
            }
        })
    }

    private fun getListData() {
        // The !! throws if the assembled address cannot be parsed into a URL.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V2 + "/searches/query")!!
        val httpUrl = url.newBuilder().build()
        Log.e("TAG=", httpUrl.toString())
        ResultModel.getResultBeanByGet(httpUrl.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(resultBean: ResultBean) {
                // Only code "1" counts as success; any other code shows the server's message.
                if (resultBean.code != "1") {
                    showToast(resultBean.message!!)
                } else {
                    // Null, empty or "[]" data leaves the current keywords untouched.
                    if (TextUtils.isEmpty(resultBean.data) || resultBean.data == null || resultBean.data == "[]") {
                    } else {
                        Log.e("TAG=", resultBean.data!!)
                        // Expects an array of objects, each with a string "keyword"; an element of
                        // another shape makes the casts below throw.
                        val array = JSONObject.parseArray(resultBean.data)
                        // Cleared before refilling, so a repeated fetch replaces the keywords
                        // rather than duplicating them.
                        listStrings.clear()
                        for (o in array) {
                            val jsonObject = o as JSONObject
                            listStrings.add(jsonObject["keyword"] as String)
                        }
                        if (listStrings.size > 0)
                            for (i in 0 until listStrings.size) {
                                if (TextUtils.isEmpty(listStrings[i]))
                                    listStrings[i] = ""
                            }
                        // The adapters are notified through runOnMain, since views must be updated
                        // on the UI thread.
                        runOnMain( Runnable  {
                            adapterHot?.notifyDataSetChanged()
                            adapterHistory?.notifyDataSetChanged()
                            adapterList?.notifyDataSetChanged()
                        })

                    }
                }
            }

            override fun onComplete() {
            }

            // Failures and errors are ignored, so the grids keep whatever they showed before.
            override fun onFailure(msg: String) {
            }

            override fun onError() {
            }
        })
    }

    /**
     * An empty field shows a toast and returns before anything is saved or opened.
     */
    fun search(v: View) {
        val editText = findViewById<EditText>(R.id.search_edit)
        if (TextUtils.isEmpty(editText.text.toString())) {
            Toast.makeText(this, "请输入搜索关键字!", Toast.LENGTH_SHORT).show()
            return
        }
        // With more than 5 entries, the oldest (first) entry is dropped and the new one is
        // appended. Otherwise it is appended. For example, 5 entries grow to 6, and each later search
        // keeps the count at 6. Duplicate keywords are kept.
        if (listHistory!!.size > 5) {
            listHistory!!.removeAt(0)
            listHistory!!.add(findViewById<EditText>(R.id.search_edit).text.toString())
        } else {
            listHistory!!.add(findViewById<EditText>(R.id.search_edit).text.toString())
        }
        // The whole list is written back under "history", the same key init() reads on the next
        // launch.
        val his = JSON.toJSONString(listHistory)
        val editor = sharedPreferences?.edit()
        editor?.putString("history", his)
        editor?.apply()
        // Throws if the activity was started without extras; a missing "keytype" defaults to 0.
        val keytype = intent.extras!!.getInt("keytype", 0)
        val bundle = Bundle()
        bundle.putString("key", findViewById<EditText>(R.id.search_edit).text.toString())
        bundle.putInt("keytype", keytype)
        // The same keytype value is sent under both "keytype" and "idtype".
        bundle.putInt("idtype", keytype)
        // For example, product tab with keytype 2 opens ShopCompanyListActivity, product tab with
        // keytype 1 opens ShopListActivity, and the shop tab opens ShopNameListActivity whatever
        // keytype is.
        if (searchType == 0) {
            if (keytype == 2) {
                openActivity(ShopCompanyListActivity::class.java, bundle)
            } else {
                openActivity(ShopListActivity::class.java, bundle)
            }
        } else {
            openActivity(ShopNameListActivity::class.java, bundle)
        }
    }

    /**
     * Leaves the screen through the base class's doFinish().
     */
    fun close(view: View) {
        doFinish()
    }


    /**
     * Each tab sets searchType and gives its own label and underline the highlight color while
     * greying out the other tab's.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_product -> {
                searchType = 0
                findViewById<TextView>(R.id.tv_product).setTextColor(ContextCompat.getColor(this, R.color.text_f4c0c))
                findViewById<View>(R.id.view_product_bottom).setBackgroundColor(ContextCompat.getColor(this, R.color.text_f4c0c))
                findViewById<TextView>(R.id.tv_shop).setTextColor(ContextCompat.getColor(this, R.color.text_9b9b9b))
                findViewById<View>(R.id.view_shop_bottom).setBackgroundColor(ContextCompat.getColor(this, R.color.text_9b9b9b))
            }
            R.id.tv_shop -> {
                searchType = 1
                findViewById<TextView>(R.id.tv_shop).setTextColor(ContextCompat.getColor(this, R.color.text_f4c0c))
                findViewById<View>(R.id.view_shop_bottom).setBackgroundColor(ContextCompat.getColor(this, R.color.text_f4c0c))
                findViewById<TextView>(R.id.tv_product).setTextColor(ContextCompat.getColor(this, R.color.text_9b9b9b))
                findViewById<View>(R.id.view_product_bottom).setBackgroundColor(ContextCompat.getColor(this, R.color.text_9b9b9b))
            }
        }
    }
}
