/*
 * Opens an ORMLite-backed SQLite database, brings its schema to DB_VERSION, and then exposes one
 * DAO per table as public fields. initialize drives the whole flow: it registers custom field
 * persisters, calls updateDatabase, runs VACUUM, and only then builds the DAOs. The schema version
 * is stored twice, as the dbVersion row in app_config and in a version file at dbVersionPath.
 * detectDbVersion reconciles the two copies and chooses between creating, recreating or stepwise
 * upgrading the tables. Each step borrows its own connection from the shared ConnectionSource and
 * releases it in a finally block.
 */
package cloud.dorvitia.library.sync

import cloud.dorvitia.commonapi.constants.DeviceType
import cloud.dorvitia.library.LibraryFactory
import cloud.dorvitia.library.model.AdvertisementDao
import cloud.dorvitia.library.model.AdvertisementModel
import cloud.dorvitia.library.model.AdvertisementVariablesDao
import cloud.dorvitia.library.model.AdvertisementVariablesModel
import cloud.dorvitia.library.model.AdvertisementsShowOptionsDao
import cloud.dorvitia.library.model.AdvertisementsShowOptionsModel
import cloud.dorvitia.library.model.CampaignDao
import cloud.dorvitia.library.model.CampaignModel
import cloud.dorvitia.library.model.CotTimeSettingsDao
import cloud.dorvitia.library.model.CotTimeSettingsModel
import cloud.dorvitia.library.model.FileDao
import cloud.dorvitia.library.model.FileModel
import cloud.dorvitia.library.model.FrameAdvertisementDao
import cloud.dorvitia.library.model.FrameAdvertisementModel
import cloud.dorvitia.library.model.FrameDao
import cloud.dorvitia.library.model.FrameModel
import cloud.dorvitia.library.model.ImpressionDao
import cloud.dorvitia.library.model.ImpressionLimitsDao
import cloud.dorvitia.library.model.ImpressionLimitsModel
import cloud.dorvitia.library.model.ImpressionModel
import cloud.dorvitia.library.model.ImpressionPlaylistDao
import cloud.dorvitia.library.model.ImpressionPlaylistsModel
import cloud.dorvitia.library.model.MediaAdvFrameDao
import cloud.dorvitia.library.model.MediaAdvFrameModel
import cloud.dorvitia.library.model.MediaDao
import cloud.dorvitia.library.model.MediaModel
import cloud.dorvitia.library.model.PlanningResultDao
import cloud.dorvitia.library.model.PlanningResultModel
import cloud.dorvitia.library.model.PlaylistScheduleDao
import cloud.dorvitia.library.model.PlaylistScheduleModel
import cloud.dorvitia.library.model.PlaylistSlotDao
import cloud.dorvitia.library.model.PlaylistSlotModel
import cloud.dorvitia.library.model.ReserveCotBBDODao
import cloud.dorvitia.library.model.ReserveCotBBDOModel
import cloud.dorvitia.library.model.ScheduleDataDao
import cloud.dorvitia.library.model.ScheduleDataModel
import cloud.dorvitia.library.model.ScheduleFrameDao
import cloud.dorvitia.library.model.ScheduleFrameModel
import cloud.dorvitia.library.model.SharedDataDao
import cloud.dorvitia.library.model.SharedDataModel
import cloud.dorvitia.library.model.TimeSettingsDao
import cloud.dorvitia.library.model.TimeSettingsModel
import cloud.dorvitia.library.model.WebVariablesDao
import cloud.dorvitia.library.model.WebVariablesModel
import cloud.dorvitia.library.utils.FileUtils
import cloud.dorvitia.library.utils.persisters.CategoryPersister
import cloud.dorvitia.library.utils.persisters.CustomerPersister
import cloud.dorvitia.library.utils.persisters.KeyValuePersister
import cloud.dorvitia.library.utils.persisters.OtsPersister
import cloud.dorvitia.library.utils.persisters.PositionPersister
import cloud.dorvitia.library.utils.persisters.ServerKeyValuePersister
import cloud.dorvitia.library.utils.persisters.TimeSettingsPersister

import com.j256.ormlite.dao.ReferenceObjectCache
import com.j256.ormlite.field.DataPersisterManager
import com.j256.ormlite.field.FieldType
import com.j256.ormlite.stmt.StatementBuilder
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.support.DatabaseConnection
import com.j256.ormlite.table.TableUtils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Needs initialize to be called once before any DAO field is read. Every table operation goes
 * through the injected connectionSource, and dbVersionPath names the file that mirrors the schema
 * version.
 */
class DatabaseManager(private val connectionSource: ConnectionSource, private var dbVersionPath: String) {

