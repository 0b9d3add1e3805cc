package cloud.dorvitia.library.api.data

/**
 * Each advertisements entry pairs a campaign id with its lastChanged stamp and isOnlyFixed flag.
 */
data class CheckAdvertisementsData(
    val checkSum: String,//контрольная сумма хранимых данных
    val advertisements: List<AdvertisementsControlFields>
)
