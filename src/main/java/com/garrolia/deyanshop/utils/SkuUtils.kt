/*
 * Expands a map of SKU keys, whose attribute values are joined by "_", into a lookup table that
 * also holds every proper non-empty subset of each key's values. skuCollection splits each key and
 * asks combInArray for the subsets. combInArray builds each subset from a 0/1 mask made by
 * getCombFlags. add2SKUResult stores each subset under a ";"-joined key, while the full key is
 * stored under "_", so the two kinds of entry never share a key.
 */
package com.garrolia.deyanshop.utils

import android.text.TextUtils

import com.garrolia.deyanshop.model.bean.GoodsSpecBean

object SkuUtils {

    /**
     * 规格映射
     */
    fun skuCollection(initData: Map<String, GoodsSpecBean>): Map<String, GoodsSpecBean> {
        val skuResultMap = HashMap<String, GoodsSpecBean>()
        for (key in initData.keys) {
            val skuModel = initData[key]!!
            //组合算法生成SKU数据结构
            val skuKeyAttrs: Array<String> = key.split("_").toTypedArray()
            // For "a_b_c" the subsets come out in the order a, b, c, a;b, a;c, b;c, and a
            // single-value key yields none.
            val combArr = combInArray(skuKeyAttrs)
            for (i in 0 until combArr!!.size) {
                val newKey = combArr[i]
                add2SKUResult(skuResultMap, newKey!!, skuModel)
            }
            // The full combination gets a fresh bean copied from skuModel, replacing any earlier
            // entry under that key.
            skuResultMap[TextUtils.join("_", skuKeyAttrs)] = GoodsSpecBean()
            skuResultMap[TextUtils.join("_", skuKeyAttrs)]!!.copyFromNew(skuModel)

        }
        return skuResultMap
    }

    /**
     * 组合算法
     */
    private fun combInArray(skuKeyAttrs: Array<String>?): ArrayList<ArrayList<String>>? {
        if (skuKeyAttrs == null || skuKeyAttrs.isEmpty()) return null
        val len = skuKeyAttrs.size
        val temp = ArrayList<ArrayList<String>>()

        // Sizes run from 1 to len-1 only, so the full set is never produced here.
        for (i in 1 until len) {
            val flags = getCombFlags(len, i)
            for (flag in flags) {
                val list = ArrayList<String>()
                for (j in flag.indices) {
                    if (flag[j] == 1) {
                        list.add(skuKeyAttrs[j])
                    }
                }
                temp.add(list)
            }
        }
        return temp
    }

    /**
     * 生成从len个元素中取n个的全部组合标记（1表示选中）
     */
    private fun getCombFlags(len: Int, n: Int): ArrayList<Array<Int>> {
        if (n <= 0) return ArrayList()

        val resultList = ArrayList<Array<Int>>()
        //初始化
        val flags = Array(len) { 0 }
        for (i in 0 until len) {
            flags[i] = if (i < n) 1 else 0
        }
        resultList.add(flags.clone())

        var notEnd = true
        // Each pass finds the first "10" pair, turns it into "01" and packs the 1s to its left to
        // the front, stopping once the last n places are all 1. For len 3 and n 2 this gives 110,
        // 101, 011.
        while (notEnd) {
            var leftCnt = 0
            for (i in 0 until len - 1) {
                if (flags[i] == 1 && flags[i + 1] == 0) {
                    for (j in 0 until i) {
                        flags[j] = if (j < leftCnt) 1 else 0
                    }
                    flags[i] = 0
                    flags[i + 1] = 1
                    val aTmp = flags.clone()
                    resultList.add(aTmp)
                    // 最后n位全为1时结束
                    if (!TextUtils.join("", aTmp).substring(len - n).contains("0")) {
                        notEnd = false
                    }
                    break
                }
                if (flags[i] == 1) {
                    leftCnt++
                }
            }
        }
        return resultList
    }


    private fun add2SKUResult(result: HashMap<String, GoodsSpecBean>, newKeyList: ArrayList<String>, skuModel: GoodsSpecBean) {
        val newKey = TextUtils.join(";", newKeyList)
        // A subset shared by several SKUs gets copyFromNew called on the same bean once per SKU.
        if (result.keys.contains(newKey)) {
            result[newKey]!!.copyFromNew(skuModel)
        } else {
            result[newKey] = GoodsSpecBean()
            result[newKey]!!.copyFromNew(skuModel)
        }
    }


}