    // SharedData
    lateinit var advertisementDao: AdvertisementDao
    /**
     * Like every lateinit DAO in this class, this is assigned only at the end of a successful
     * initialize. Reading it earlier, or after initialize threw, raises
     * UninitializedPropertyAccessException.
     */
    lateinit var impressionPlaylistDao: ImpressionPlaylistDao
    lateinit var playlistSlotDao: PlaylistSlotDao //intern playlists
    lateinit var impressionDao: ImpressionDao
    lateinit var sharedDao: SharedDataDao
    lateinit var timeSettingsDao: TimeSettingsDao
    lateinit var playlistScheduleDao: PlaylistScheduleDao //schedule playlists
    lateinit var advertisementsShowOptionsDao: AdvertisementsShowOptionsDao
    lateinit var campaignsDao: CampaignDao
    lateinit var impressionLimitsDao: ImpressionLimitsDao
    // Schedules
    lateinit var frameDao: FrameDao
    lateinit var frameAdvertisementDao: FrameAdvertisementDao
    lateinit var scheduleFrameDao: ScheduleFrameDao
    lateinit var scheduleDataDao: ScheduleDataDao
    lateinit var planningResultDao: PlanningResultDao
    lateinit var reserveCotBBDODao: ReserveCotBBDODao
    lateinit var cotTimeSettingsDao: CotTimeSettingsDao
    // Media and files
    lateinit var mediaDao: MediaDao
    lateinit var mediaAdvFrameDao: MediaAdvFrameDao
    lateinit var fileDao: FileDao
    // Web variables
    lateinit var webVariablesDao: WebVariablesDao
    lateinit var advertisementVariablesDao: AdvertisementVariablesDao

    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    companion object {
        // Target schema version, written to app_config and the version file on create, recreate
        // and upgrade. Raising it needs a matching "oldVersion < N" block in upgradeDatabase, and
        // any new model must also be added to createTables and recreateTables.
        internal const val DB_VERSION = 35
    }

    /**
     * Writes only the file copy; callers that change the schema also update app_config or insert
     * into it, so both copies stay equal.
     */
    private fun saveDbVersionToFile(version: Int) {
        logger.debug("saveDbVersionToFile {}", version)
        FileUtils.writeVersionToFile(dbVersionPath, version)
    }

    /**
     * Any failure to read the file propagates to detectDbVersion, which catches it and then falls
     * back to the app_config table.
     */
    private fun readDbVersionFromFile() = FileUtils.readVersionFromFile(dbVersionPath)

    /**
     * The order is fixed. Persisters come first, then schema update, then vacuum, then DAOs, so
     * every DAO is built against a finished schema. Any exception is logged and rethrown, and in
     * that case none of the DAO fields are assigned.
     */
    fun initialize() {
        try {

            // The custom persisters must be registered before TableUtils creates tables from the
            // model classes or DAOs are built, so that fields of those custom types can be mapped.
            DataPersisterManager.registerDataPersisters(PositionPersister.getSingleton())
            DataPersisterManager.registerDataPersisters(OtsPersister.getSingleton())
            DataPersisterManager.registerDataPersisters(TimeSettingsPersister.getSingleton())
            DataPersisterManager.registerDataPersisters(CategoryPersister.getSingleton())
            DataPersisterManager.registerDataPersisters(KeyValuePersister.getSingleton())
            DataPersisterManager.registerDataPersisters(ServerKeyValuePersister.getSingleton())
            DataPersisterManager.registerDataPersisters(CustomerPersister.getSingleton())
            //update db schema
            updateDatabase()
            // VACUUM runs only after the schema is settled, so it also compacts space freed by
            // migrations that dropped or rebuilt tables.
            vacuumDatabase()

            // DAOs are created after updateDatabase, so each one maps onto tables that already
            // exist in their current shape.
            sharedDao = SharedDataDao(connectionSource)
            advertisementDao = AdvertisementDao(connectionSource)
            impressionPlaylistDao = ImpressionPlaylistDao(connectionSource)
            impressionDao = ImpressionDao(connectionSource)
            timeSettingsDao = TimeSettingsDao(connectionSource)
            playlistSlotDao = PlaylistSlotDao(connectionSource)
            playlistScheduleDao = PlaylistScheduleDao(connectionSource)
            advertisementsShowOptionsDao = AdvertisementsShowOptionsDao(connectionSource)
            campaignsDao = CampaignDao(connectionSource)
            impressionLimitsDao = ImpressionLimitsDao(connectionSource)

            frameDao = FrameDao(connectionSource)
            frameAdvertisementDao = FrameAdvertisementDao(connectionSource)
            scheduleFrameDao = ScheduleFrameDao(connectionSource)
            scheduleDataDao = ScheduleDataDao(connectionSource)
            planningResultDao = PlanningResultDao(connectionSource)
            reserveCotBBDODao = ReserveCotBBDODao(connectionSource)
            cotTimeSettingsDao = CotTimeSettingsDao(connectionSource)

            mediaDao = MediaDao(connectionSource)
            fileDao = FileDao(connectionSource)
            webVariablesDao = WebVariablesDao(connectionSource)
            advertisementVariablesDao = AdvertisementVariablesDao(connectionSource)
            mediaAdvFrameDao = MediaAdvFrameDao(connectionSource)

        } catch (e: Exception) {
            // Rethrowing makes a failed schema check or DAO setup stop the caller instead of
            // leaving a half-initialized manager.
            logger.error("Could not initialize database.", e)
            throw e
        }

    }

