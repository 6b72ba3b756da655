package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList

/**
 * A mutable object that hands out immutable snapshots of itself. updated is raised whenever a new
 * snapshot replaces the old one (for example after the storage grew).
 */
interface ISnapshotSource<out T> {

    val immutableObject: T

    val updated: EventHandlerList<Any, EventArgs>
}
