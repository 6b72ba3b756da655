/*
 * Runs registered callbacks in three phases: all before actions, then all core actions, then all
 * after actions, each in the order added. Every resource is closed in the finally block even when
 * an action throws, and a throw skips the remaining actions.
 */
package kd.bos.olapServer2.metadata.events

import java.io.Closeable

open class MetadataEvent {
    private val _beforeEvents: MutableList<() -> Unit> = mutableListOf()
    private val _coreEvents: MutableList<() -> Unit> = mutableListOf()
    private val _afterEvents: MutableList<() -> Unit> = mutableListOf()

    val resources: MutableList<Closeable> = mutableListOf()

    fun before(action: () -> Unit) {
        _beforeEvents.add(action)
    }

    fun core(action: () -> Unit) {
        _coreEvents.add(action)
    }

    fun after(action: () -> Unit) {
        _afterEvents.add(action)
    }

    fun invoke() {
        try {
            _beforeEvents.forEach { action -> action() }
            _coreEvents.forEach { action -> action() }
            _afterEvents.forEach { action -> action() }
        } finally {
            // A close that throws stops the resources after it from being closed.
            resources.forEach { resource -> resource.close() }
        }
    }
}
