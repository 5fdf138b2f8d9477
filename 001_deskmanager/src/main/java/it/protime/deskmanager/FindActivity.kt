package it.protime.deskmanager

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

/** Walks the chain of context wrappers up to the hosting [FragmentActivity], if any. */
fun Context.findActivity(): FragmentActivity? {
    var c: Context? = this
    while (c != null) {
        if (c is FragmentActivity) return c
        // A context that is not a wrapper ends the walk, and the result is null.
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}
