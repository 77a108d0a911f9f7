/*
 * Shows the signed-in user's membership page. It reads the cached user from DataUtils to fill in
 * the name, level and growth value, then asks MemberPresenter to load the level list into a chart
 * and a list. When that list arrives, the callback finds the user's current level by id. If a
 * higher level exists, it rewrites the tip text and the progress bar to measure experience against
 * the next level's threshold. The presenter is attached in onCreate before init, because init
 * calls it straight away.
 */
package com.garrolia.deyanshop.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.garrolia.deyanshop.base.BaseActivity
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.model.bean.ExperienceBean
import com.garrolia.deyanshop.presenter.MemberPresenter
import com.garrolia.deyanshop.utils.DataUtils

/**
 * 我的会员主页面
 */
class MemberActivity : BaseActivity() {
    private var presenter: MemberPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_member)
        presenter = MemberPresenter()
        presenter!!.attachView(this)
        init()
    }

    private fun init() {
        val userBean = DataUtils.userBean
        // The display name falls back to the phone number when the name is empty; if both are
        // empty or no user is cached, the layout's default text stays.
        if (userBean != null && userBean.name != "") {
            setViewText(findViewById(R.id.member_name), userBean.name, "text")
        } else if (userBean != null && userBean.phone != "") {
            setViewText(findViewById(R.id.member_name), userBean.phone, "text")
        }
        val userIntrestsBean = userBean?.userIntrests
        if (userIntrestsBean?.lv != null) {
            setViewText(findViewById(R.id.member_rank), userIntrestsBean.lv + "会员", "text")
        }
        if (userIntrestsBean != null) {
            // 成长值
            findViewById<TextView>(R.id.tv_vip_growth_value).text = userBean!!.experience.toString()
            // Initial bar with a fixed maximum of 10000, filled by reward. The level list callback
            // below resets max and progress when a next level exists.
            findViewById<ProgressBar>(R.id.pb_growth_value).max = 10000
            findViewById<ProgressBar>(R.id.pb_growth_value).progress = userBean.reward.toInt()
        }
        presenter!!.show(findViewById(R.id.line_chart), findViewById(R.id.member_text_list), object : BaseContract<List<ExperienceBean>> {
            override fun onSuccess(data: List<ExperienceBean>) {
                if (data.size > 0) {
                    // 处理当前会员等级
                    var index = 0
                    // Scans every level and keeps the last one whose id equals the user's level
                    // id; if none matches, index stays 0 and the first level is treated as
                    // current.
                    for (i in data.indices) {
                        val experienceBean = data[i]
                        if (userIntrestsBean != null && userIntrestsBean.id == experienceBean.id) {
                            index = i
                        }
                    }
                    // 判断升级；最高等级没有下一级，保留上面已设置的成长值和进度条
                    if (index + 1 >= data.size) return
                    if (index == 0) {
                        // With the next level at 500 experience and the user at 320, the tip reads
                        // 还差180成为, then the next level's lv, then 会员, and the bar becomes max 500,
                        // progress 320.
                        findViewById<TextView>(R.id.tv_vip_tips).text = "还差" + (data[index+1].experience - userBean!!.experience) + "成为" + data[index+1].lv + "会员"
                        findViewById<ProgressBar>(R.id.pb_growth_value).max = data[index+1].experience
                        findViewById<ProgressBar>(R.id.pb_growth_value).progress = userBean.experience
                    } else {
                        findViewById<TextView>(R.id.tv_vip_tips).text = "还差" + (data[index+1].experience - userBean!!.experience) + "成为" + data[index+1].lv + "会员"
                        findViewById<ProgressBar>(R.id.pb_growth_value).max = data[index+1].experience
                        findViewById<ProgressBar>(R.id.pb_growth_value).progress = userBean.experience
                    }
                }
            }

            // Failure, error and completion are ignored, so the growth bar and tip set earlier in
            // init stay on screen.
            override fun onFailure(msg: String) {}

            override fun onError() {}

            override fun onComplete() {}
        })
    }

    fun toDetailed(view: View) {
        openActivity(MemberDetailedActivity::class.java)
    }

    fun close(view: View) {
        doFinish()
    }
}
