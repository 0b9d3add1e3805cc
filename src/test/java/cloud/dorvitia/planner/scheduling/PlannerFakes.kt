package cloud.dorvitia.planner.scheduling

import cloud.dorvitia.planner.model.Advertisement
import cloud.dorvitia.planner.model.AdvertisementWithNeedLoadSign
import cloud.dorvitia.planner.model.Campaign
import cloud.dorvitia.planner.model.FixedPlaylist
import cloud.dorvitia.planner.model.GeoPosition
import cloud.dorvitia.planner.model.Impression
import cloud.dorvitia.planner.model.PlaylistSlot
import cloud.dorvitia.planner.model.PlaylistSlotType

/**
 * In-memory stand-in for the library's ORMLite-backed repositories (ScheduleFixedPlaylists,
 * PlaylistScheduleResolver): fixed campaigns, one plug campaign, ads by id and a server media plan.
 */
class FakeRepository<T>(
    override val playlists: List<T> = emptyList(),
    override val fallbackPlaylist: T? = null,
    ads: List<Advertisement> = emptyList(),
    private val campaigns: List<Campaign> = emptyList(),
    private val plug: Campaign? = null,
    private val mediaPlan: Array<Long>? = null
) : PlaylistRepository<T, GeoPosition> {
    private val adsById = ads.associateBy { it.id }
    val loadRequests = mutableListOf<Long>()

    override fun findCampaigns(time: Long, position: GeoPosition?) = campaigns
    override fun getCurrentCampaign() = plug
    override fun findAdvertisements(position: GeoPosition) = emptyList<Advertisement>()
    override fun getAdvertisementNeedingLoad(adId: Long) = AdvertisementWithNeedLoadSign(adsById[adId], false)
    override fun updateState(adId: Long, needLoad: Boolean) {
        loadRequests += adId
    }
    override fun selectResult(adId: Long, position: GeoPosition?, skipRecommendation: Boolean): SelectionResult =
        PrimarySelection(adsById[adId])
    override fun getPeriodHistory(time: Long) = mediaPlan?.let { Pair<Long?, Array<Long>>(null, it) }
    override fun getCurrentTime() = 0L
    override fun hardLoadAdvertisement(adId: Long) {}
}

/** 2024-01-01T00:00Z; every campaign runs for that whole day. */
const val DAY = 1_704_067_200_000L
const val T0 = DAY + 3_600_000L
const val SEC = 1000L

fun ad(id: Long, campaign: Long = 0, durationMs: Long = 10 * SEC) = Advertisement(id, campaign, durationMs, 1, "common", null)

/** Limit count chosen so the campaign plays [perMinute] times (glued blocks, with [gluing]) in each 60 s window. */
fun campaign(id: Long, perMinute: Int, ads: List<Advertisement>, limit: Int = 100, gluing: Boolean = false) =
    Campaign(id, DAY, DAY + 86_400_000L, limit, 0, ads, 1440L * perMinute * (if (gluing) ads.size else 1), gluing)

fun plug(vararg ads: Advertisement) = Campaign(900, DAY, DAY + 86_400_000L, 0, 0, ads.toList(), 0)

fun fixed(adId: Long) = PlaylistSlot(PlaylistSlotType.fixed, adId)

fun fixedPlaylist(id: Long, start: Long, end: Long, vararg slots: PlaylistSlot) = FixedPlaylist(id, start, end, 0, slots.toMutableList())

/** The planner DisplayManager builds for a "no_repeat" schedule. */
fun fixedPlanner(repository: FakeRepository<FixedPlaylist>) = FixedPlaylistPlanner<GeoPosition>(0, repository, PlannerDataHolder())

/** A "no_repeat" planner whose only playlist is the fallback one made of [slots]. */
fun slotPlanner(
    vararg slots: PlaylistSlot,
    ads: List<Advertisement> = emptyList(),
    campaigns: List<Campaign> = emptyList(),
    plug: Campaign? = null
) = fixedPlanner(FakeRepository(fallbackPlaylist = fixedPlaylist(1, 0, 0, *slots), ads = ads, campaigns = campaigns, plug = plug))

fun Planner<GeoPosition>.play(vararg times: Long): List<Impression> = times.map { nextImpression(it, null, false) }

fun Impression.brief() = "$id $type slot $playlistSlotIndex ${duration}ms"
