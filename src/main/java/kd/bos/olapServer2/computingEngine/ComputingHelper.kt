/*
 * Classifies an expression string as Full or Default compute mode by two character scans. The
 * first scan looks for .add or .subtract calls whose argument starts with decimal or is a signed
 * integer literal, skipping v(...) and value(...) references on the way. The second scan accepts
 * an expression made only of space-separated signed integers and decimal(...) groups. Either match
 * yields the string FULL, and anything else yields an empty string.
 */
package kd.bos.olapServer2.computingEngine

internal class ComputingHelper {
    companion object {
        /**
         * Only Full or Default can come back from here, and FullNull is never chosen.
         */
        fun getComputeMode(expression:String) : ComputeMode {
            if (this.isExistConst(expression) == "FULL") {
                return ComputeMode.Full
            } else {
                return ComputeMode.Default
            }
        }

        /**
         * 检测是否存在 [decimal 函数、const 直接指定 和 FULL] 做了特殊处理
         *
         * @param expression 表达式字符串
         */
        fun isExistConst(expression: String): String {
            var i = 0
            while (i < expression!!.length) {
                val charAt: Char = expression[i]
                // The characters of a v or value reference up to the first ')' are skipped unread,
                // so a dot inside one never counts as a call.
                if (charAt == 'v') {
                    // 跳过 v(...) / value(...) 结构
                    if (i + 5 - 1 < expression!!.length && expression!![i + 1] == 'a' && expression!![i + 2] == 'l' && expression!![i + 3] == 'u' && expression!![i + 4] == 'e') {
                        i += 4
                    }
                    i++
                    while (i < expression!!.length && expression!![i] == ' ') {
                        i++
                    }
                    if (i < expression!!.length && expression!![i] == '(') {
                        while (i < expression!!.length && expression!![i] != ')') {
                            i++
                        }
                    }
                    i++
                    continue
                } else if (charAt == '.') {
                    // len is the length of the method name matched after the dot. When neither add
                    // nor subtract matches, scanning resumes at the character after the dot.
                    var len = 0
                    i++
                    if (i + 3 < expression!!.length && expression!![i] == 'a' && expression!![i + 1] == 'd' && expression!![i + 2] == 'd') {
                        len = 3
                    } else if (i + 8 < expression!!.length && expression!![i] == 's' && expression!![i + 1] == 'u' && expression!![i + 2] == 'b' && expression!![i + 3] == 't' && expression!![i + 4] == 'r' && expression!![i + 5] == 'a' && expression!![i + 6] == 'c' && expression!![i + 7] == 't') {
                        len = 8
                    } else {
                        continue
                    }
                    i += len

                    // skip 空格
                    while (i < expression!!.length && expression!![i] == ' ') {
                        i++
                    }
                    // 若未找到，那么继续
                    if (i >= expression!!.length || expression!![i] != '(') {
                        i++
                        continue
                    }
                    // skip '('
                    i++
                    if (i + 7 < expression!!.length && expression!![i] == 'd' && expression!![i + 1] == 'e' && expression!![i + 2] == 'c' && expression!![i + 3] == 'i' && expression!![i + 4] == 'm' && expression!![i + 5] == 'a' && expression!![i + 6] == 'l') {
                        // Any argument that begins with decimal counts as constant, without
                        // reading the rest.
                        return "FULL"
                    }
                    // skip 空格
                    while (i < expression!!.length && expression!![i] == ' ') {
                        i++
                    }
                    // Accepts an optional sign, then digits; for example, .add( -12 ) ends at ')'
                    // and returns FULL.
                    if (i < expression!!.length && (expression!![i] == '-' || expression!![i] == '+')) {
                        i++
                    }
                    while (i < expression!!.length && expression!![i] != ')') {
                        val `val` = expression!![i]
                        if (`val` < '0' || `val` >= '9' + 1) {
                            break
                        }
                        i++
                    }
                    // 判断为常量
                    // skip 空格
                    while (i < expression!!.length && expression!![i] == ' ') {
                        i++
                    }
                    // 若找到，那么返回 FULL
                    if (i < expression!!.length && expression!![i] == ')') {
                        return "FULL"
                    }
                    // A non-constant argument such as .add(x) stops at x, and scanning continues
                    // one character later.
                    i++
                    continue
                }
                i++
            }

            // 检测为 FULL 或 number 值的直接指定
            i = 0
            // In the second pass, each token must be a decimal(...) group or a signed run of
            // digits; for example, -5 7 and decimal(3) both return FULL.
            while (i < expression!!.length) {
                // 跳过空格
                while (i < expression!!.length && expression!![i] == ' ') {
                    i++
                }

                // skip decimal(100) 结构
                if (expression!![i] == 'd' && i + 7 < expression!!.length && expression!![i + 1] == 'e' && expression!![i + 2] == 'c' && expression!![i + 3] == 'i' && expression!![i + 4] == 'm' && expression!![i + 5] == 'a' && expression!![i + 6] == 'l') {
                    // The group's contents are not checked; scanning moves to the first ')' and
                    // then one past it.
                    i += 8 // 跳过 "decimal("
                    while (i < expression!!.length && expression!![i] == ' ') {
                        i++
                    }
                    while (i < expression!!.length && expression!![i] != ')') {
                        i++
                    }
                    i++
                    while (i < expression!!.length && expression!![i] == ' ') {
                        i++
                    }
                } else {
                    if (expression!![i] == '-' || expression!![i] == '+') {
                        i++
                    }
                    while (i < expression!!.length && expression!![i] != ' ') {
                        val c = expression!![i]
                        // Any non-digit inside a number token, such as the a in a+1, ends the scan
                        // as not constant.
                        if (c < '0' || c >= '9' + 1) {
                            // 此时可以直接跳出循环
                            return ""
                        } else {
                            i++
                        }
                    }

                    // 跳过空格
                    while (i < expression!!.length && expression!![i] == ' ') {
                        i++
                    }
                }
                // Only a token that, with its trailing spaces, ends exactly at the end of the
                // string yields FULL; otherwise the loop reads the next token.
                if (i == expression!!.length) {
                    return "FULL"
                }
            }
            // An unterminated decimal( group, such as decimal(5, can also fall through to here and
            // gives the empty result.
            return ""
        }
    }
}
