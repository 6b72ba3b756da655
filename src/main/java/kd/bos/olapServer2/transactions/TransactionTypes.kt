/*
 * Transaction kinds as single-bit flags, so an Int can hold several kinds at once and be tested or
 * reduced with the helper extensions.
 */
package kd.bos.olapServer2.transactions

enum class TransactionTypes(val code : Int) {
    //元数据事务
    MetadataTransaction(1),
    //数据Insert事务
    WriteTransaction(1 shl 1),

    //数据查询事务
    ReadOnlyTransaction(1 shl 2),

    //不需要事务
    NoneTransaction(1 shl 3),

    //数据ot事务
    ExtendMetadataTransaction(1 shl 4);


    companion object {
     /**
      * Tests whether the mask has the type's bit; a null type is tested as NoneTransaction.
      */
     infix fun Int.match(types: TransactionTypes?):Boolean  {
         if(types == null) {
             return (this and NoneTransaction.code) != 0
         }
         return (this and types.code) != 0
     }

     /**
      * Picks the first set flag in the order None, ReadOnly, Write, Metadata, ExtendMetadata,
      * which is not bit order. For example, mask 6 (Write and ReadOnly) gives ReadOnlyTransaction,
      * while mask 0 throws RuntimeException.
      */
     fun Int.lowerLevel() : TransactionTypes {
          return when{
             (this and NoneTransaction.code) != 0 -> NoneTransaction
             (this and ReadOnlyTransaction.code) != 0 -> ReadOnlyTransaction
             (this and WriteTransaction.code) != 0 -> WriteTransaction
             (this and MetadataTransaction.code) != 0 -> MetadataTransaction
             (this and ExtendMetadataTransaction.code) != 0 -> ExtendMetadataTransaction
              else -> throw RuntimeException()
          };
     }
    }
}
