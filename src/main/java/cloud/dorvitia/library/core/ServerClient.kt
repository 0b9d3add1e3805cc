/*
 * Client contract that sends OTS metrics per frame and fetches a ServerResponse for status, a
 * frame or a trigger, returning each as a plain value.
 */
package cloud.dorvitia.library.core

import cloud.dorvitia.library.api.data.OtsMetricData
import cloud.dorvitia.library.model.ServerResponse
import cloud.dorvitia.library.model.Trigger

interface ServerClient {
    fun sendMetric(metric: OtsMetricData, frameId: Long)
    fun fetchStatus(): ServerResponse
    fun fetchResponse(frameId: Long): ServerResponse
    fun requestWithTrigger(frameId: Long, trigger: Trigger): ServerResponse
}
