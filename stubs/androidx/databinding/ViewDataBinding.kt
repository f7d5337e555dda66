// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which is not served here.
// Only the members the app calls: root, lifecycleOwner. A binding class finds its views in root and binds its
// variables in executeBindings, run again whenever lifecycleOwner or one of its variables is set.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding protected constructor(val root: View) {
    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            requestRebind()
        }

    protected fun requestRebind() {
        executeBindings()
    }

    protected abstract fun executeBindings()
}
