/*
 * Reorders messages whose sequence ids may arrive out of order, so that the callback sees them in
 * id order. Ids below nextId go straight to the callback. An id equal to nextId is consumed and
 * then drains any contiguous run that was buffered. Larger ids wait in a fixed-size array where
 * slot i holds id nextId + 1 + i. When an id falls beyond the array, buffered entries are drained
 * or flushed so the gap does not stall the callback.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kotlin.Pair

/**
 * 解决消息乱序的情况：当处理消息时，按照消息的ID是顺排列的，因为这些消息可能乱序处理，无法按照顺序处理。
 * 该类用于缓存ID在消息乱序时，后于当前消费ID’的消息进行延迟处理，把乱序的消息转顺序方式处理
 */
class FaultToleranceCustomer<T>(maxSize: Int, nextId: Long, customer: (Long, T) -> Unit) {
    private var nextId: Long = nextId
    private val customer: (Long, T) -> Unit = customer
    /**
     * Its capacity, maxSize, bounds how far ahead of nextId an id can be buffered; realCount
     * tracks the occupied slots.
     */
    private val _candidateArray: Array<Pair<Long, T>?> = Array<Pair<Long, T>?>(maxSize) { null }
    private var realCount = 0

    fun deal(id: Long, elem: T) {
        if (id < nextId) {
            customer(id, elem);
        } else if (nextId == id) {
            //处理顺次数据
            customer(id, elem);
            if (realCount > 0) {
                customCandidateQueue();
            } else {
                nextId += 1;
            }
        } else {
            //计算当前需要处理的消息放队列的相对位置
            val index: Long = id - nextId - 1;
            if (index >= _candidateArray.size) {
                // Draining may move nextId forward, so the index is computed again below.
                customCandidateQueue();
                if (id == nextId) {
                    //处理顺次数据
                    customer(id, elem);
                    nextId += 1;    //nextId 自增 1
                } else {
                    val newIndex: Long = id - nextId - 1;
                    //上面的代码执行之后条件时有可能为true，应此多加了一个else分支
                    if (newIndex >= _candidateArray.size) {
                        // The gap is still too wide, so every buffered entry is released and the
                        // sequence jumps past id.
                        flush();
                        //处理顺次数据
                        customer(id, elem);
                        nextId = id + 1;
                    } else {
                        _candidateArray[newIndex.toInt()] = Pair(id, elem);
                        realCount++;
                    }
                }
            } else {
                _candidateArray[index.toInt()] = Pair(id, elem);
                realCount++;
            }
        }
    }

    //把缓存的对象都按顺序取出
    fun flush() {
        var lastIndex = 0;
        for ((index, item) in _candidateArray.withIndex()) {
            if (item != null) {
                customer(item.first, item.second);
                _candidateArray[index] = null;
                lastIndex = index;
            }
        }
        nextId += lastIndex + 1;
        realCount = 0;
    }

    //以此处理空隙后的数据，确保nextId到最后一个不连续的数据为止
    private fun customCandidateQueue() {
        // 每次处理后的值前移 （空出尾部都为null的）
        // 只要发现空值 终止
        var iterCount = -1;
        //更新cursor的位置
        nextId += 1;
        for (item in _candidateArray) {
            iterCount++;
            if (item != null) {
                customer(item.first, item.second);
                _candidateArray[iterCount] = null;
                nextId += 1;
                realCount--;
            } else {
                break;
            }
        }
        iterCount++;
        //將數據向前處理
        if (realCount > 0) {
            // The first null slot matches the new nextId, so the entries after it shift down to
            // keep slot i equal to nextId + 1 + i.
            var targetCursor = 0;
            for (i in iterCount until _candidateArray.size) {
                _candidateArray[targetCursor] = _candidateArray[i];
                _candidateArray[i] = null;
                targetCursor++;
            }
        }
    }

}
