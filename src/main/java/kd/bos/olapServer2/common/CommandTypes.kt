/*
 * Names the four command kinds: create, alter, drop and repair.
 */
package kd.bos.olapServer2.common

enum class CommandTypes {
    create,
    alter,
    drop,
    repair
}
