/*
 * Forwards a string request from the view to TestModel and maps its four callbacks onto the
 * attached TestView: data is shown, a failure message or a fixed completion message is toasted,
 * and an error shows the error state.
 */
package com.garrolia.deyanshop.presenter

import com.garrolia.deyanshop.base.BasePresenter
import com.garrolia.deyanshop.contract.TestContract
import com.garrolia.deyanshop.model.TestModel
import com.garrolia.deyanshop.view.TestView

class TestPresenter : BasePresenter<TestView>() {

    /**
     *
     * 方法描述：P层回调M层方法
     *
     * 传入值类型：@param params
     */
    fun getData(params: String) {
        if (!isViewAttached()) {
            return
        }
        // Each callback checks attachment again, since the model may answer after the view has
        // been detached; nothing is shown in that case.
        TestModel.getNetData(params, object : TestContract {
            override fun onSuccess(data: String) {
                if (isViewAttached()) {
                    view!!.showData(data)
                }
            }

            override fun onFailure(msg: String) {
                if (isViewAttached()) {
                    view?.showToast(msg)
                }
            }

            override fun onError() {
                if (isViewAttached()) {
                    view?.showErr()
                }
            }

            override fun onComplete() {
                if (isViewAttached()) {
                    view?.showToast("加载完成")
                }
            }
        })
    }

}
