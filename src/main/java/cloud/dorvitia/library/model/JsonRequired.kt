/*
 * Marker annotation for fields, kept at runtime so that reflection can detect it.
 */
package cloud.dorvitia.library.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class JsonRequired
