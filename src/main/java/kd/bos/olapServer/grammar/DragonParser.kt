/*
 * Turns one formula string into an IExpr tree by recursive descent over a single cursor, pos,
 * which every method moves forward. parse starts at parseCondition, which goes down through the
 * precedence levels of parseBinary to parseUnary and parsePrimary; parentheses and call arguments
 * start again at parseCondition. Each node keeps the start index of its text, and syntax errors
 * report such an index too. Calls are looked up in the given map and checked with
 * checkSubExprsDataType while parsing, and pos is never reset, so a parser serves one parse call.
 */
package kd.bos.olapServer.grammar

import java.math.BigDecimal

import kd.bos.olapServer.grammar.exception.DragonFunctionNotFoundException
import kd.bos.olapServer.grammar.exception.DragonSyntaxException
import kd.bos.olapServer.grammar.expr.ConstExpr
import kd.bos.olapServer.grammar.expr.FunctionExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.OpExpr
import kd.bos.olapServer.grammar.expr.OpExpr.Operator
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.RefOtherExpr
import kd.bos.olapServer.grammar.expr.VariantExpr

/**
 * Recursive descent parser of one formula (the syntax is described on DragonEngine).
 */
internal class DragonParser(private val text: String, private val functions: Map<String, DragonFunction>) {
    private var pos = 0

    fun parse(): IExpr {
        val expr = parseCondition()
        skipSpaces()
        // Text left after a whole expression, such as the second 2 in "1 2", is an error at its
        // first character.
        if (pos < text.length) throw syntaxError(pos)
        return expr
    }

    private fun parseCondition(): IExpr {
        val condition = parseBinary(0)
        // Both branches recurse here, so the conditional groups to the right: a ? b : c ? d : e
        // parses as a ? b : (c ? d : e).
        if (!accept("?")) return condition
        val whenTrue = parseCondition()
        expect(":")
        val whenFalse = parseCondition()
        return OpExpr(Operator.CONDITION, arrayOf(condition, whenTrue, whenFalse), condition.charIndexAtFormula)
    }

    /**
     * Left-associative binary operators, one level of [levels] after the other.
     */
    private fun parseBinary(level: Int): IExpr {
        // Past the last level (*, /, %) come the unary operators and the operands.
        if (level == levels.size) return parseUnary()
        var left = parseBinary(level + 1)
        while (true) {
            val operator = levels[level].firstOrNull { acceptOperator(it.symbol) } ?: return left
            val right = parseBinary(level + 1)
            // The loop makes operators left-associative: 8 - 3 - 2 builds ((8 - 3) - 2), which
            // gives 3; the node starts where its left operand starts.
            left = OpExpr(operator, arrayOf(left, right), left.charIndexAtFormula)
        }
    }

    private fun parseUnary(): IExpr {
        skipSpaces()
        val start = pos
        val operator = when {
            // A unary operator applies to the next unary expression, so -2 is a NEGATIVE node over
            // the constant 2, and -a * b negates a before multiplying.
            acceptOperator("-") -> Operator.NEGATIVE
            acceptOperator("+") -> Operator.POSITIVE
            acceptOperator("!") -> Operator.NOT
            else -> return parsePrimary()
        }
        return OpExpr(operator, arrayOf(parseUnary()), start)
    }

    private fun parsePrimary(): IExpr {
        skipSpaces()
        val start = pos
        // An operand is missing at the end of the text, as in "1 +"; the error gets an empty found
        // text.
        if (pos >= text.length) throw syntaxError(pos)
        val c = text[pos]
        return when {
            c == '(' -> {
                // Parentheses make no node of their own; encode adds them back around binary
                // nodes.
                pos++
                val expr = parseCondition()
                expect(")")
                expr
            }
            c == '\'' || c == '"' -> parseString(c)
            c == '`' -> parseReferenceTail(readReference())
            // .5 counts as a number; a lone '.' falls through to the syntax error.
            c.isDigit() || (c == '.' && pos + 1 < text.length && text[pos + 1].isDigit()) -> parseNumber()
            Character.isJavaIdentifierStart(c) -> {
                while (pos < text.length && Character.isJavaIdentifierPart(text[pos])) pos++
                val name = text.substring(start, pos)
                skipSpaces()
                when {
                    // A name followed by '(' is always a call, checked before the keywords, which
                    // match case-sensitively (True is a variant).
                    pos < text.length && text[pos] == '(' -> parseCall(name, start)
                    // Name!`x` gives a RefOtherExpr from the name and the text inside the
                    // backticks, starting at the name.
                    isOtherCubeMark() -> RefOtherExpr(name, readOtherCubeReference(), start)
                    name == "true" -> ConstExpr(true, name, start)
                    name == "false" -> ConstExpr(false, name, start)
                    name == "null" -> ConstExpr(null, name, start)
                    else -> VariantExpr(name, start)
                }
            }
            else -> throw syntaxError(start)
        }
    }

    private fun parseCall(name: String, start: Int): IExpr {
        // An unknown name fails at the name's position before its arguments are read.
        val function = functions[name] ?: throw DragonFunctionNotFoundException(start, name)
        // Steps over the '(' that parsePrimary looked at without consuming.
        pos++
        val args = ArrayList<IExpr>()
        // Commas only separate arguments here, so f(1,) fails when parseCondition meets ')'.
        if (!accept(")")) {
            do {
                args.add(parseCondition())
            } while (accept(","))
            expect(")")
        }
        val subExprs = args.toTypedArray()
        // The function checks its argument nodes once, at parse time, and may throw.
        function.checkSubExprsDataType(subExprs)
        return FunctionExpr(function, subExprs, start)
    }

