/*
 * A single stateless button handler that just closes its dialog.
 */
package com.garrolia.deyanshop.ui.fragment

import android.content.DialogInterface

object ShopDismissListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
