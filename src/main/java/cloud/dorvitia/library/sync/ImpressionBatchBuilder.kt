/*
 * Turns a batch of stored impression models into upload payloads. Models are grouped by
 * advertisement id, and each group becomes one Impression holding one GeoEvent per model. The
 * original model list travels along in the emitted pair, so later steps can mark exactly those
 * models as uploaded. An empty input emits nothing.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.api.data.Additional
import cloud.dorvitia.library.api.data.CotImpression
import cloud.dorvitia.library.api.data.GeoEvent
import cloud.dorvitia.library.api.data.Impression
import cloud.dorvitia.library.api.data.MediaMetria
import cloud.dorvitia.library.api.data.Programmatic
import cloud.dorvitia.library.model.ImpressionModel
import cloud.dorvitia.library.model.ImpressionType
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal object ImpressionBatchBuilder :
    Function<List<ImpressionModel>, ObservableSource<Pair<List<Impression>, List<ImpressionModel>>>> {
    /**
     * groupBy keeps the first-seen order of ids: input [A1, B1, A2] gives A:[A1, A2] and then
     * B:[B1]. The ots fields are read null-safely, so a model without ots still gets a
     * MediaMetria, filled with nulls.
     */
    override fun apply(t: List<ImpressionModel>): ObservableSource<Pair<List<Impression>, List<ImpressionModel>>> =
        t.groupBy { it.advertisementId }
            .map { (advertisementId, listByAdvId) ->
                Impression(advertisementId, listByAdvId.map { impression ->
                    GeoEvent(
                        frameId = impression.frameId,
                        time = impression.time,
                        position = impression.position,
                        duration = impression.duration,
                        additional = when (impression.type) {
                            // Only programmatic impressions carry Additional data. A CotImpression
                            // is built only when cotType is set, and then reqId must be non-null
                            // and parse as a Long.
                            ImpressionType.programmatic -> Additional(
                                Programmatic(
                                    impression.reqId,
                                    impression.programmaticType,
                                    impression.programmaticId,
                                    impression.vdoohTranslationId,
                                    impression.cotType?.let { CotImpression(impression.reqId!!.toLong(), it) }
                                )
                            )
                            else -> null
                        },
                        mediametria = MediaMetria(
                            impression.ots?.count,
                            impression.ots?.macAddresses,
                            impression.ots?.peoples
                        ),
                        gid = impression.uuid,
                        variables = impression.variables
                    )
                }
                )
            }
            .toList()
            .run {
                // An empty input produces no groups, so the step completes without emitting
                // instead of posting an empty batch.
                if (isEmpty()) Observable.empty()
                else Observable.just(Pair(this, t))
            }
}
