package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import org.apache.commons.io.input.BoundedInputStream

/**
 * Reads at most size bytes of the source: one size-mode record of a sequence log.
 */
internal class BoundedInputStreamWrapper(source: InputStream, size: Long) : BoundedInputStream(source, size)
