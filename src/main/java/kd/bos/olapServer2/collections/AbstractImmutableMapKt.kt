/*
 * Helpers shared by the immutable maps: a text histogram of hash-chain lengths for diagnostics,
 * and the exception raised when a chain loops.
 */
package kd.bos.olapServer2.collections

import kd.bos.olapServer2.tools.Res

internal fun IImmutableListHashMapEntry.getLinkCountersString(): String {
    val (linkCounters, veryBigLinkCounters) = this.getStatisticsInfo()

    var last = linkCounters.size - 1
    while (linkCounters[last] == 0 && --last >= 0);
    if (last < 0) {
        return ""
    }

    val sb = StringBuilder()

    for (i in 0..last) {
        sb.append("$i \t ${linkCounters[i]}")
        sb.append('\n')
    }

    if (veryBigLinkCounters != 0) {
        sb.append("[Very Big] \t $veryBigLinkCounters")
        sb.append('\n')
    }

    return sb.toString()
}

private fun IImmutableListHashMapEntry.getStatisticsInfo(): Pair<IntArray, Int> {
    val linkCounters = IntArray(20)
    var veryBigLinkCounters = 0

    val count = count
    for (i in 0 until count) {
        var next = i
        // 说明是不存在的键，不需要统计
        if (this.getEntryHashcode(i) < 0) {
            continue
        }

        var linkCount = -1    // 第一个放到了数组的桶中，放置顺序为由后向前。到这里时，正好已经找到了第一个。因此，从-1开始数，找到的就是准确的链表长度
        // For a chain a→b→c, a counts 2, b counts 1 and c counts 0, so each entry records how many
        // entries follow it in its chain.
        do {
            next = this.getEntryNext(next)
            linkCount++
        } while (next >= 0)

        // Counts of 20 or more go into one overflow total, which is printed as the [Very Big]
        // line.
        if (linkCount < linkCounters.size) {
            linkCounters[linkCount] += 1
        } else {
            veryBigLinkCounters += 1
        }
    }

    return linkCounters to veryBigLinkCounters
}

internal fun throwLoopException(): Nothing {
    throw Res.getRuntimeException("the chain of entries forms a loop, which means a concurrent update has happened.")
}
