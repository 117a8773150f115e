/*
 * Implements DownloadDatabase on top of Room's open delegate for the single download_task table.
 * createOpenDelegate creates the table and writes the schema identity hash on first open, hooks
 * invalidation tracking on every open, and checks on open that the table on disk matches the
 * expected columns. createInvalidationTracker and clearAllTables both name download_task as their
 * only table. The DAO is built lazily and shared, and no automatic migrations are registered, so a
 * version change without a manual migration falls back to dropAllTables.
 */
package com.bradarel.historymap.download

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DownloadDatabase_Impl : DownloadDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to downloadTaskDao still
   * share one DownloadTaskDao_Impl bound to this database.
   */
  private val _downloadTaskDao: Lazy<DownloadTaskDao> = lazy {
    DownloadTaskDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation; the first hash is the one stored in
    // room_master_table by createAllTables, so a later open can tell whether the schema on disk
    // was created from this definition.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "fc9cac018e09b532bd1bd87e7b188b97", "8d15b07d14a438b6a4ce1a40cb0abb4f") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // id is the primary key, and error is the only column allowed to be NULL; sizes and
        // createTime are stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `download_task` (`id` TEXT NOT NULL, `url` TEXT NOT NULL, `title` TEXT NOT NULL, `subtitle` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `savedPath` TEXT NOT NULL, `totalSize` INTEGER NOT NULL, `downloadedSize` INTEGER NOT NULL, `status` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `tag` TEXT NOT NULL, `error` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row in room_master_table even if table
        // creation runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fc9cac018e09b532bd1bd87e7b188b97')")
      }

      // Drops only download_task; room_master_table is left for the creation step to overwrite.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `download_task`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // Must run on every open so writes to download_task notify observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected TableInfo from the column list, reads the actual table from the
      // connection, and compares them. Each Column takes name, SQL type, not-null flag,
      // primary-key position (1 for id, 0 for the rest) and a null default.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsDownloadTask: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDownloadTask.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("url", TableInfo.Column("url", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("subtitle", TableInfo.Column("subtitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("thumbnailUrl", TableInfo.Column("thumbnailUrl", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("savedPath", TableInfo.Column("savedPath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("totalSize", TableInfo.Column("totalSize", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("downloadedSize", TableInfo.Column("downloadedSize", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadTask.put("error", TableInfo.Column("error", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloadTask: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDownloadTask: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDownloadTask: TableInfo = TableInfo("download_task", _columnsDownloadTask,
            _foreignKeysDownloadTask, _indicesDownloadTask)
        val _existingDownloadTask: TableInfo = TableInfo.read(connection, "download_task")
        // For example, if the stored error column were NOT NULL, the equality fails and the open
        // is rejected with a message listing both the expected and the found table.
        if (!_infoDownloadTask.equals(_existingDownloadTask)) {
          return ValidationResult(false, """
               |download_task(com.bradarel.historymap.download.DownloadTask).
               | Expected:
               |""".trimMargin() + _infoDownloadTask + """
               |
               | Found:
               |""".trimMargin() + _existingDownloadTask)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Only download_task is observed; there are no shadow tables or views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "download_task")
  }

  public override fun clearAllTables(): Unit {
    // Deletes the rows of download_task only; the table itself is kept.
    super.performClear(false, "download_task")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Type converters are keyed by the DAO class that needs them, with the list supplied by
    // DownloadTaskDao_Impl.
    _typeConvertersMap.put(DownloadTaskDao::class, DownloadTaskDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // Empty because no auto-migrations are declared.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazy instance on every call.
   */
  public override fun downloadTaskDao(): DownloadTaskDao = _downloadTaskDao.value
}
