/*
 * Lets activities layer a BaseFragment over R.id.container, tagged with its class simple name and
 * committed even after the activity state is saved.
 */
package com.miviza.v2programmer.ui.activity

import androidx.appcompat.app.AppCompatActivity
import com.miviza.v2programmer.R
import com.miviza.v2programmer.ui.BaseFragment

open class BaseActivity : AppCompatActivity() {

    fun addFragment(fragment: BaseFragment, addBackStack: Boolean) {
        val simpleName: String = fragment.javaClass.simpleName
        val ft = this.getSupportFragmentManager()?.beginTransaction()
        // Animations are applied only together with the back-stack entry, so a fragment added
        // without back stack appears with no animation.
        if(addBackStack) {
            ft?.setCustomAnimations(
                R.anim.anim_in,
                R.anim.anim_out,
                R.anim.anim_in_reverse,
                R.anim.anim_out_reverse
            )
            ft?.addToBackStack(simpleName)
        }
        ft?.add(R.id.container, fragment, simpleName)?.commitAllowingStateLoss()
    }
}
