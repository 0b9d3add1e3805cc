package cloud.dorvitia.library.api.data

/**
 * count is its own field and is not computed from list, so it may differ from list.size.
 */
data class AdvertisementsNew(
    val time: Long, //время на сервере в unix timestamp
    val count: Long, //количество материалов в ответе
    val list: List<Campaign>
)
