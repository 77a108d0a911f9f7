/*
 * Declares an empty activity that only inherits from BaseActivity.
 */
package com.garrolia.deyanshop.ui.activity

import com.garrolia.deyanshop.base.BaseActivity

class TestActivity : BaseActivity() {

}
