package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder

/**
 * One item read from a cube backup's file list; recovery writes it back with the shared decoder.
 */
interface IRecoveryItem {
    fun recovery(decoder: Decoder)
}
