package com.belvetec.ang.service

import java.util.concurrent.atomic.AtomicLong

/** Generation counter: callbacks of a session that ended see a stale generation and stand down. */
class SessionGate {
    private val generation = AtomicLong()

    fun begin(): Long = generation.incrementAndGet()

    fun invalidate() {
        generation.incrementAndGet()
    }

    fun isCurrent(generation: Long): Boolean = generation == this.generation.get()
}
