// Stand-in for the data-binding runtime's DataBindingUtil, which is not served here. Only inflate: it inflates the
// layout and binds it with the class the data-binding compiler would generate for it,
// <package>.databinding.<LayoutName>Binding, through that class's static bind(View).
package androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val view = inflater.inflate(layoutId, parent, attachToParent)
        val root = if (attachToParent) parent!!.getChildAt(parent.childCount - 1) else view
        val res = inflater.context.resources
        val name = res.getResourceEntryName(layoutId).split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        val cls = Class.forName(res.getResourcePackageName(layoutId) + ".databinding." + name + "Binding")
        @Suppress("UNCHECKED_CAST")
        return cls.getMethod("bind", View::class.java).invoke(null, root) as T
    }
}
