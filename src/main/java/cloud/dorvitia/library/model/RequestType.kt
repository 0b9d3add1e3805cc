package cloud.dorvitia.library.model

/**
 * Request body encodings: JSON text or a URL-encoded form.
 */
enum class RequestType {
    TEXT_JSON,
    FORM_URL_ENCODED
}
