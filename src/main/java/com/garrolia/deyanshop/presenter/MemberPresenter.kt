/*
 * Fetches the membership level configuration from the server, fills a ListView with one row per
 * level, and draws a chart that compares every level's experience threshold with the thresholds
 * the current user has reached. show() sends the GET request. When the request succeeds with a
 * non-empty array, it parses ExperienceBean records, passes them to the caller's listener, caches
 * them in DataUtils and builds the chart series. It then switches to the main thread to draw the
 * chart and size the list. initLineChart turns those series into hellocharts lines and axes
 * through getAxisPoints and getAxisXLabels, which both use list indices as x positions.
 */
package com.garrolia.deyanshop.presenter

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ListView

import com.alibaba.fastjson.JSONObject
import com.garrolia.deyanshop.base.BaseContract
import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.base.BaseView
import com.garrolia.deyanshop.model.ResultModel
import com.garrolia.deyanshop.model.bean.ExperienceBean
import com.garrolia.deyanshop.model.bean.ResultBean
import com.garrolia.deyanshop.ui.adapter.MemberAdapter
import com.garrolia.deyanshop.utils.DataUtils
import com.garrolia.deyanshop.utils.HttpUtils

import lecho.lib.hellocharts.gesture.ZoomType
import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.Line
import lecho.lib.hellocharts.model.LineChartData
import lecho.lib.hellocharts.model.PointValue
import lecho.lib.hellocharts.model.ValueShape
import lecho.lib.hellocharts.model.Viewport
import lecho.lib.hellocharts.view.LineChartView

import okhttp3.HttpUrl

class MemberPresenter : BasePresenter<BaseView>() {

    /**
     * The chart and list are filled only when the response code is "1" and the payload is not
     * null, empty or "[]". Any other code shows the server message as a toast, and the presenter's
     * view must still be attached when the response arrives because several paths dereference it
     * with !!.
     */
    fun show(lineChart: LineChartView, member_text_list: ListView,listener: BaseContract<List<ExperienceBean>>) {
        // HttpUrl.parse returns null for a malformed base URL, which the !! turns into an
        // exception; newBuilder().build() adds no query parameters.
        val url = HttpUrl.parse(HttpUtils.BASE_URL + "/" + HttpUtils.BASE_URL_VER_V1 + "/configinterests/query")!!
        val builder = url.newBuilder().build()
        ResultModel.getResultBeanByGet(builder.toString(), object : BaseContract<ResultBean> {
            override fun onSuccess(data: ResultBean) {
                if (data.code == "1") {
                    if (data.data != null && data.data != "" && data.data != "[]") {
                        val experiencelist=JSONObject.parseArray(data.data,ExperienceBean::class.java)
                        view!!.runOnMain(Runnable { listener.onSuccess(experiencelist) })
                        // Cached under the key "experiencelist" in the shared DataUtils.datas
                        // store.
                        DataUtils.datas.put("experiencelist", experiencelist)
                        var rankNameList: ArrayList<String> = ArrayList()
                        var rankNumList: ArrayList<Int> = ArrayList()
                        var score3: ArrayList<Float> = ArrayList()
                        // Builds parallel lists in server order, so index i holds level i's name
                        // and experience threshold; the name list becomes the x labels and the
                        // threshold list becomes the y values.
                        for (i in experiencelist) {
                            rankNameList.add(i.lv)
                            rankNumList.add(i.experience)
                            score3.add(i.discount.toFloat()/10)
                        }
                        var newList=ArrayList<Int>()
                        // The user's experience; 0 when no user is stored, so only levels with
                        // experience <= 0 are kept.
                        val experience: Int = DataUtils.userBean?.experience ?: 0
                        Log.e("TAG==MA", experience.toString())
                        newList.clear()
                        // 只保留不超过当前经验值的等级
                        for (z in rankNumList) {
                            if (z <= experience) {
                                newList.add(z)
                            }
                        }
                        view!!.runOnMain(Runnable {
                            initLineChart(rankNumList, newList, rankNameList, lineChart)
                            val adapter = MemberAdapter(view!!.getContext(), experiencelist)
                            member_text_list.adapter = adapter
                            // Inflates a spare first row and measures it with unspecified specs
                            // (0) to get one item height. The list is then sized for every row
                            // plus one, so five levels of 40px give 240px. The local name view
                            // shadows the presenter's view for the rest of this block.
                            val view = adapter.getView(0, null, member_text_list)
                            view.measure(0, 0)
                            val itemHeight: Int = view.measuredHeight
                            val params = member_text_list.layoutParams
                            params.height = itemHeight * (experiencelist.size + 1)
                            member_text_list.layoutParams = params
                        })
                    }
                } else {
                    view?.showToast(data.message!!)
                }
            }
            override fun onFailure(msg: String) {
                // The failure message "login" is the signal to open the login screen on the main
                // thread; any other message is shown as a toast.
                if (msg == "login") {
                    view!!.runOnMain(Runnable {
                        view?.runOnMain(Runnable {
                            view?.showUserLogin()
                        })
                    })
                } else {
                    view?.showToast(msg)
                }
            }
            override fun onError() {
                view?.showErr()
            }
            override fun onComplete() {
                TODO("not implemented")
            }
        })

    }

