package cloud.dorvitia.library.model

/**
 * Holds nullable key names for period, class, count, signal and address.
 */
data class OldOtsTemplateValues(val periodKey:String?, val classKey:String?, val countKey:String?, val signalKey:String?, val addressKey: String?)
