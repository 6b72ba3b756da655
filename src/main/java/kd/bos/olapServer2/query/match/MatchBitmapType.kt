/*
 * Lists the match bitmap kinds: Match, Empty, Full and StoredFull.
 */
package kd.bos.olapServer2.query.match

enum class MatchBitmapType{
    Match,
    Empty,
    Full,
    StoredFull
}
