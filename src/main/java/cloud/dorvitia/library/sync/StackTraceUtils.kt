/*
 * Renders an exception's printed stack trace into a String in memory.
 */
package cloud.dorvitia.library.sync

import java.io.PrintWriter
import java.io.StringWriter

fun Exception.stackTraceAsString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    printStackTrace(pw)
    return sw.toString()
}
