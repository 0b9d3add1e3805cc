/*
 * An ORMLite data type that stores a List<KeyValueData> as JSON text in a STRING column. Gson
 * writes the list as a JSON array and reads it back through a private type token. The raw string
 * passes from resultToSqlArg to sqlArgToJava, or resultToJava parses it directly. A null value
 * stays null both when saved and when loaded.
 */
package cloud.dorvitia.library.utils.persisters

import cloud.dorvitia.library.api.data.KeyValueData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.BaseDataType
import com.j256.ormlite.support.DatabaseResults
import java.lang.reflect.Type
import java.sql.SQLException
import kotlin.jvm.JvmStatic

open class KeyValuePersister : BaseDataType {

    private val gson = Gson()
    /**
     * The generic type token lets Gson produce KeyValueData elements instead of maps. It is fixed
     * per instance.
     */
    private val typeToken: Type = object : TypeToken<List<KeyValueData>>() {}.type

    companion object {
        @JvmStatic
        fun getSingleton(): KeyValuePersister = KeyValuePersister()
    }

    constructor(sqlType: SqlType, classes: Array<Class<*>>) : super(sqlType, classes)

    /**
     * Declares a STRING column bound to the List class.
     */
    constructor() : this(SqlType.STRING, arrayOf<Class<*>>(List::class.java))


    override fun parseDefaultString(fieldType: FieldType, defaultStr: String): Any {
        return gson.fromJson<List<KeyValueData>>(defaultStr, typeToken)
    }

    /**
     * Returns the column text as is. Parsing waits for sqlArgToJava.
     */
    override fun resultToSqlArg(fieldType: FieldType, results: DatabaseResults, columnPos: Int): Any {
        try {
            return results.getString(columnPos)
        } catch (e: Exception) {
            throw SQLException("Data parsing failed: ${results.getString(columnPos)}")
        }
    }

    /**
     * NULL in the column gives null, not an empty list, so callers must handle a missing list.
     */
    override fun resultToJava(fieldType: FieldType, results: DatabaseResults, columnPos: Int): Any? {
        return if (results.getString(columnPos) != null)
            gson.fromJson<List<KeyValueData>>(results.getString(columnPos), typeToken)
        else
            null
    }

    /**
     * A non-null list is written as its JSON array, for example an empty list becomes "[]".
     */
    override fun javaToSqlArg(fieldType: FieldType?, javaObject: Any?): Any? {
        return if (javaObject != null)
            gson.toJson(javaObject)
        else
            null
    }

    override fun sqlArgToJava(fieldType: FieldType?, sqlArg: Any?, columnPos: Int): Any? {
        return if (sqlArg != null)
            // sqlArg must be the String column value that resultToSqlArg returned.
            gson.fromJson<List<KeyValueData>>(sqlArg as String, typeToken)
        else
            null
    }

}
