/*
 * Keeps a TimeSettingsModel as JSON text in a STRING column for ORMLite fields that name this
 * persister. Saving serializes the object with Gson in javaToSqlArg. Loading parses the column
 * either directly in resultToJava, or from the raw string that resultToSqlArg returns, in
 * sqlArgToJava. A null object and a NULL column map to each other without touching Gson. No column
 * default can be given as text.
 */
package cloud.dorvitia.library.utils.persisters

import cloud.dorvitia.library.model.TimeSettingsModel
import com.google.gson.Gson
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.BaseDataType
import com.j256.ormlite.support.DatabaseResults
import java.sql.SQLException

open class TimeSettingsPersister: BaseDataType {

    private val gson = Gson()

    companion object {

        @JvmStatic
        fun getSingleton() : TimeSettingsPersister {
            return TimeSettingsPersister()
        }
    }

    constructor(sqlType: SqlType, classes: Array<Class<*>>) : super(sqlType, classes)

    constructor() : super(SqlType.STRING, arrayOf<Class<*>>(TimeSettingsModel::class.java))


    /**
     * Any default string declared on the field is refused with an SQLException whatever its
     * content, so fields using this persister cannot carry a default.
     */
    override fun parseDefaultString(fieldType: FieldType, defaultStr: String): Any {
        throw SQLException("Default values for geo point types are not supported")
    }

    @Throws(SQLException::class)
    override fun resultToSqlArg(fieldType: FieldType, results: DatabaseResults, columnPos: Int): Any {
        try {
            return results.getString(columnPos)
        } catch (e: Exception) {
            throw SQLException("Data parsing failed: ${results.getString(columnPos)}")
        }
    }

    @Throws(SQLException::class)
    override fun resultToJava(fieldType: FieldType, results: DatabaseResults, columnPos: Int): Any? {
        return if(results.getString(columnPos) != null)
            gson.fromJson(results.getString(columnPos), TimeSettingsModel::class.java)
        else
            null
    }

    @Throws(SQLException::class)
    override fun javaToSqlArg(fieldType: FieldType?, javaObject: Any?): Any? {
        return if(javaObject != null)
            gson.toJson(javaObject)
        else
            null
    }

    /**
     * sqlArg is expected to be the String returned by resultToSqlArg; any other non-null type
     * fails the cast with a ClassCastException.
     */
    @Throws(SQLException::class)
    override fun sqlArgToJava(fieldType: FieldType?, sqlArg: Any?, columnPos: Int): Any? {
        return if (sqlArg != null)
            gson.fromJson(sqlArg as String, TimeSettingsModel::class.java)
        else
            null
    }
}
