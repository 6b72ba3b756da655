/*
 * Declares items that carry alias names, with helpers that convert between a comma-separated alias
 * string and a collection.
 */
package kd.bos.olapServer2.metadata

interface IAliasedItem {
    val aliases: Collection<String>

    object Utils {
        private val emptyStringList = listOf<String>()

        // Null or "" gives a shared empty list. Parts are not trimmed here, so "a, b" gives "a"
        // and " b".
        fun splitAlias(alias: String?): Collection<String> {
            if (alias == null || alias == "") {
                return emptyStringList
            }

            return alias.split(',')
        }

        // Drops blank parts, trims the rest and removes any alias equal to name ignoring case.
        // With more than one left, it keeps one spelling per case-insensitive key, the last one
        // seen. For example, name "Sales" and alias "sales, Rev ,rev" give ["rev"].
        fun splitAliasFromCommand(name: String, alias: String?): Collection<String> {
            var aliases = splitAlias(alias)
            if (aliases.isNotEmpty()) {
                aliases = aliases.mapNotNull {
                    if (it.isBlank()) null
                    else it.trim().takeUnless { s -> s.equals(name, true) }
                }
                if (aliases.isNotEmpty() && aliases.size > 1) {
                    aliases = HashMap<String, String>().also {
                        aliases.forEach { alias ->
                            it[alias.uppercase()] = alias
                        }
                    }.values.toList()
                }
            }

            return aliases
        }

        // The inverse of splitAlias: an empty collection gives null and a single alias comes back
        // unchanged.
        fun joinAlias(aliases: Collection<String>): String? = when {
            aliases.isEmpty() -> null
            aliases.size == 1 -> aliases.first()
            else              -> aliases.joinToString(",")
        }
    }
}
