package com.common.data.constant

/**
 * Names of the screens database, its table and its columns.
 */
interface ConstantInterface {
    /**
     * Kept in the companion so callers read ConstantInterface.tableName without implementing the
     * interface.
     */
    companion object {
        val databaseName = "screens.db"
        val databaseVersion = 1
        val tableName = "screens"
        val colId = "id"
        val colName = "name"
        val colVideoUrl = "video_url"
        val colImageUrl = "image_url"
        val colFileSize = "file_size"
    }
}
