/*
 * Suspend function object that, when run in a coroutine, collects LoggerImpl's log flow at
 * minLevel and passes each tag and message to the listener. It keeps doing so while the flow emits
 * or until that coroutine is cancelled.
 */
package net.nativo.android.bw

import com.welredor.android.logging.LogListener
import com.welredor.android.logging.LoggerImpl
import kotlinx.coroutines.CoroutineScope

/**
 * The body of a log listener job: hands each entry of `LoggerImpl.logs(minLevel)` to [listener].
 */
internal class LogListenerBlock(
    private val minLevel: Int,
    private val listener: LogListener,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        LoggerImpl.logs(minLevel).collect { (tag, message) -> listener.onLog(tag, message) }
    }
}
