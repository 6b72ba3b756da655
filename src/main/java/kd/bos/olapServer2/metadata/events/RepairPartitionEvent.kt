package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.builds.CubeBuilder

/**
 * Raised while the partition of the cube edited through cubeBuilder is repaired.
 */
class RepairPartitionEvent(val cubeBuilder: CubeBuilder) : MetadataEvent()
