// Stands in for the outside semantic-versioning module (com.versioning.semver.SemanticVersion).
package com.versioning.semver

/** A version compared by SemVer 2.0 precedence; build metadata after `+` is ignored. */
class SemanticVersion(private val value: String) {

    fun originalValue(): String = value

    /** -1, 0 or 1 as this version is lower than, equal to or higher than [other]. */
    fun compareWith(other: SemanticVersion): Int {
        val (core, pre) = split(value)
        val (otherCore, otherPre) = split(other.value)
        for (i in 0 until maxOf(core.size, otherCore.size)) {
            val c = compareIds(core.getOrElse(i) { "0" }, otherCore.getOrElse(i) { "0" })
            if (c != 0) return c
        }
        // A pre-release ranks below the release itself.
        if (pre == null || otherPre == null) return if (pre == otherPre) 0 else if (pre == null) 1 else -1
        for (i in 0 until minOf(pre.size, otherPre.size)) {
            val c = compareIds(pre[i], otherPre[i])
            if (c != 0) return c
        }
        return pre.size.compareTo(otherPre.size).coerceIn(-1, 1)
    }

    private fun split(version: String): Pair<List<String>, List<String>?> {
        val withoutBuild = version.substringBefore('+')
        val core = withoutBuild.substringBefore('-').split('.')
        val pre = if (withoutBuild.contains('-')) withoutBuild.substringAfter('-').split('.') else null
        return core to pre
    }

    /** Numeric identifiers compare as numbers and rank below alphanumeric ones. */
    private fun compareIds(a: String, b: String): Int {
        val x = a.toBigIntegerOrNull()
        val y = b.toBigIntegerOrNull()
        val c = when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
        return c.coerceIn(-1, 1)
    }
}
