package kd.bos.olapServer2.metadata

import kotlin.Lazy

/**
 * Adds no members to Lazy; the target is read through value.
 */
interface IMetadataPointer<T> : Lazy<T>
