/*
 * Lets a custom dialog report presses of its two buttons.
 */
package com.miviza.v2programmer.callback

interface CustomDialogCallBack {
    fun okButtonClickHandling()
    fun posBtnClickHandling()

}
