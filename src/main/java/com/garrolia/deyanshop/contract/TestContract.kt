/*
 * Fixes the generic result contract's success data type to String.
 */
package com.garrolia.deyanshop.contract

import com.garrolia.deyanshop.base.BaseContract

interface TestContract : BaseContract<String>
