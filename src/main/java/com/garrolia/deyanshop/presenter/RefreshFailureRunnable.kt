/*
 * Shows the login screen on the main thread, using the presenter held by the given
 * RefreshListener.
 */
package com.garrolia.deyanshop.presenter

internal class RefreshFailureRunnable(private val callback: RefreshListener) : Runnable {

    override fun run() {
        callback.presenter.view?.runOnMain {
            callback.presenter.view?.showUserLogin()
        }
    }
}
