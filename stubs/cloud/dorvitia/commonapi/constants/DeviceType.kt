// Replaces the outside host/library contract module (cloud.dorvitia.commonapi.constants): device types.
package cloud.dorvitia.commonapi.constants

enum class DeviceType {
    ANDROID,
    JAVA
}
