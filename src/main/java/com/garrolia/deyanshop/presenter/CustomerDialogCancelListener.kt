/*
 * Dialog button listener that cancels its own dialog, whichever button was pressed.
 */
package com.garrolia.deyanshop.presenter

import android.content.DialogInterface

internal object CustomerDialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
