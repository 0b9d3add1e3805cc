/*
 * Saves a list of ServerCustomVariables as one JSON array in a STRING column for ORMLite fields
 * using this persister. javaToSqlArg writes the whole list as JSON text, and every read path
 * (parseDefaultString, resultToJava, and sqlArgToJava after resultToSqlArg) parses that text
 * through the generic list type. For example, an empty list is stored as "[]" and comes back as an
 * empty list. Null passes through unchanged, so the column holds SQL NULL instead.
 */
package cloud.dorvitia.library.utils.persisters

import cloud.dorvitia.api.server.v1_2.data.ServerCustomVariables
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.BaseDataType
import com.j256.ormlite.support.DatabaseResults
import java.lang.reflect.Type
import java.sql.SQLException

open class ServerKeyValuePersister : BaseDataType {

    private val gson = Gson()

    /**
     * Gson needs the full generic type, because parsing with List::class.java alone would produce
     * untyped map elements instead of ServerCustomVariables, so every read passes this Type.
     */
    private val typeToken: Type = object : TypeToken<List<ServerCustomVariables>>() {}.type

    companion object {

        @JvmStatic
        fun getSingleton() : ServerKeyValuePersister {
            return ServerKeyValuePersister()
        }
    }

    constructor(sqlType: SqlType, classes: Array<Class<*>>) : super(sqlType, classes)

    /**
     * The persister is registered against the raw List class, since the element type is erased at
     * runtime and only typeToken recovers it.
     */
    constructor() : super(SqlType.STRING, arrayOf<Class<*>>(List::class.java))

    override fun parseDefaultString(fieldType: FieldType, defaultStr: String): Any {
        return gson.fromJson(defaultStr, typeToken)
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
            gson.fromJson<List<ServerCustomVariables>>(results.getString(columnPos), typeToken)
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

    @Throws(SQLException::class)
    override fun sqlArgToJava(fieldType: FieldType?, sqlArg: Any?, columnPos: Int): Any? {
        return if (sqlArg != null)
            gson.fromJson<List<ServerCustomVariables>>(sqlArg as String, typeToken)
        else
            null
    }
}
