package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.objectModel.IImmutableKeyedCollection

/**
 * The columns of a query result in output order, also found by name.
 */
interface ISelectFieldCollection : IImmutableKeyedCollection<String, ISelectField>
