package net.nativo.android.bw

import com.welredor.android.logging.LogListener
import com.welredor.android.logging.LoggerImpl
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The body of a log listener job: hands each entry of `LoggerImpl.logs(minLevel)` to [listener].
 */
internal class b_2(
    private val minLevel: Int,
    private val listener: LogListener,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        LoggerImpl.logs(minLevel).collect { (tag, message) -> listener.onLog(tag, message) }
    }
}
