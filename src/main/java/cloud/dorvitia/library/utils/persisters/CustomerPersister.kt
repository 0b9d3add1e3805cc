/*
 * An ORMLite data type that stores one Customer as JSON text in a STRING column. Gson serializes
 * on write and parses on read. The raw column string moves from resultToSqlArg to sqlArgToJava,
 * while resultToJava parses in a single step. Unlike the list persisters, a null value stays null
 * in both directions.
 */
package cloud.dorvitia.library.utils.persisters

import cloud.dorvitia.library.api.data.Customer
import com.google.gson.Gson
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.BaseDataType
import com.j256.ormlite.support.DatabaseResults
import java.sql.SQLException
import kotlin.jvm.JvmStatic

open class CustomerPersister : BaseDataType {

    private val gson = Gson()

    companion object {
        @JvmStatic
        fun getSingleton(): CustomerPersister = CustomerPersister()
    }

    constructor(sqlType: SqlType, classes: Array<Class<*>>) : super(sqlType, classes)

    /**
     * Declares a STRING column bound to the Customer class.
     */
    constructor() : this(SqlType.STRING, arrayOf<Class<*>>(Customer::class.java))


    override fun parseDefaultString(fieldType: FieldType, defaultStr: String): Any {
        return gson.fromJson<Customer>(defaultStr, Customer::class.java)
    }

    /**
     * Hands the stored JSON text through unparsed. sqlArgToJava turns it into a Customer.
     */
    override fun resultToSqlArg(fieldType: FieldType, results: DatabaseResults, columnPos: Int): Any {
        try {
            return results.getString(columnPos)
        } catch (e: Exception) {
            throw SQLException("Data parsing failed: ${results.getString(columnPos)}")
        }
    }

    /**
     * A NULL column reads back as a null Customer.
     */
    override fun resultToJava(fieldType: FieldType, results: DatabaseResults, columnPos: Int): Any? {
        return if (results.getString(columnPos) != null)
            gson.fromJson(results.getString(columnPos), Customer::class.java)
        else
            null
    }

    /**
     * A Customer object is written as a single JSON object, and null is written as SQL NULL.
     */
    override fun javaToSqlArg(fieldType: FieldType?, javaObject: Any?): Any? {
        return if (javaObject != null)
            gson.toJson(javaObject)
        else
            null
    }

    override fun sqlArgToJava(fieldType: FieldType?, sqlArg: Any?, columnPos: Int): Any? {
        return if (sqlArg != null)
            // The argument is cast to String because resultToSqlArg supplies the column text.
            gson.fromJson(sqlArg as String, Customer::class.java)
        else
            null
    }

}
