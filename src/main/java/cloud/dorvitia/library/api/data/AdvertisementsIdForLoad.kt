package cloud.dorvitia.library.api.data

/**
 * Carries only campaign ids and nothing else. The type allows an empty list.
 */
data class AdvertisementsIdForLoad(
    val advertisements: List<Long> //массив из id рекламных кампаний
)
