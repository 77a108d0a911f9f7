/*
 * Callback contract for async results: data, error, failure message, completion.
 */
package com.garrolia.deyanshop.base

interface BaseContract<T> {

    open fun onSuccess(data: T)

    open fun onError()

    open fun onFailure(msg: String)

    open fun onComplete()
}
