// Stand-in for RxLife-Coroutine (rxLifeScope): launches on the lifecycle's (or view model's) coroutine
// scope, so the job ends with it, and reports start, error and end to the given callbacks.
package androidx.lifecycle

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RxLifeScope(private val scope: CoroutineScope) {

    /** For a trailing lambda, which would otherwise bind to onFinally. */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null)

    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onError: ((Throwable) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onFinally: (() -> Unit)? = null,
    ): Job = scope.launch {
        try {
            onStart?.invoke()
            block()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (onError != null) onError(e) else e.printStackTrace()
        } finally {
            onFinally?.invoke()
        }
    }
}

val LifecycleOwner.rxLifeScope: RxLifeScope get() = RxLifeScope(lifecycle.coroutineScope)

val ViewModel.rxLifeScope: RxLifeScope get() = RxLifeScope(viewModelScope)