    /**
     * Uses its own read-write connection, separate from the one used by updateDatabase, and
     * rethrows after logging so initialize fails too.
     */
    private fun vacuumDatabase() {
        logger.trace("Executing vacuum")
        var connection: DatabaseConnection? = null
        try {
            connection = connectionSource.readWriteConnection
            // The -1 passes ORMLite's default result flags. VACUUM rebuilds the whole database
            // file.
            connection.executeStatement("VACUUM;", -1)
        } catch (e: Exception) {
            logger.error("Unable to call vacuum.", e)
            throw e
        } finally {
            if (connection != null) {
                connectionSource.releaseConnection(connection)
            }
        }
    }

    /**
     * Picks one of three paths from detectDbVersion. A result of 0 creates all tables, -1 drops
     * and recreates them, and a positive value below DB_VERSION upgrades step by step. A version
     * equal to or above DB_VERSION, and any negative value other than -1, leave the schema
     * untouched.
     */
    private fun updateDatabase() {
        // Called before the read-write connection is taken. detectDbVersion borrows and releases
        // its own read-only connection.
        val version = detectDbVersion()
        var connection: DatabaseConnection? = null
        try {
            connection = connectionSource.readWriteConnection
            // Inserts rather than updates the version, because a fresh schema has no dbVersion row
            // yet. The insert needs an app_config table to exist once createTables returns.
            if (version == 0) {
                logger.info("Creating database. Version: {}", DB_VERSION)
                createTables()
                insertDbVersion(connection) //init db version
            } else if (version == -1) {
                logger.info("Recreating database. Version: {}", DB_VERSION)
                recreateTables()
                insertDbVersion(connection) //init db version
            } else if (version > 0) { //update db if applicable
                logger.debug("Current db version {}", version)
                if (version < DB_VERSION) {
                    logger.info("Updating database. New version: {}", DB_VERSION)
                    upgradeDatabase(connection, version, DB_VERSION)
                    // The table row is written only after every migration step has succeeded; an
                    // exception in upgradeDatabase skips it and is rethrown.
                    saveDbVersionToTable(connection, DB_VERSION)
                }
            }
        } catch (e: Exception) {
            logger.error("Could not check and update database", e)
            throw e
        } finally {
            if (connection != null) {
                connectionSource.releaseConnection(connection)
            }
        }
    }

    /*
    *  0 - where is no db file yet
    * -1 - db file exists but have problems and need to be recreated
    *  >0 - db file exists
    * */
    private fun detectDbVersion(): Int {
        // Starts at -1, so a missing or unreadable version file combined with an existing
        // app_config table that has no dbVersion row ends in the recreate path.
        var version = -1
        try {
            // Whatever integer the file holds is kept, even zero or negative. It is used as the
            // result only if it is positive and the device is not Android, or if the table lookup
            // finds no row.
            version = readDbVersionFromFile()
            logger.info("DB version loaded from file: {}", version)
        } catch (e: Exception) {
            logger.info("No version file found at {}", dbVersionPath)
        }

        // Off Android, a positive file value is trusted without opening the database. On Android
        // the table is always consulted, so a stale file cannot hide the real schema version.
        if (version > 0 && LibraryFactory.deviceType != DeviceType.ANDROID)
            return version

        var connection: DatabaseConnection? = null
        try {
            // Only a read-only connection is needed here, since this method writes only to the
            // version file.
            connection = connectionSource.readOnlyConnection

            // No app_config table means a database that was never set up, so 0 is returned even if
            // the file held a positive number. That file value is then ignored and the file is not
            // rewritten.
            if (!connection.isTableExists("app_config")) {
                version = 0
            } else {
                //if table exist then try to read db version from table
                val statement = connection.compileStatement("SELECT value FROM app_config WHERE key=\"dbVersion\"", StatementBuilder.StatementType.SELECT_RAW, arrayOf(), -1)
                try {
                    val results = statement.runQuery(ReferenceObjectCache(true))
                    // Only the first matching row is read. If no row matches, version keeps the
                    // value from the file, or -1.
                    if (results.first()) {
                        val storageVersion = results.getInt(0)
                        logger.debug("appConfig table version value {}", storageVersion)
                        results.close()
                        version = storageVersion
                    }
                } finally {
                    // closing the statement also closes its results when no row was read
                    statement.closeQuietly()
                }
            }
        } finally {
            if (connection != null) {
                connectionSource.releaseConnection(connection)
            }
        }

        // Rewrites the file so it matches the table value. Example: on Android, a file holding 30
        // and a row holding 35 give 35, and the file becomes 35.
        if (version > 0)
            saveDbVersionToFile(version) //actualise version file

        return version
    }

