/*
 * Keeps a Position in a STRING column as its Gson JSON form, so ORMLite can save and load it like
 * a plain text field. Saving goes through javaToSqlArg, which turns the object into JSON. Loading
 * parses the column text either in resultToJava or, after resultToSqlArg hands back the raw
 * string, in sqlArgToJava. Null values skip Gson both ways, so an absent Position is stored as SQL
 * NULL rather than as JSON text.
 */
package cloud.dorvitia.library.utils.persisters

import cloud.dorvitia.api.server.v1_2.data.Position
import com.google.gson.Gson
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.BaseDataType
import com.j256.ormlite.support.DatabaseResults
import java.sql.SQLException

open class PositionPersister : BaseDataType {

    private val gson = Gson()

    companion object {

        @JvmStatic
        fun getSingleton() : PositionPersister {
            return PositionPersister()
        }
    }

    constructor(sqlType: SqlType, classes: Array<Class<*>>) : super(sqlType, classes)

    constructor() : super(SqlType.STRING, arrayOf<Class<*>>(Position::class.java))

    /**
     * A field default must be written as a JSON object that Gson can map onto Position; malformed
     * text makes Gson throw here.
     */
    override fun parseDefaultString(fieldType: FieldType, defaultStr: String): Any {
        return gson.fromJson(defaultStr, Position::class.java)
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
            gson.fromJson(results.getString(columnPos), Position::class.java)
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
            gson.fromJson(sqlArg as String, Position::class.java)
        else
            null
    }
}
