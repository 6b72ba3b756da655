package kd.bos.olapServer2.metadata.xObjectStorages

import kotlin.math.max
import kotlin.math.min

/**
 * Watches object and field ids as records are replayed. flush then asks the storage for id ranges
 * large enough to cover the highest ids seen.
 */
class XObjectStorageIdRepairman(private val storage: XObjectStorage) {
    private var maxObjectId = 0
    /**
     * Special ids are negative and grow downward. The starting value -2 means none seen, and an id
     * of -1 never changes it.
     */
    private var maxSpecialId = -2
    private var maxCustomFieldId = 0

    fun onUpdate(objectId: Int, fieldId: Int) {
        if (fieldId >= 10000) {
            maxCustomFieldId = max(maxCustomFieldId, fieldId)
        }
        if (objectId < 0) {
            maxSpecialId = min(maxSpecialId, objectId)
        } else {
            maxObjectId = max(maxObjectId, objectId)
        }
    }

    fun flush() {
        storage.createObjectIntRange(maxObjectId + 1)
        // The count simplifies to -2 - maxSpecialId. For example, -5 gives 3, and the default -2
        // gives 0.
        storage.createSpecialIntRange(-2 - 1 - maxSpecialId + 1)
        if (maxCustomFieldId >= 10000) {
            // For example, a highest custom field id of 10004 requests a range of 5.
            storage.createFieldIntRange(maxCustomFieldId - 10000 + 1)
        }
    }
}
