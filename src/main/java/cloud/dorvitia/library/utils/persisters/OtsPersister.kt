/*
 * Stores an OtsMetricData value as JSON text in a single STRING column, for ORMLite fields that
 * name this class as their persister. On save, javaToSqlArg serializes the object with the class's
 * Gson instance. On load, resultToJava parses the column directly; alternatively, resultToSqlArg
 * returns the raw string and sqlArgToJava parses it. A null object is written as SQL NULL, and a
 * NULL column is read back as null without reaching Gson.
 */
package cloud.dorvitia.library.utils.persisters

import cloud.dorvitia.library.api.data.OtsMetricData
import com.google.gson.Gson
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.BaseDataType
import com.j256.ormlite.support.DatabaseResults
import java.sql.SQLException

open class OtsPersister : BaseDataType{

    private val gson = Gson()

    companion object {

        // ORMLite looks up this static method when the class is given as a field's persister;
        // every call builds a fresh instance.
        @JvmStatic
        fun getSingleton() : OtsPersister {
            return OtsPersister()
        }
    }

    constructor(sqlType: SqlType, classes: Array<Class<*>>) : super(sqlType, classes)

    constructor() : super(SqlType.STRING, arrayOf<Class<*>>(OtsMetricData::class.java))

    override fun parseDefaultString(fieldType: FieldType, defaultStr: String): Any {
        return gson.fromJson(defaultStr, OtsMetricData::class.java)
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
            gson.fromJson(results.getString(columnPos), OtsMetricData::class.java)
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
            gson.fromJson(sqlArg as String, OtsMetricData::class.java)
        else
            null
    }
}
