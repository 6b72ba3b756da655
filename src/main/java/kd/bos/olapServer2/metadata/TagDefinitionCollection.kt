package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.extend.ITagNode
import kd.bos.olapServer2.metadata.extend.Tag
import kd.bos.olapServer2.metadata.extend.and
import kd.bos.olapServer2.metadata.extend.not
import kd.bos.olapServer2.metadata.extend.or
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * The tags a dimension defines. sourceString is the stored form, "id:name" pairs joined by ',' (for
 * example "1:A,2:B"); names are found ignoring case.
 */
class TagDefinitionCollection private constructor(val sourceString: String?, private val tags: List<Tag>) : Iterable<Tag> {

    private val nameMap: Map<String, Tag> = tags.associateBy { it.name.uppercase() }

    override fun iterator(): Iterator<Tag> = tags.iterator()

    fun tryGet(name: String): Tag? = nameMap[name.uppercase()]

    operator fun get(name: String): Tag {
        return tryGet(name) ?: throw Res.getRuntimeException(Res.metadataCollectionException_3, name)
    }

    /**
     * Parses a tag expression over this collection: tag names joined by "&&" (and), "||" (or) and
     * "not" (or "!"), grouped with parentheses, e.g. "A && (B || not C)". "&&" binds tighter than
     * "||". A blank expression gives null; an unknown tag or a malformed expression throws.
     */
    fun buildTagNode(expression: String): ITagNode? {
        if (expression.isBlank()) {
            return null
        }
        return TagExpressionParser(expression).parse()
    }

    private inner class TagExpressionParser(private val text: String) {
        private var pos = 0

        fun parse(): ITagNode {
            val node = parseOr()
            skipSpaces()
            if (pos < text.length) throwInvalid()
            return node
        }

        private fun parseOr(): ITagNode {
            var node = parseAnd()
            while (tryRead("||")) {
                node = node or parseAnd()
            }
            return node
        }

        private fun parseAnd(): ITagNode {
            var node = parseUnary()
            while (tryRead("&&")) {
                node = node and parseUnary()
            }
            return node
        }

        private fun parseUnary(): ITagNode {
            skipSpaces()
            if (tryRead("!")) {
                return !parseUnary()
            }
            if (tryRead("(")) {
                val node = parseOr()
                if (!tryRead(")")) throwInvalid()
                return node
            }
            val name = readName()
            if (name.equals("not", true)) {
                return !parseUnary()
            }
            return tryGet(name) ?: throwInvalid()
        }

        private fun readName(): String {
            val start = pos
            while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_' || text[pos] == '-' || text[pos] == '.')) {
                pos++
            }
            if (start == pos) throwInvalid()
            return text.substring(start, pos)
        }

        private fun tryRead(token: String): Boolean {
            skipSpaces()
            if (text.startsWith(token, pos)) {
                pos += token.length
                return true
            }
            return false
        }

        private fun skipSpaces() {
            while (pos < text.length && text[pos].isWhitespace()) {
                pos++
            }
        }

        private fun throwInvalid(): Nothing {
            throw Res.getRuntimeException(Res.aggTagExpressionUnitException_1)
        }
    }

    override fun toString(): String = sourceString ?: ""

    companion object {
        private val empty = TagDefinitionCollection(null, emptyList())

        /**
         * Reads the stored form "id:name,id:name"; null or an empty string gives no tags.
         */
        fun create(source: String?): TagDefinitionCollection {
            if (source.isNullOrEmpty()) {
                return if (source == null) empty else TagDefinitionCollection(source, emptyList())
            }
            val tags = splitTags(source).map { item ->
                val p = item.indexOf(':')
                require(p > 0) { "tag definition '$item' must be id:name." }
                Tag(item.substring(0, p).trim().toInt(), item.substring(p + 1).trim())
            }.toList()
            return TagDefinitionCollection(source, tags)
        }

        /**
         * Splits a comma separated list, trimming each part and dropping empty parts.
         */
        fun splitTags(tags: String): Sequence<String> {
            return tags.splitToSequence(',').map { it.trim() }.filter { it.isNotEmpty() }
        }

        /**
         * A tag name follows the rules of other metadata names; an invalid name throws.
         */
        fun validate(tagName: String): Boolean {
            return StringValidator.validate(tagName)
        }

        /**
         * The tags held in a member property value: a comma separated string or a collection of
         * names. null gives null.
         */
        fun toTagSet(value: Any?, memberName: String): Set<String>? {
            return when (value) {
                null -> null
                is String -> splitTags(value).toSet()
                is Collection<*> -> value.mapNotNull { it?.toString() }.toSet()
                is Array<*> -> value.mapNotNull { it?.toString() }.toSet()
                else -> throw Res.getRuntimeException(Res.commonException_13, memberName, value)
            }
        }
    }
}