    /**
     * A reference in backticks, or with Cube!`...` after it a reference into that cube.
     */
    private fun parseReferenceTail(reference: RefExpr): IExpr {
        skipSpaces()
        return if (isOtherCubeMark()) {
            RefOtherExpr(reference.name, readOtherCubeReference(), reference.charIndexAtFormula)
        } else reference
    }

    /**
     * Only '!' directly followed by a backtick marks another cube, so a != b is not taken as one.
     */
    private fun isOtherCubeMark(): Boolean = text.startsWith("!`", pos)

    private fun readOtherCubeReference(): String {
        // Steps over the '!' so that readReference starts at the backtick.
        pos++
        return readReference().name
    }

    private fun readReference(): RefExpr {
        val start = pos
        // The reference ends at the next backtick; there is no escape for one inside.
        val end = text.indexOf('`', start + 1)
        // A missing closing backtick is reported at the end of the text.
        if (end < 0) throw syntaxError(text.length)
        pos = end + 1
        return RefExpr(text.substring(start + 1, end), start)
    }

    private fun parseString(quote: Char): IExpr {
        val start = pos++
        val sb = StringBuilder()
        while (true) {
            if (pos >= text.length) throw syntaxError(pos)
            val c = text[pos++]
            when {
                c == quote -> break
                // A backslash takes the next character: n, r and t become control characters, any
                // other stands for itself; a trailing backslash is kept and the missing quote is
                // reported.
                c == '\\' && pos < text.length -> {
                    sb.append(when (val escaped = text[pos++]) {
                        'n' -> '\n'
                        'r' -> '\r'
                        't' -> '\t'
                        else -> escaped
                    })
                }
                else -> sb.append(c)
            }
        }
        val value = sb.toString()
        // encode text is the unescaped value in single quotes, whichever quote the formula used.
        return ConstExpr(value, "'$value'", start)
    }

    /**
     * An integer gives an Int, or a Long (then a BigDecimal) when it does not fit; a fraction or an
     * exponent gives a BigDecimal, 1e3 as 1000.
     */
    private fun parseNumber(): IExpr {
        val start = pos
        skipDigits()
        var isDecimal = false
        if (pos < text.length && text[pos] == '.') {
            isDecimal = true
            pos++
            skipDigits()
        }
        if (pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
            isDecimal = true
            pos++
            if (pos < text.length && (text[pos] == '+' || text[pos] == '-')) pos++
            if (pos >= text.length || !text[pos].isDigit()) throw syntaxError(pos)
            skipDigits()
        }
        val number = text.substring(start, pos)
        // An exponent can leave a negative scale: 1e3 is 1 with scale -3, and setScale(0) turns it
        // into 1000; 1.5e1 already has scale 0 and stays 15.
        val value: Any = if (isDecimal) BigDecimal(number).let { if (it.scale() < 0) it.setScale(0) else it }
        else number.toIntOrNull() ?: number.toLongOrNull() ?: BigDecimal(number)
        return ConstExpr(value, number, start)
    }

    private fun skipDigits() {
        while (pos < text.length && text[pos].isDigit()) pos++
    }

    private fun skipSpaces() {
        while (pos < text.length && text[pos].isWhitespace()) pos++
    }

    private fun accept(symbol: String): Boolean {
        skipSpaces()
        if (!text.startsWith(symbol, pos)) return false
        pos += symbol.length
        return true
    }

    /**
     * Takes a one-character operator only when no '=' follows it, so that < leaves <= alone and !
     * leaves != alone.
     */
    private fun acceptOperator(symbol: String): Boolean {
        skipSpaces()
        if (!text.startsWith(symbol, pos)) return false
        val next = pos + symbol.length
        // At "<= 2" the '<' is refused, so the level goes on to try "<="; two-character symbols
        // are taken as they are.
        if (symbol.length == 1 && next < text.length && text[next] == '=') return false
        pos = next
        return true
    }

    private fun expect(symbol: String) {
        if (!accept(symbol)) throw syntaxError(pos)
    }

    private fun syntaxError(at: Int): DragonSyntaxException {
        // found holds at most ten characters from the error position, and is empty at the end of
        // the text so that the message reads as an unexpected end.
        val found = if (at >= text.length) "" else text.substring(at, minOf(text.length, at + 10))
        return DragonSyntaxException(at, found)
    }

    companion object {
        /**
         * Lowest precedence first, each later row binding tighter: 1 + 2 * 3 < 7 || x groups as
         * ((1 + (2 * 3)) < 7) || x.
         */
        private val levels = arrayOf(
            arrayOf(Operator.OR),
            arrayOf(Operator.AND),
            arrayOf(Operator.EQUAL, Operator.NOT_EQUAL),
            arrayOf(Operator.LESS_EQUAL, Operator.LARGER_EQUAL, Operator.LESS, Operator.LARGER),
            arrayOf(Operator.PLUS, Operator.MINUS),
            arrayOf(Operator.MULTIPLY, Operator.DIVIDE, Operator.MOD)
        )
    }
}
