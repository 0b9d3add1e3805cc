/*
 * Gives Gson the full generic type of a frame-id-keyed OtsConfig map.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.library.model.OtsConfig
import com.google.gson.reflect.TypeToken

class ConfigMapTypeToken : TypeToken<HashMap<Long, OtsConfig>>()
