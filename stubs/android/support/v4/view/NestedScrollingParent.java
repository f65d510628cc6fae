// Stand-in for the old support library's android.support.v4.view.NestedScrollingParent, which the served
// SmartRefreshLayout TwoLevelHeader (io.github.scwang90:refresh-header-two-level:2.1.0, built against the
// support library) implements: it is the AndroidX interface under its old name, as Jetifier would map it.
package android.support.v4.view;

public interface NestedScrollingParent extends androidx.core.view.NestedScrollingParent {
}
