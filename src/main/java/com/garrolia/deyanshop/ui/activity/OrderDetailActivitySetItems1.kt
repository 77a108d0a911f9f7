/*
 * Singleton Runnable whose run does nothing, so executing it has no effect.
 */
package com.garrolia.deyanshop.ui.activity

 object OrderDetailActivitySetItems1 : Runnable {
    public override fun run() {
    }
}
