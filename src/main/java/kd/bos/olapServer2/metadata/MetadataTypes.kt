/*
 * Lists the kinds of metadata a command can target. MetadataCommandExecutor dispatches on these
 * values and rejects those it has no handler for.
 */
package kd.bos.olapServer2.metadata

enum class MetadataTypes {
    Unknown,
    Cube,
    Dimension,
    Hierarchy,
    Level,
    Measure,
    Member,
    Enums,
    EnumMember,
    Partition,
    AggFactor,
    AggShieldRule,
    ValidDataRule,
    Sandbox,
    PiecewiseExpression,
    CubeDataScope,
    CubeLockRule,
    Tag,
    SimpleMember
}
