/*
 * Callback contract that reports frames becoming ready, saved frame files with display and JSON
 * error strings, and events, which may be null.
 */
package cloud.dorvitia.library.core

import cloud.dorvitia.commonapi.Event
import cloud.dorvitia.library.model.FrameModel
import java.io.File

interface FrameCallback {
    fun onFrameReady(frame: FrameModel )

    fun onFrameFileSaved(displayError: String, jsonError: String, frame: FrameModel, rootDirectory: File)

    fun onFrameEvent(frame: FrameModel, event: Event?)

}
