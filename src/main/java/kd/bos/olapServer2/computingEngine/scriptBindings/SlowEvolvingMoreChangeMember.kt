/*
 * Pairs a member with a list of changed key/value entries, which is kept as passed.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.metadata.Member

class SlowEvolvingMoreChangeMember(val current: Member, changedValues: List<KeyValueEntry<String, Any?>>) {
    val changedValues = changedValues
}
