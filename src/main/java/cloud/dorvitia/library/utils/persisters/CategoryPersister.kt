/*
 * An ORMLite data type that stores a List<Category> as JSON text in a STRING column. Writes go
 * through javaToSqlArg, which serializes with Gson. Reads take the raw string in resultToSqlArg
 * and parse it back in sqlArgToJava, or parse directly in resultToJava, using the shared type
 * token. A missing value is read back as an empty list rather than null.
 */
package cloud.dorvitia.library.utils.persisters

import cloud.dorvitia.planner.model.Category
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.BaseDataType
import com.j256.ormlite.support.DatabaseResults
import java.lang.reflect.Type
import java.sql.SQLException
import kotlin.jvm.JvmStatic

open class CategoryPersister : BaseDataType {

    private val gson = Gson()
    /**
     * The TypeToken keeps the Category element type, so Gson builds Category objects instead of
     * generic maps. This is a public var, so reassigning it changes parsing for this instance.
     */
    var type: Type = object : TypeToken<List<Category>>() {}.type

    companion object {
        /**
         * ORMLite looks up a static getSingleton on persister classes. This one returns a new
         * instance on each call.
         */
        @JvmStatic
        fun getSingleton(): CategoryPersister = CategoryPersister()
    }

    constructor(sqlType: SqlType, classes: Array<Class<*>>) : super(sqlType, classes)

    /**
     * Declares a STRING column bound to the List class.
     */
    constructor() : this(SqlType.STRING, arrayOf<Class<*>>(List::class.java))


    override fun parseDefaultString(fieldType: FieldType, defaultStr: String): Any {
        return gson.fromJson<List<Category>>(defaultStr, type)
    }

    /**
     * Returns the column text unchanged. Conversion to objects happens later, in sqlArgToJava.
     */
    override fun resultToSqlArg(fieldType: FieldType, results: DatabaseResults, columnPos: Int): Any {
        try {
            return results.getString(columnPos)
        } catch (e: Exception) {
            throw SQLException("Data parsing failed: ${results.getString(columnPos)}")
        }
    }

    /**
     * A NULL column yields an empty list, so readers of this field do not get null.
     */
    override fun resultToJava(fieldType: FieldType, results: DatabaseResults, columnPos: Int): Any? {
        return if (results.getString(columnPos) != null)
            gson.fromJson<List<Category>>(results.getString(columnPos), type)
        else
            listOf<Category>()
    }

    /**
     * A non-null list becomes its JSON array text, for example two categories become "[{…},{…}]".
     */
    override fun javaToSqlArg(fieldType: FieldType?, javaObject: Any?): Any? {
        return if (javaObject != null)
            gson.toJson(javaObject)
        else
            listOf<Category>()
    }

    override fun sqlArgToJava(fieldType: FieldType?, sqlArg: Any?, columnPos: Int): Any? {
        return if (sqlArg != null)
            // sqlArg is expected to be the String that resultToSqlArg produced.
            gson.fromJson<List<Category>>(sqlArg as String, type)
        else
            listOf<Category>()
    }

}