    /**
     * An UPDATE changes nothing if the dbVersion row is missing, yet the file is still rewritten
     * afterwards, so the two copies can then differ.
     */
    private fun saveDbVersionToTable(connection: DatabaseConnection, version: Int) {
        connection.update("UPDATE app_config SET value = \"$version\"  WHERE key = \"dbVersion\";", arrayOf(), arrayOf())
        saveDbVersionToFile(version) //actualise version file
    }

    /**
     * Migrations are cumulative. Every block whose guard matches oldVersion runs in ascending
     * order on the same connection. Later blocks rely on columns added by earlier ones, for
     * example block 27 copies slots_model.duration, which block 17 adds. TableUtils calls use
     * connectionSource instead of the passed connection.
     */
    private fun upgradeDatabase(connection: DatabaseConnection, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 11) {
            logger.debug("Add duration column in impression table")
            connection.update("ALTER TABLE impression ADD COLUMN duration BIGINT;", arrayOf(), arrayOf())
        }
        if (oldVersion < 12) {
            migrateToVersion12(connection)
        }
        if (oldVersion < 13) {
            logger.debug("Add column gluingAd to campaigns table")
            migrateToVersion13(connection)
        }
        if (oldVersion < 14) {
            logger.debug("Add column campaignWeight to advertisement table")
            migrateToVersion14(connection)
        }
        // Only an exact start at version 14 triggers this full drop and recreate. Starting below
        // 14 skips it, and version 15 has no block of its own. Every block from 16 onward still
        // runs afterwards.
        if (oldVersion == 14) {
            logger.debug("Recreate tables")
            recreateTables()
        }
        if (oldVersion < 16) {
            logger.debug("db update, new version 16")
            migrateToVersion16(connection)
        }
        if (oldVersion < 17) {
            logger.debug("db update, new version 17")
            migrateToVersion17(connection)
        }
        if (oldVersion < 18) {
            logger.debug("db update, new version 18")
            migrateToVersion18(connection)
        }
        if (oldVersion < 19) {
            logger.debug("db update, new version 19")
            migrateToVersion19(connection)
        }
        if (oldVersion < 20) {
            logger.debug("db update, new version 20")
            migrateToVersion20(connection)
        }
        if (oldVersion < 21) {
            logger.debug("db update, new version 21")
            migrateToVersion21(connection)
        }
        if (oldVersion < 22) {
            logger.debug("db update, new version 22")
            // The planning result table is created from its model class, not with hand-written
            // SQL.
            TableUtils.createTable(connectionSource, PlanningResultModel::class.java)
        }
        if (oldVersion < 23) {
            connection.update("ALTER TABLE impression ADD reqId VARCHAR DEFAULT NULL;", arrayOf(), arrayOf())
            connection.update("ALTER TABLE impression ADD programmaticType VARCHAR DEFAULT NULL;", arrayOf(), arrayOf())
            connection.update("ALTER TABLE impression ADD programmaticId bigint DEFAULT NULL;", arrayOf(), arrayOf())
            // These four tables are dropped with plain DROP TABLE, with no IF EXISTS, so this
            // block expects all of them to be present.
            connection.update("DROP TABLE sot_short;", arrayOf(), arrayOf())
            connection.update("DROP TABLE sot_reserve;", arrayOf(), arrayOf())
            connection.update("DROP TABLE sot_reserve_last_id;", arrayOf(), arrayOf())
            connection.update("DROP TABLE sot_reserve_adv;", arrayOf(), arrayOf())
        }
        if (oldVersion < 24) {
            connection.update("ALTER TABLE impression ADD vdoohTranslationId VARCHAR DEFAULT NULL;", arrayOf(), arrayOf())
        }
        if (oldVersion < 25) {
            connection.update("ALTER TABLE advertisement ADD programmaticProvider VARCHAR DEFAULT NULL;", arrayOf(), arrayOf())
            connection.update("ALTER TABLE impression ADD cotType VARCHAR DEFAULT NULL;", arrayOf(), arrayOf())
            TableUtils.createTable(connectionSource, ReserveCotBBDOModel::class.java)
            TableUtils.createTable(connectionSource, CotTimeSettingsModel::class.java)
        }
        if (oldVersion < 26) {
            connection.update("ALTER TABLE impression ADD ots VARCHAR DEFAULT NULL;", arrayOf(), arrayOf())
        }

