/*
 * Room data access for the download_task table. Writes go through prepared insert, update and
 * delete adapters, and every read prepares its SQL on a connection from performSuspending or
 * createFlow. __queryTasks maps rows and __queryInt reads counts, and both always close their
 * statement. Flow queries run again whenever download_task is invalidated, so collectors see fresh
 * results after any write. Status crosses the database as text through DownloadTypeConverters, so
 * the literals 'COMPLETED' and 'DOWNLOADING' in the SQL only match rows whose converted text
 * equals them.
 */
package com.bradarel.historymap.download

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class DownloadTaskDao_Impl(
  __db: RoomDatabase,
) : DownloadTaskDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDownloadTask: EntityInsertAdapter<DownloadTask>

  /**
   * One converter instance serves both binding a status on write and reading it back in
   * __queryTasks.
   */
  private val __downloadTypeConverters: DownloadTypeConverters = DownloadTypeConverters()

  private val __deleteAdapterOfDownloadTask: EntityDeleteOrUpdateAdapter<DownloadTask>

  private val __updateAdapterOfDownloadTask: EntityDeleteOrUpdateAdapter<DownloadTask>
  init {
    this.__db = __db
    // With INSERT OR REPLACE, a row that conflicts on a unique key is replaced by the new task
    // instead of failing the insert.
    this.__insertAdapterOfDownloadTask = object : EntityInsertAdapter<DownloadTask>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `download_task` (`id`,`url`,`title`,`subtitle`,`thumbnailUrl`,`savedPath`,`totalSize`,`downloadedSize`,`status`,`createTime`,`tag`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadTask) {
        __bindDownloadTask(statement, entity)
      }
    }
    // Deletes by id only, so the other fields of the passed task play no part.
    this.__deleteAdapterOfDownloadTask = object : EntityDeleteOrUpdateAdapter<DownloadTask>() {
      protected override fun createQuery(): String = "DELETE FROM `download_task` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadTask) {
        statement.bindText(1, entity.id)
      }
    }
    // The id is bound twice: position 1 rewrites the id column to itself and position 13 selects
    // the row. A task whose id is not in the table changes nothing, and a constraint violation
    // aborts the statement.
    this.__updateAdapterOfDownloadTask = object : EntityDeleteOrUpdateAdapter<DownloadTask>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `download_task` SET `id` = ?,`url` = ?,`title` = ?,`subtitle` = ?,`thumbnailUrl` = ?,`savedPath` = ?,`totalSize` = ?,`downloadedSize` = ?,`status` = ?,`createTime` = ?,`tag` = ?,`error` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadTask) {
        __bindDownloadTask(statement, entity)
        statement.bindText(13, entity.id)
      }
    }
  }

  /**
   * Positions 1 to 12 follow the column list of the insert and update SQL, so a new column means
   * changing both statements and this order together. error is the only nullable field and is
   * bound as SQL NULL when absent.
   */
  private fun __bindDownloadTask(statement: SQLiteStatement, entity: DownloadTask) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.url)
    statement.bindText(3, entity.title)
    statement.bindText(4, entity.subtitle)
    statement.bindText(5, entity.thumbnailUrl)
    statement.bindText(6, entity.savedPath)
    statement.bindLong(7, entity.totalSize)
    statement.bindLong(8, entity.downloadedSize)
    statement.bindText(9, __downloadTypeConverters.fromDownloadStatus(entity.status))
    statement.bindLong(10, entity.createTime)
    statement.bindText(11, entity.tag)
    val _tmpError: String? = entity.error
    if (_tmpError == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpError)
    }
  }

  /**
   * Writes ask for a writable connection inside a transaction. The reads below ask for read-only
   * access with no transaction.
   */
  public override suspend fun insert(task: DownloadTask): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadTask.insert(_connection, task)
  }

  public override suspend fun update(task: DownloadTask): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDownloadTask.handle(_connection, task)
  }

  public override suspend fun delete(task: DownloadTask): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfDownloadTask.handle(_connection, task)
  }

  public override fun getAllTasks(): Flow<List<DownloadTask>> {
    val _sql: String = "SELECT * FROM download_task ORDER BY createTime DESC"
    // The table list tells createFlow which invalidations rerun the query, so this list emits
    // again after every write to download_task, newest task first.
    return createFlow(__db, false, arrayOf("download_task")) { _connection ->
      __queryTasks(_connection, _sql)
    }
  }

  public override suspend fun getAllTasksSync(): List<DownloadTask> {
    // There is no ORDER BY here, so rows come back in whatever order SQLite returns them.
    val _sql: String = "SELECT * FROM download_task"
    return performSuspending(__db, true, false) { _connection ->
      __queryTasks(_connection, _sql)
    }
  }

  public override suspend fun getAllTasksTotalSizeBytes(): Long? {
    // COALESCE uses downloadedSize only where totalSize is NULL. SUM over an empty table yields
    // NULL, and the isNull check returns that as null rather than 0.
    val _sql: String = "SELECT SUM(COALESCE(totalSize, downloadedSize)) FROM download_task"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getDownloadingTasksFlow(): Flow<List<DownloadTask>> {
    // Every row whose status text is not COMPLETED passes this filter, whatever its other status.
    val _sql: String = "SELECT * FROM download_task WHERE status != 'COMPLETED' ORDER BY createTime DESC"
    return createFlow(__db, false, arrayOf("download_task")) { _connection ->
      __queryTasks(_connection, _sql)
    }
  }

  public override fun getDownloadingTaskCountFlow(): Flow<Int> {
    // Counts only rows stored as DOWNLOADING, and recounts after each write to the table.
    val _sql: String = "SELECT COUNT(*) FROM download_task WHERE status = 'DOWNLOADING'"
    return createFlow(__db, false, arrayOf("download_task")) { _connection ->
      __queryInt(_connection, _sql)
    }
  }

  public override suspend fun getDownloadingTaskCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM download_task WHERE status = 'DOWNLOADING'"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection, _sql)
    }
  }

  public override fun getCompletedTasksFlow(): Flow<List<DownloadTask>> {
    val _sql: String = "SELECT * FROM download_task WHERE status = 'COMPLETED' ORDER BY createTime DESC"
    return createFlow(__db, false, arrayOf("download_task")) { _connection ->
      __queryTasks(_connection, _sql)
    }
  }

  public override suspend fun getTaskById(taskId: String): DownloadTask? {
    val _sql: String = "SELECT * FROM download_task WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryTasks(_connection, _sql, taskId).firstOrNull()
    }
  }

  public override suspend fun getTaskByUrl(url: String): DownloadTask? {
    val _sql: String = "SELECT * FROM download_task WHERE url = ?"
    // If several rows share the URL, which one comes first is left to SQLite, since there is no
    // ORDER BY.
    return performSuspending(__db, true, false) { _connection ->
      __queryTasks(_connection, _sql, url).firstOrNull()
    }
  }

  public override suspend fun getCompletedLocalPathByUrl(url: String): String? {
    // Picks the newest completed row for the URL that has a non-empty path. If no row qualifies,
    // step returns false and the result is null.
    val _sql: String =
        "SELECT savedPath FROM download_task WHERE url = ? AND status = 'COMPLETED' AND savedPath != '' ORDER BY createTime DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, url)
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTasksByStatus(status: DownloadStatus): List<DownloadTask> {
    val _sql: String = "SELECT * FROM download_task WHERE status = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryTasks(_connection, _sql, __downloadTypeConverters.fromDownloadStatus(status))
    }
  }

  public override suspend fun getUnfinishedTaskCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM download_task WHERE status != 'COMPLETED'"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection, _sql)
    }
  }

  public override suspend fun getTaskCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM download_task"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection, _sql)
    }
  }

  public override suspend fun getFinishedTaskCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM download_task WHERE status = 'COMPLETED'"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection, _sql)
    }
  }

  public override suspend fun searchAllTasksByTitle(keyword: String): List<DownloadTask> {
    // The keyword becomes %keyword% and is bound twice, once for each LIKE, so it is passed twice
    // below. SQLite LIKE ignores ASCII case, so "map" matches a title "Old Map". An empty keyword
    // matches every row, and % or _ inside the keyword act as wildcards.
    val _sql: String =
        "SELECT * FROM download_task WHERE title LIKE '%' || ? || '%' OR subtitle LIKE '%' || ? || '%' ORDER BY createTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      __queryTasks(_connection, _sql, keyword, keyword)
    }
  }

  public override suspend fun searchCompletedTasksByTitle(keyword: String): List<DownloadTask> {
    // The parentheses apply the status filter to both LIKE branches. Without them AND would bind
    // first, and any task could match through its subtitle.
    val _sql: String =
        "SELECT * FROM download_task WHERE status = 'COMPLETED' AND (title LIKE '%' || ? || '%' OR subtitle LIKE '%' || ? || '%') ORDER BY createTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      __queryTasks(_connection, _sql, keyword, keyword)
    }
  }

  public override suspend fun searchDownloadingTasksByTitle(keyword: String): List<DownloadTask> {
    val _sql: String =
        "SELECT * FROM download_task WHERE status != 'COMPLETED' AND (title LIKE '%' || ? || '%' OR subtitle LIKE '%' || ? || '%') ORDER BY createTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      __queryTasks(_connection, _sql, keyword, keyword)
    }
  }

  /**
   * Reads the first column of the first row, and yields 0 when the query returns no row.
   */
  private fun __queryInt(_connection: SQLiteConnection, _sql: String): Int {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      return if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  private fun __queryTasks(_connection: SQLiteConnection, _sql: String, vararg _args: String): List<DownloadTask> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Arguments bind in order starting at position 1, so their count must equal the number of ?
      // in the SQL.
      _args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      // Column positions are looked up by name once per query, so the column order of SELECT *
      // does not matter. A missing column throws before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
      val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnailUrl")
      val _columnIndexOfSavedPath: Int = getColumnIndexOrThrow(_stmt, "savedPath")
      val _columnIndexOfTotalSize: Int = getColumnIndexOrThrow(_stmt, "totalSize")
      val _columnIndexOfDownloadedSize: Int = getColumnIndexOrThrow(_stmt, "downloadedSize")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
      val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
      val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
      val _result: MutableList<DownloadTask> = mutableListOf()
      while (_stmt.step()) {
        // Values follow the DownloadTask constructor order. Only error is read as nullable, and
        // every other column is read as present.
        _result.add(DownloadTask(
          _stmt.getText(_columnIndexOfId),
          _stmt.getText(_columnIndexOfUrl),
          _stmt.getText(_columnIndexOfTitle),
          _stmt.getText(_columnIndexOfSubtitle),
          _stmt.getText(_columnIndexOfThumbnailUrl),
          _stmt.getText(_columnIndexOfSavedPath),
          _stmt.getLong(_columnIndexOfTotalSize),
          _stmt.getLong(_columnIndexOfDownloadedSize),
          __downloadTypeConverters.toDownloadStatus(_stmt.getText(_columnIndexOfStatus)),
          _stmt.getLong(_columnIndexOfCreateTime),
          _stmt.getText(_columnIndexOfTag),
          if (_stmt.isNull(_columnIndexOfError)) null else _stmt.getText(_columnIndexOfError)
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because DownloadTypeConverters is created directly in this class and is
     * not supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
