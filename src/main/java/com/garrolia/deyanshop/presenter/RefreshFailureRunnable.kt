package com.garrolia.deyanshop.presenter

internal class RefreshFailureRunnable(private val callback: PullUpRefreshCallback) : Runnable {

    override fun run() {
        // Opens the login screen through the presenter held by the pull-up callback.
        callback.initCallback.presenter.view?.runOnMain {
            callback.initCallback.presenter.view?.showUserLogin()
        }
    }
}
