package kd.bos.olapServer2.backup.sequenceLog

/**
 * Kinds of sequence log read without a text row layout.
 */
enum class SequenceLogTypes {
    /** fixed-size binary redo pages */
    REDO
}
