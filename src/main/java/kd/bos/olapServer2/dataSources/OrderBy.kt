/*
 * Sort direction: descending or ascending.
 */
package kd.bos.olapServer2.dataSources

public enum class OrderBy {
    /**
     * 降序
     */
    DESC,
    /**
     * 升序
     */
    ASC;
}
