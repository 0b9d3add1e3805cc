@file:JvmName("FrameAdvertisementModelKt")

package cloud.dorvitia.library.model

/**
 * Every value except exactly "0" is true, including "" and "false".
 */
fun String.toBooleanNew(): Boolean {
    return this != "0"
}
