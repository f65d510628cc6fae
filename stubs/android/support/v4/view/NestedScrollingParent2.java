// Stand-in for the old support library's android.support.v4.view.NestedScrollingParent2 (see
// NestedScrollingParent here): the AndroidX interface under its old name, as Jetifier would map it.
package android.support.v4.view;

public interface NestedScrollingParent2 extends NestedScrollingParent, androidx.core.view.NestedScrollingParent2 {
}
