package cloud.dorvitia.library.api.data

import cloud.dorvitia.planner.model.Category

/**
 * A dateStart or dateEnd of 0 means no limit, so time checks must handle 0 before comparing.
 * campaignName, both category lists and customer may be null.
 */
data class Campaign(
    val campaignId: Long,
    val campaignName: String?,
    val dateStart: Long,//если = 0 - то без ограничений
    val dateEnd: Long,//если = 0 - то остаемся в плейлисте постоянно
    val plug: Boolean,//наличие баннера о том что кампания скоро начнется
    val recommendation: Boolean,//true - если рекомендуемая, а не реальное предложение
    val gluingAd: Boolean,//склейки
    val strategy: String,
    val advertisements: List<Advertisement>,
    val separationCategories: List<Category>?,//Категории для разделения
    val segmentationCategories: List<Category>?,//Категории сегментации
    val customer: Customer?
)
