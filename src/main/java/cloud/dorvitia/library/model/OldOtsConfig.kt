package cloud.dorvitia.library.model

/**
 * Groups a url, an integer period and template key names.
 */
data class OldOtsConfig(val url:String, val period:Int, val template:OldOtsTemplateValues)
