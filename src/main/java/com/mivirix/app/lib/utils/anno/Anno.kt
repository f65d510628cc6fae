package com.mivirix.app.lib.utils.anno

/** Layout of an activity, fragment or dialog; ViewBinder sets it as the content. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class LayoutId(val value: Int)

/** Field filled with the view of this id once the content exists. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class BindView(val value: Int)

/** Method called when the view of this id is clicked; it takes no argument or the clicked view. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class OnClick(val value: Int)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class OnClicks(vararg val value: OnClick)

/** Like OnClick for each id, but a second click within timeout ms of the last handled one is dropped. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PreventQuickOnClick(vararg val value: Int, val timeout: Long = 500L)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class NoDoubleOnClicks(vararg val value: PreventQuickOnClick)
