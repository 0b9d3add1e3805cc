// Replaces the outside host/library contract module (cloud.dorvitia.commonapi.usb): USB storage events.
package cloud.dorvitia.commonapi.usb

import java.io.File

interface IUsbManager {
    fun addListener(listener: IUSBListener)
    fun removeListener()
}

interface IUSBListener {
    fun usbEvent(event: USBStorageEvent)
}

class USBStorageEvent(val eventType: UsbEventType, val storageDevice: UsbMetaData)

enum class UsbEventType {
    CONNECTED,
    REMOVED
}

data class UsbMetaData(val rootDirectory: File, val canRead: Boolean, val deviceName: String)
