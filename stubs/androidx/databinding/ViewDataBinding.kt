// Stand-in for the data binding runtime (androidx.databinding:databinding-runtime is not served; the
// annotations come from the served databinding-common). A binding class extends ViewDataBinding and has a
// constructor taking its root view.
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View)

object DataBindingUtil {
    /**
     * Binds a view inflated from a data binding layout: as in the real runtime, the layout's root carries
     * the tag "layout/<layout name>_0", which names the class <package>.databinding.<LayoutName>Binding.
     * Null for a view without such a tag.
     */
    @JvmStatic
    fun <T : ViewDataBinding> bind(root: View): T? {
        val tag = root.tag as? String ?: return null
        if (!tag.startsWith("layout")) return null
        val name = tag.substringAfter('/').substringBeforeLast('_').split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
        @Suppress("UNCHECKED_CAST")
        return Class.forName("${root.context.packageName}.databinding.${name}Binding").getConstructor(View::class.java).newInstance(root) as T
    }
}
