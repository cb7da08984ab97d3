/*
 * Defers attaching a session to a target until the target is ready, keeping at most one pending
 * request. A ready target is attached at once; otherwise a Pending stamped with the current
 * generation is stored, and a readiness observer retries through attempt. cancelAll bumps the
 * generation and closes the observer, so stale callbacks are ignored. If currentSession() no
 * longer returns the request's session when it is retried, the request is dropped.
 */
package dev.pov.tv

internal class SurfaceReadyAttachment<Session : Any, Target : Any>(
    private val currentSession: () -> Session?,
    private val isReady: (Target) -> Boolean,
    private val observeReadiness: (Target, () -> Unit) -> () -> Unit,
    private val attach: (Session, Target) -> Unit,
) {
    private var pending: Pending<Session, Target>? = null
    private var generation = 0L

    fun request(session: Session, target: Target) {
        if (currentSession() !== session) return

        val currentPending = pending
        // A repeated request for the same session and target only retries, without registering a
        // second observer.
        if (currentPending?.session === session && currentPending.target === target) {
            attempt(currentPending)
            return
        }

        cancelAll()
        if (isReady(target)) {
            attach(session, target)
            return
        }

        val request = Pending<Session, Target>(
            session = session,
            target = target,
            generation = generation,
        )
        pending = request
        val closeObserver = observeReadiness(target) { attempt(request) }
        // The observer may already have settled or replaced the request while being registered.
        if (pending !== request) {
            closeObserver()
        } else {
            request.closeObserver = closeObserver
        }
        // Retries once in case the target became ready between the isReady check and observer
        // registration.
        attempt(request)
    }

    fun cancel(target: Target) {
        val currentPending = pending
        if (currentPending?.target === target) cancelAll()
    }

    fun cancelAll() {
        generation += 1L
        val currentPending = pending
        pending = null
        currentPending?.closeObserver?.invoke()
        currentPending?.closeObserver = null
    }

    private fun attempt(request: Pending<Session, Target>) {
        // Ignores callbacks from a request that was already replaced, attached or cancelled.
        if (pending !== request || generation != request.generation) return
        if (currentSession() !== request.session) {
            cancelAll()
            return
        }
        if (!isReady(request.target)) return

        pending = null
        request.closeObserver?.invoke()
        request.closeObserver = null
        attach(request.session, request.target)
    }

    private class Pending<Session : Any, Target : Any>(
        val session: Session,
        val target: Target,
        val generation: Long,
    ) {
        var closeObserver: (() -> Unit)? = null
    }
}