    /**
     * Label i is placed at x = i, the same x that getAxisPoints uses, so each level name sits
     * under its point.
     */
    private fun getAxisXLabels(dataName: ArrayList<String>): ArrayList<AxisValue> {
        val axisValues = ArrayList<AxisValue>()
        for (rankName in dataName.indices) {
            axisValues.add(AxisValue(rankName.toFloat()).setLabel(dataName[rankName]))
        }
        return axisValues
    }

    /**
     * Point i goes to (i, value), so [0, 100, 500] gives (0,0), (1,100) and (2,500).
     */
    private fun getAxisPoints(score1: ArrayList<Int>): ArrayList<PointValue> {
        val mPointValues = ArrayList<PointValue>()
        for (i in score1.indices) {
            mPointValues.add(PointValue(i.toFloat(), score1[i].toFloat()))
        }
        return mPointValues
    }
    /**
     * rankNumList1 becomes the light grey line with circle points and value labels, and
     * rankNumList2 becomes the red line. Both lines share the x labels from rankNameList.
     */
    internal fun initLineChart(rankNumList1: ArrayList<Int>, rankNumList2: ArrayList<Int>,
                                rankNameList: ArrayList<String>, lineChart: LineChartView) {
        val mPointValues2 = getAxisPoints(rankNumList1)
        val mPointValues3 = getAxisPoints(rankNumList2)

        val line2 = Line(mPointValues2).setColor(Color.parseColor("#DDDDDD"))  //折线的线
        val line3 = Line(mPointValues3).setColor(Color.parseColor("#FF0000"))
        line2.shape = ValueShape.CIRCLE
        line2.isCubic = false
        line2.strokeWidth = 1
        line3.strokeWidth = 1
        line2.pointRadius = 3
        line3.pointRadius = 3
        line2.isFilled = false
        line3.isFilled = false
        line2.setHasLabels(true)
        line2.setHasLines(true)
        line2.setHasPoints(true)
        val lines = ArrayList<Line>()
        lines.add(line2)
        lines.add(line3)
        val data = LineChartData()
        data.lines = lines
        //坐标轴
        val axisValues = getAxisXLabels(rankNameList)  //设置值
        val axisX = Axis()  //X轴
        axisX.setHasTiltedLabels(false)  //字不倾斜
        axisX.textColor = Color.parseColor("#D6D6D9")//设置字体颜色
        axisX.textSize = 11//设置字体大小
        axisX.values = axisValues  //填充X轴的坐标名称
        data.axisXBottom = axisX  //x 轴在底部
        axisX.setHasLines(true) //x 轴分割线

        // Y轴是根据数据的大小自动设置Y轴上限
        val axisY = Axis()  //Y轴
        axisY.name = ""//y轴标注
        axisY.textSize = 11//设置字体大小

        data.axisYLeft = axisY  //Y轴设置在左边
        lineChart.isInteractive = false
        //设置缩放类型
        lineChart.zoomType = ZoomType.HORIZONTAL
        lineChart.maxZoom = 3f//最大放大比例
        lineChart.lineChartData = data
        lineChart.visibility = View.VISIBLE
        // This step runs after lineChartData is set, because the maximum viewport is computed from
        // the data. The copy keeps that y range but limits x to 0..7, so at most eight level
        // positions, 0 through 7, are visible at once.
        val v = Viewport(lineChart.maximumViewport)
        v.left = 0f
        v.right = 7f

        lineChart.currentViewport = v
    }
}
