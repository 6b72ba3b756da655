package kd.bos.olapServer2.metadata

/**
 * A member's position (its fixed number) in its dimension, including the proxy members that tree
 * evolution adds after the real ones.
 */
typealias MemberID = Int
