/*
 * Activity with no members of its own; it relies on BaseActivity.
 */
package com.garrolia.deyanshop.ui.activity

import com.garrolia.deyanshop.base.BaseActivity

class OrderToActivity: BaseActivity() {

}
