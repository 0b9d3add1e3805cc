/*
 * Example: "a/b%20c.mp4" gives base name "b c" and extension ".mp4"; a name without a dot throws.
 */
package cloud.dorvitia.library

import java.net.URLDecoder

fun String.decodedBaseName(): String {
	val lastFileSeparator = split("/").last()
	val lastDotIndex = lastFileSeparator.lastIndexOf(".")
	return URLDecoder.decode(lastFileSeparator.substring(0, lastDotIndex), "UTF-8")
}

fun String.extensionWithDot(): String {
	return substring(lastIndexOf("."))
}