        if (oldVersion < 27) {
            // Rebuild slots table and convert durations to milliseconds
            connection.update("ALTER TABLE slots_model RENAME TO slots_model_temp", arrayOf(), arrayOf())
            // The table is rebuilt by rename, create, copy and drop. This gives slots_model a
            // fixed column list, with duration as BIGINT, while keeping every row and its id.
            connection.update("""
                create table slots_model
                    (
                        id BIGINT
                            primary key,
                        type VARCHAR,
                        advertisement BIGINT,
                        weight INTEGER,
                        playlistID BIGINT,
                        lastUpdated BIGINT,
                        duration BIGINT
                    );

            """, arrayOf(), arrayOf())

            // The column lists are spelled out so that the copy matches by name and not by
            // position in the old table.
            connection.update("""
                    insert into slots_model(id, type, advertisement, weight, playlistID, lastUpdated, duration)
                        SELECT id, type, advertisement, weight, playlistID, lastUpdated, duration
                        from slots_model_temp

            """, arrayOf(), arrayOf())
            connection.update("DROP TABLE slots_model_temp", arrayOf(), arrayOf())
            // Converts stored durations from seconds to milliseconds, for example 15 becomes
            // 15000. This applies only to advertisement and impression; slots_model.duration is
            // copied unchanged.
            connection.update("update advertisement set duration= duration * 1000;", arrayOf(), arrayOf())
            connection.update("update impression set duration= duration * 1000;", arrayOf(), arrayOf())
        }
        if (oldVersion < 28) {
            // files table
            TableUtils.createTable(connectionSource, FileModel::class.java)
            // media table
            TableUtils.createTable(connectionSource, MediaModel::class.java)
        }
        if (oldVersion < 29) {
            connection.update("ALTER TABLE impression ADD uuid VARCHAR '';", arrayOf(), arrayOf())
        }
        if (oldVersion < 30) {
            TableUtils.createTable(connectionSource, WebVariablesModel::class.java)
            TableUtils.createTable(connectionSource, AdvertisementVariablesModel::class.java)
            connection.update("ALTER TABLE advertisement ADD advertisementName VARCHAR DEFAULT '';", arrayOf(), arrayOf())
            connection.update("ALTER TABLE advertisement ADD campaignName VARCHAR DEFAULT '';", arrayOf(), arrayOf())
            connection.update("ALTER TABLE advertisement ADD customer VARCHAR DEFAULT NULL;", arrayOf(), arrayOf())
        }
        if (oldVersion < 31) {
            TableUtils.createTable(connectionSource, MediaAdvFrameModel::class.java)
            // Both deletes run before media is dropped, because their subqueries read
            // advertisementId from the old media table.
            connection.update("delete from advertisement where id in (select advertisementId from media);", arrayOf(), arrayOf())
            connection.update("delete from adv_frame where advertisementId in (select advertisementId from media);", arrayOf(), arrayOf())
            connection.update("drop table media;", arrayOf(), arrayOf())
            // The media table is recreated from MediaModel, so it starts empty and follows the
            // model's current columns.
            TableUtils.createTable(connectionSource, MediaModel::class.java)
            // Removes only these two app_config keys; the dbVersion row is left alone.
            connection.update("DELETE FROM app_config where key = 'advertisementCheckSum' or key = 'advertisementUpdateTimeInStr';", arrayOf(), arrayOf())
        }
        if (oldVersion < 32) {
            connection.update("ALTER TABLE files ADD COLUMN deletedTime INTEGER NULL DEFAULT NULL;", arrayOf(), arrayOf())
        }
        if (oldVersion <33) {
            // Any upgrade starting below 33 ends by dropping and recreating every table listed in
            // recreateTables. Rows written by the earlier blocks in those tables are not kept.
            recreateTables()
        }
        if (oldVersion <34) {
            connection.update("alter table advertisement add programmaticPlug BOOLEAN DEFAULT NULL;", arrayOf(), arrayOf())
        }
        if (oldVersion <35) {
            // Dropping and recreating the files table discards all its rows and gives it the
            // current FileModel columns. The true flag ignores errors if the table is absent.
            TableUtils.dropTable<FileModel, Any>(connectionSource, FileModel::class.java, true)
            TableUtils.createTable(connectionSource, FileModel::class.java)
        }
    }

    /**
     * Pairs the new app_config row with the version file, so both start at DB_VERSION after a
     * create or recreate.
     */
    private fun insertDbVersion(connection: DatabaseConnection) {
        // The version is spliced into the SQL as a number; no bound arguments are passed.
        connection.insert("INSERT INTO app_config (key, value) VALUES (\"dbVersion\", $DB_VERSION)", arrayOf<Any>(), arrayOf<FieldType>(), null)
        saveDbVersionToFile(DB_VERSION) //set new version to file
    }

    /**
     * Creates every model table on an empty database. Plain createTable fails if a table already
     * exists, so it is used only on the version 0 path.
     */
    private fun createTables() {
        //SharedData
        TableUtils.createTable(connectionSource, SharedDataModel::class.java)
        TableUtils.createTable(connectionSource, CampaignModel::class.java)
        TableUtils.createTable(connectionSource, AdvertisementModel::class.java)
        TableUtils.createTable(connectionSource, ImpressionPlaylistsModel::class.java)
        TableUtils.createTable(connectionSource, ImpressionModel::class.java)
        TableUtils.createTable(connectionSource, ImpressionLimitsModel::class.java)
        TableUtils.createTable(connectionSource, TimeSettingsModel::class.java)
        TableUtils.createTable(connectionSource, PlaylistSlotModel::class.java)
        TableUtils.createTable(connectionSource, PlaylistScheduleModel::class.java)
        TableUtils.createTable(connectionSource, AdvertisementsShowOptionsModel::class.java)
        //Schedules
        TableUtils.createTable(connectionSource, FrameModel::class.java)
        TableUtils.createTable(connectionSource, FrameAdvertisementModel::class.java)
        TableUtils.createTable(connectionSource, ScheduleFrameModel::class.java)
        TableUtils.createTable(connectionSource, ScheduleDataModel::class.java)
        TableUtils.createTable(connectionSource, PlanningResultModel::class.java)
        TableUtils.createTable(connectionSource, ReserveCotBBDOModel::class.java)
        TableUtils.createTable(connectionSource, CotTimeSettingsModel::class.java)
        // Files, media & web variables
        TableUtils.createTable(connectionSource, FileModel::class.java)
        TableUtils.createTable(connectionSource, MediaModel::class.java)
        TableUtils.createTable(connectionSource, WebVariablesModel::class.java)
        TableUtils.createTable(connectionSource, AdvertisementVariablesModel::class.java)
        TableUtils.createTable(connectionSource, MediaAdvFrameModel::class.java)
    }

    /**
     * Drops each model table, ignoring errors if it is absent, and creates it again from its
     * current model. All rows in those tables are lost. Tables not listed here, such as the
     * hand-named ones in the migrations, are not touched.
     */
    private fun recreateTables() {
        //SharedData
        TableUtils.dropTable<SharedDataModel, Any>(connectionSource, SharedDataModel::class.java, true)
        TableUtils.createTable<SharedDataModel>(connectionSource, SharedDataModel::class.java)
        TableUtils.dropTable<AdvertisementModel, Any>(connectionSource, AdvertisementModel::class.java, true)
        TableUtils.createTable<AdvertisementModel>(connectionSource, AdvertisementModel::class.java)
        TableUtils.dropTable<ImpressionPlaylistsModel, Any>(connectionSource, ImpressionPlaylistsModel::class.java, true)
        TableUtils.createTable<ImpressionPlaylistsModel>(connectionSource, ImpressionPlaylistsModel::class.java)
        TableUtils.dropTable<ImpressionModel, Any>(connectionSource, ImpressionModel::class.java, true)
        TableUtils.createTable<ImpressionModel>(connectionSource, ImpressionModel::class.java)
        TableUtils.dropTable<TimeSettingsModel, Any>(connectionSource, TimeSettingsModel::class.java, true)
        TableUtils.createTable<TimeSettingsModel>(connectionSource, TimeSettingsModel::class.java)
        TableUtils.dropTable<PlaylistSlotModel, Any>(connectionSource, PlaylistSlotModel::class.java, true)
        TableUtils.createTable<PlaylistSlotModel>(connectionSource, PlaylistSlotModel::class.java)
        TableUtils.dropTable<PlaylistScheduleModel, Any>(connectionSource, PlaylistScheduleModel::class.java, true)
        TableUtils.createTable<PlaylistScheduleModel>(connectionSource, PlaylistScheduleModel::class.java)
        TableUtils.dropTable<AdvertisementsShowOptionsModel, Any>(connectionSource, AdvertisementsShowOptionsModel::class.java, true)
        TableUtils.createTable<AdvertisementsShowOptionsModel>(connectionSource, AdvertisementsShowOptionsModel::class.java)
        TableUtils.dropTable<CampaignModel, Any>(connectionSource, CampaignModel::class.java, true)
        TableUtils.createTable(connectionSource, CampaignModel::class.java)
        TableUtils.dropTable<ImpressionLimitsModel, Any>(connectionSource, ImpressionLimitsModel::class.java, true)
        TableUtils.createTable<ImpressionLimitsModel>(connectionSource, ImpressionLimitsModel::class.java)
        //Schedules
        TableUtils.dropTable<FrameModel, Any>(connectionSource, FrameModel::class.java, true)
        TableUtils.createTable<FrameModel>(connectionSource, FrameModel::class.java)
        TableUtils.dropTable<FrameAdvertisementModel, Any>(connectionSource, FrameAdvertisementModel::class.java, true)
        TableUtils.createTable<FrameAdvertisementModel>(connectionSource, FrameAdvertisementModel::class.java)
        TableUtils.dropTable<ScheduleFrameModel, Any>(connectionSource, ScheduleFrameModel::class.java, true)
        TableUtils.createTable<ScheduleFrameModel>(connectionSource, ScheduleFrameModel::class.java)
        TableUtils.dropTable<ScheduleDataModel, Any>(connectionSource, ScheduleDataModel::class.java, true)
        TableUtils.createTable<ScheduleDataModel>(connectionSource, ScheduleDataModel::class.java)
        TableUtils.dropTable<PlanningResultModel, Any>(connectionSource, PlanningResultModel::class.java, true)
        TableUtils.createTable(connectionSource, PlanningResultModel::class.java)
        TableUtils.dropTable<ReserveCotBBDOModel, Any>(connectionSource, ReserveCotBBDOModel::class.java, true)
        TableUtils.createTable(connectionSource, ReserveCotBBDOModel::class.java)
        TableUtils.dropTable<CotTimeSettingsModel, Any>(connectionSource, CotTimeSettingsModel::class.java, true)
        TableUtils.createTable(connectionSource, CotTimeSettingsModel::class.java)

        // Files, media & web variables
        TableUtils.dropTable<FileModel, Any>(connectionSource, FileModel::class.java, true)
        TableUtils.createTable<FileModel>(connectionSource, FileModel::class.java)
        TableUtils.dropTable<MediaModel, Any>(connectionSource, MediaModel::class.java, true)
        TableUtils.createTable<MediaModel>(connectionSource, MediaModel::class.java)
        TableUtils.dropTable<WebVariablesModel, Any>(connectionSource, WebVariablesModel::class.java, true)
        TableUtils.createTable<WebVariablesModel>(connectionSource, WebVariablesModel::class.java)
        TableUtils.dropTable<AdvertisementVariablesModel, Any>(connectionSource, AdvertisementVariablesModel::class.java, true)
        TableUtils.createTable<AdvertisementVariablesModel>(connectionSource, AdvertisementVariablesModel::class.java)
        TableUtils.dropTable<MediaAdvFrameModel, Any>(connectionSource, MediaAdvFrameModel::class.java, true)
        TableUtils.createTable<MediaAdvFrameModel>(connectionSource, MediaAdvFrameModel::class.java)
    }

    /**
     * Hand-written DDL for the version 12 layout. The campaigns table is created first, then
     * advertisement, playlist_model and slots_model are dropped and recreated empty, and a
     * per-campaign show-count table is added.
     */
    private fun migrateToVersion12(connection: DatabaseConnection) {
        connection.update("""create table campaigns(
                id bigint primary key,
                dateStart bigint,
                dateEnd bigint,
                plug boolean,
                recommendation boolean,
                strategy varchar,
                limitCount int
            );""", arrayOf(), arrayOf())
        // Dropping advertisement discards all stored advertisements; the new table adds campaignId
        // and lastChanged.
        connection.update("drop table advertisement;", arrayOf(), arrayOf())

        connection.update(
            """create table advertisement (
                id BIGINT primary key,
                media VARCHAR,
                type VARCHAR,
                isLoaded BOOLEAN,
                active BOOLEAN,
                duration BIGINT,
                filePath VARCHAR,
                isValid BOOLEAN,
                url VARCHAR,
                weight INTEGER,
                campaignId BIGINT,
                lastChanged BIGINT
            );""", arrayOf(), arrayOf())
        connection.update("""create table campaigns_show_count(
                    campaignId bigint primary key,
                    showCount int
            );""", arrayOf(), arrayOf())


        connection.update("drop table playlist_model;", arrayOf(), arrayOf())
        connection.update("""create table playlist_model(
                id bigint primary key,
                name varchar,
                lastUpdated bigint);""", arrayOf(), arrayOf())
        connection.update("drop table slots_model;", arrayOf(), arrayOf())
        connection.update("""create table slots_model(
                id bigint primary key,
                weight int,
                lastUpdated bigint,
                advertisement bigint,
                type varchar,
                playlistID bigint);""", arrayOf(), arrayOf())

        // Deletes the stored values under these four app_config keys and keeps every other key,
        // including dbVersion.
        connection.update("""delete from app_config where key in ('playlistLastUpdateTimeSync', 'scheduleData', 'advertisementCheckSum', 'advertisementUpdateTimeInStr');""", arrayOf(), arrayOf())


    }

    /**
     * Adds gluingAd with DEFAULT FALSE, so rows that already exist get false for the NOT NULL
     * column.
     */
    private fun migrateToVersion13(connection: DatabaseConnection) {
        connection.update("""
            ALTER TABLE campaigns ADD gluingAd BOOLEAN NOT NULL DEFAULT FALSE;
            """, arrayOf(), arrayOf())
    }

    /**
     * Existing advertisements get campaignWeight 0 because of the NOT NULL default.
     */
    private fun migrateToVersion14(connection: DatabaseConnection) {
        connection.update("ALTER TABLE advertisement ADD campaignWeight INTEGER NOT NULL DEFAULT 0;", arrayOf(), arrayOf())
    }

    /**
     * Adds frameId to impressions, with 0 for existing rows, creates the frame and schedule
     * tables, and resets playlists, slots, advertisements and campaigns to empty tables.
     */
    private fun migrateToVersion16(connection: DatabaseConnection) {
        connection.update("ALTER TABLE impression ADD frameId BIGINT NOT NULL DEFAULT 0;", arrayOf(), arrayOf())

        TableUtils.createTable(connectionSource, FrameModel::class.java)
        TableUtils.createTable(connectionSource, FrameAdvertisementModel::class.java)
        TableUtils.createTable(connectionSource, ScheduleFrameModel::class.java)
        TableUtils.createTable(connectionSource, ScheduleDataModel::class.java)
        TableUtils.createTable(connectionSource, ImpressionLimitsModel::class.java)

        // Existing schedule playlists get scheduleId 0.
        connection.update("ALTER TABLE schedule_playlist ADD scheduleId BIGINT NOT NULL DEFAULT 0;", arrayOf(), arrayOf())
        connection.update("drop table campaigns_show_count;", arrayOf(), arrayOf())
        // clear all app config entries except the db version
        connection.update("DELETE from app_config WHERE key!='dbVersion';", arrayOf(), arrayOf())

        // The same DDL as in version 12 recreates playlist_model and slots_model empty. Block 17
        // then adds slots_model.duration to this layout.
        connection.update("drop table playlist_model;", arrayOf(), arrayOf())
        connection.update("""create table playlist_model(
                id bigint primary key,
                name varchar,
                lastUpdated bigint);""", arrayOf(), arrayOf())
        connection.update("drop table slots_model;", arrayOf(), arrayOf())
        connection.update("""create table slots_model(
                id bigint primary key,
                weight int,
                lastUpdated bigint,
                advertisement bigint,
                type varchar,
                playlistID bigint);""", arrayOf(), arrayOf())

        // Advertisements and campaigns are rebuilt from their model classes rather than
        // hand-written SQL, so both tables take their current model columns.
        TableUtils.dropTable<AdvertisementModel, Any>(connectionSource, AdvertisementModel::class.java, true)
        TableUtils.createTable<AdvertisementModel>(connectionSource, AdvertisementModel::class.java)
        TableUtils.dropTable<CampaignModel, Any>(connectionSource, CampaignModel::class.java, true)
        TableUtils.createTable<CampaignModel>(connectionSource, CampaignModel::class.java)
    }

    /**
     * The new duration column is NULL for existing slots.
     */
    private fun migrateToVersion17(connection: DatabaseConnection) {
        connection.update("ALTER TABLE slots_model ADD duration INTEGER DEFAULT NULL;", arrayOf(), arrayOf())
    }

    /**
     * Existing impressions get NULL in both the new type and sotId columns.
     */
    private fun migrateToVersion18(connection: DatabaseConnection) {
        connection.update("ALTER TABLE impression ADD type VARCHAR DEFAULT NULL;", arrayOf(), arrayOf())
        connection.update("ALTER TABLE impression ADD sotId BIGINT DEFAULT NULL;", arrayOf(), arrayOf())
    }

    /**
     * Adds two columns to adv_frame. Existing rows get loadedInfoIsSend false and contentLength
     * -1, because both columns are NOT NULL with defaults.
     */
    private fun migrateToVersion19(connection: DatabaseConnection) {
        connection.update("""
            ALTER TABLE adv_frame ADD loadedInfoIsSend BOOLEAN NOT NULL DEFAULT FALSE;
            """, arrayOf(), arrayOf())

        connection.update("""
            ALTER TABLE adv_frame ADD contentLength BIGINT NOT NULL DEFAULT -1;
            """, arrayOf(), arrayOf())
    }

    /**
     * Sets loadedInfoIsSend to 1 on every row whose stored value is the text 'FALSE'. This
     * includes rows that got the default in block 19.
     */
    private fun migrateToVersion20(connection: DatabaseConnection) {
        connection.update("""
            UPDATE adv_frame SET loadedInfoIsSend=1 WHERE loadedInfoIsSend='FALSE';
            """, arrayOf(), arrayOf())
    }

    /**
     * Both new campaign category columns start as NULL for existing rows.
     */
    private fun migrateToVersion21(connection: DatabaseConnection) {
        connection.update("""
            ALTER TABLE campaigns ADD separationCategories VARCHAR;
            """, arrayOf(), arrayOf())
        connection.update("""
            ALTER TABLE campaigns ADD segmentationCategories VARCHAR;
            """, arrayOf(), arrayOf())
        // Existing playlists get distributionPolicy 0.
        connection.update("""
            ALTER TABLE playlist_model ADD distributionPolicy INTEGER DEFAULT 0;
            """, arrayOf(), arrayOf())
    }


}
