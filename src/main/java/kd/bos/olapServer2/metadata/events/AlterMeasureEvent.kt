/*
 * Describes an alteration of measures, pairing each existing Measure with the builder holding its
 * new definition, plus workspaces, altered properties and a mutable autoSave flag.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.builds.MeasureBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class AlterMeasureEvent(
    val olapWorkspace: OlapWorkspace,
    val cubeWorkspace: CubeWorkspace,
    val alterMeasures: Array<Pair<Measure, MeasureBuilder>>,
    val alterProperties: ImmutablePropertyBag,
    var autoSave: Boolean
) : MetadataEvent() {

    companion object {
        /**
         * Returns true with no action when the value is unchanged, runs action and returns true
         * only for the exact expected old-to-new transition, and returns false otherwise; with
         * expected false to true, old false and new true runs action, while old true and new false
         * returns false.
         */
        fun <T> onAlterProperty(
            oldValue: T,
            newValue: T,
            expectedOldValue: T,
            expectedNewValue: T,
            action: () -> Unit
        ) = if (oldValue == newValue) {
            true
        } else {
            if (oldValue == expectedOldValue && newValue == expectedNewValue) {
                action()
                true
            } else {
                false
            }
        }
    }
}
