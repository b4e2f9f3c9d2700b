/*
 * Gives subclass fragments two helpers that put another fragment into R.id.container through the
 * host activity's fragment manager. One replaces whatever is in the container and the other layers
 * the new fragment over it. Both use the fragment's class simple name as its tag and back-stack
 * name, and both apply the same four enter, exit and reverse animations.
 */
package com.miviza.v2programmer.ui

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.miviza.v2programmer.R

open class BaseFragment : Fragment() {
    private lateinit var mBaseFragment: BaseFragment
    private var mActivity: FragmentActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host is captured here, so a helper called before onCreate finds it null, and every
        // safe call below then skips and nothing happens.
        mActivity = activity
        mBaseFragment = this
    }

    // Replace the current fragment in the container with the given one
    fun attachFragment(
        fragment: Fragment,
        addToBackStack: Boolean
    ) {
        val simpleName: String = fragment.javaClass.simpleName
        Log.e("tag", "" + simpleName)
        val fragmentManager: FragmentManager? = mActivity?.supportFragmentManager
        val ft: FragmentTransaction? = fragmentManager?.beginTransaction()
        ft?.setCustomAnimations(
            R.anim.anim_in,
            R.anim.anim_out,
            R.anim.anim_in_reverse,
            R.anim.anim_out_reverse
        )
        if(addToBackStack)
            ft?.addToBackStack(simpleName)
        // replace removes the fragments currently in the container; with the back-stack entry,
        // Back restores them. commitAllowingStateLoss commits even after the activity has saved
        // its state.
        ft?.replace(R.id.container, fragment, simpleName)?.commitAllowingStateLoss()
    }

    // Add one fragment over the another without removing old one
    fun addFragment(
        fragment: Fragment,
        addToBackStack: Boolean
    ) {
        val simpleName: String = fragment.javaClass.simpleName
        Log.e("tag", "" + simpleName)
        val fragmentManager: FragmentManager? = mActivity?.supportFragmentManager
        val ft: FragmentTransaction? = fragmentManager?.beginTransaction()
        ft?.setCustomAnimations(
            R.anim.anim_in,
            R.anim.anim_out,
            R.anim.anim_in_reverse,
            R.anim.anim_out_reverse
        )
        if(addToBackStack)
            ft?.addToBackStack(simpleName)
        ft?.add(R.id.container, fragment, simpleName)?.commitAllowingStateLoss()
    }
}
