/*
 * Immutable trigger; timeout and onCompleteURL may be null.
 */
package cloud.dorvitia.library.model

data class Trigger (
    @JsonRequired val trigger:String,
    @JsonRequired val type: TriggerType,
    val timeout:Long?,
    val onCompleteURL:String?
)
