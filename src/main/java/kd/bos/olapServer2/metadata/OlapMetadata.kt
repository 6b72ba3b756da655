package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeEntry
import kd.bos.olapServer2.metadata.builds.OlapMetadataBuilder

/**
 * The cubes of a database as index.json lists them. maxId is the largest id ever given to a cube.
 */
class OlapMetadata(cubes: Array<CubeEntry>, val maxId: Int) {

    val cubes: CubeEntryCollection = CubeEntryCollection(cubes)

    override fun toString(): String {
        return "maxId=$maxId,cubes=[$cubes]"
    }

    companion object {
        /**
         * Reads index.json under databasePath; older formats are upgraded first, and a database
         * without index.json gives no cubes.
         */
        fun ReadFrom(databasePath: String): OlapMetadata {
            return OlapMetadataBuilder.readFrom(databasePath).build()
        }
    }
}
