package cloud.dorvitia.library.api.data

/**
 * Entry used in CheckAdvertisementsData. lastChanged is a unix timestamp, so compare it only with
 * values in the same unit.
 */
data class AdvertisementsControlFields(
    val id: Long, //id рекламной кампании
    val lastChanged: Long, //дата последнего изменения. unix timestamp.
    val isOnlyFixed: Boolean, //если true - то значит эта реклама привязана к определеному шлейфу
)
