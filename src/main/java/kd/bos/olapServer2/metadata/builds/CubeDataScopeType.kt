/*
 * Lists the kinds a cube data scope can take, including none.
 */
package kd.bos.olapServer2.metadata.builds

enum class CubeDataScopeType {

    PRIVATE_SCOPE, GLOBAL_SCOPE, NONE

}
