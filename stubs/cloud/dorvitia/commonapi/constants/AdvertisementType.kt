// Replaces the outside host/library contract module (cloud.dorvitia.commonapi.constants): advertisement types.
package cloud.dorvitia.commonapi.constants

enum class AdvertisementType(val type: String) {
    WEB_SITE("web_site"),
    INTERACTIVE("interactive")
}
