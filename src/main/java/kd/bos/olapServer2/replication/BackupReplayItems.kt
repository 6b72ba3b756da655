/*
 * Collects per-cube replay decisions for restoring a backup, keyed by cube id. The set operator
 * stores a BackupReplayInfo and also indexes it by cube name, while setPartitionId and
 * addDDLRecordMark keep separate per-cube marks that only needRecoveryCubes reads. The derived
 * properties rescan replayMap on each access and return fresh collections, grouping cubes by their
 * NEW, DELETE or REPLAY type.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.replication.BackupReplayType.*

class BackupReplayItems(val replayMap : HashMap<Int, BackupReplayInfo>, private val cubeName2Id : HashMap<String, Int>, var maxCubeId : Int, val prefixTotalBackupPath : String){
    private val partitions = HashMap<Int, HashSet<Int>>()
    private val ddlRecords = HashMap<Int, Boolean>()

    // Starts with empty maps and maxCubeId at Int.MIN_VALUE, below any cube id.
    constructor(prefixTotalBackupPath : String) : this(HashMap<Int, BackupReplayInfo>(),
                                                       HashMap<String, Int>(),
                                                       Int.MIN_VALUE,
                                                       prefixTotalBackupPath)

    val size : Int
        get() = replayMap.size

    fun setPartitionId(cubeId : Int, partitionId : Int) {
        var ids = partitions[cubeId]
        if (ids == null) {
            ids = HashSet()
            partitions[cubeId] = ids
        }
        ids.add(partitionId)
    }

    fun addDDLRecordMark(cubeId : Int) {
        ddlRecords[cubeId] = true
    }

    fun existDDLRecord(cubeId : Int) : Boolean {
        return ddlRecords[cubeId] ?: false
    }

    operator fun set(cubeId : Int, replay : BackupReplayInfo) {
        replayMap[cubeId] = replay
        // A later cube id under the same name replaces this index entry, while the older id stays
        // in replayMap.
        cubeName2Id[replay.cubeName] = cubeId
    }

    fun contains(cubeId : Int) : Boolean {
        return replayMap.containsKey(cubeId)
    }

    fun isCreateCube(cubeId : Int) : Boolean {
        return replayMap[cubeId]?.type == NEW
    }

    fun isDropCube(cubeId : Int) : Boolean {
        return replayMap[cubeId]?.type == DELETE
    }

    fun getLastMetadataTid(cubeId : Int) : Long? {
        return replayMap[cubeId]?.lastMetadataTid
    }

    fun updateLastMetadataTid(cubeId : Int, minTid : Long) {
        val info = replayMap[cubeId]
        if(info != null)
            info.lastMetadataTid = minTid
    }

    fun updateCurTid(cubeId : Int, tid : Long) {
        val info = replayMap[cubeId]
        // Unknown ids are ignored and curTid only grows: at 10, a tid of 7 is dropped and 12
        // replaces it.
        if(info != null && tid > info.curTid)
            info.curTid = tid
    }

    val needRecoveryCubes : Map<String, IntArray?> get() {
        val res = HashMap<String, IntArray?>()
        for ((key, info) in replayMap.iterator()) {
            if (info.type == REPLAY) {
                // A DDL mark outranks partition ids: a REPLAY cube with partitions {1, 2} and a
                // mark maps to null, as does one with no recorded partitions.
                if (ddlRecords[key] == true)
                    res[info.cubeName] = null
                else
                    res[info.cubeName] = partitions[key]?.toIntArray()
            }
        }
        return res
    }

    val backupCubes : HashSet<String> get() {
        val res = HashSet<String>()
        for ((_, info) in replayMap.iterator()) {
            // DELETE cubes are left out here and collected by dropCubes instead.
            if (info.type == REPLAY || info.type == NEW) {
                res.add(info.cubeName)
            }
        }
        return res
    }

    val dropCubes : HashSet<String> get() {
        val res = HashSet<String>()
        for ((_, info) in replayMap.iterator()) {
            if (info.type == DELETE)
                res.add(info.cubeName)
        }
        return res
    }

    fun getCubeId(cubeName : String) : Int? {
        return cubeName2Id[cubeName]
    }
}
