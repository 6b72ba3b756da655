/*
 * A metadata database that can also dispatch a MetadataEvent through invokeEvent.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.metadata.events.MetadataEvent

//用于存放meta信息，比如cube, control等
interface ICubeMetadataStorage : IMetadataDatabase {

    fun invokeEvent(event: MetadataEvent)
}
