package com.gartavan.secretary.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

// SQLite 数据库：messages、events、chats、todos、lib_docs、lib_chunks。
class Db(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE messages (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                pkg TEXT NOT NULL,
                app TEXT NOT NULL DEFAULT '',
                chat TEXT NOT NULL DEFAULT '',
                sender TEXT NOT NULL DEFAULT '',
                raw TEXT NOT NULL DEFAULT '',
                clean TEXT NOT NULL DEFAULT '',
                ts INTEGER NOT NULL,
                notable INTEGER NOT NULL DEFAULT 0,
                state INTEGER NOT NULL DEFAULT 0,
                attempts INTEGER NOT NULL DEFAULT 0,
                next_try INTEGER NOT NULL DEFAULT 0
            )"""
        )
        db.execSQL("CREATE INDEX idx_msg_ts ON messages(ts)")
        db.execSQL("CREATE INDEX idx_msg_hash ON messages(pkg, ts)")
        // The column order lets lookups that match state and notable also range over next_try
        // through this one index.
        db.execSQL("CREATE INDEX idx_msg_state ON messages(state, notable, next_try)")

        // The category default is the same label as Category.OTHER; priority defaults to 1 and
        // confidence to 1.0.
        db.execSQL(
            """CREATE TABLE events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                start_at INTEGER NOT NULL DEFAULT 0,
                end_at INTEGER,
                all_day INTEGER NOT NULL DEFAULT 0,
                location TEXT NOT NULL DEFAULT '',
                people TEXT NOT NULL DEFAULT '',
                note TEXT NOT NULL DEFAULT '',
                category TEXT NOT NULL DEFAULT '其他',
                status TEXT NOT NULL DEFAULT 'pending',
                source_app TEXT NOT NULL DEFAULT '',
                source_chat TEXT NOT NULL DEFAULT '',
                source_msg_id INTEGER NOT NULL DEFAULT 0,
                confidence REAL NOT NULL DEFAULT 1.0,
                fingerprint TEXT NOT NULL DEFAULT '',
                priority INTEGER NOT NULL DEFAULT 1,
                priority_reason TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )"""
        )
        db.execSQL("CREATE INDEX idx_ev_start ON events(start_at)")
        db.execSQL("CREATE INDEX idx_ev_status ON events(status)")
        db.execSQL("CREATE INDEX idx_ev_fp ON events(fingerprint)")

        db.execSQL(
            """CREATE TABLE chats (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                role TEXT NOT NULL,
                content TEXT NOT NULL,
                ts INTEGER NOT NULL
            )"""
        )
        db.execSQL("CREATE INDEX idx_chat_ts ON chats(ts)")

        createTodos(db)
        createLibrary(db)
    }

    /**
     * Each step is gated on oldVersion, so a file several versions behind runs every missing step
     * in order; from version 2, for example, createLibrary builds library tables that already have
     * pinned and vec, the version-3 block is skipped, and the priority columns are added.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createTodos(db)
        if (oldVersion < 3) createLibrary(db)
        // Only a file at exactly version 3 needs these ALTERs, because older files get the columns
        // from createLibrary above, and adding a column that already exists makes ADD COLUMN fail.
        if (oldVersion == 3) {  // v3→v4：文档固定 + 片段向量
            db.execSQL("ALTER TABLE lib_docs ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE lib_chunks ADD COLUMN vec BLOB")
        }
        // events 加优先级列（onCreate 已含）
        if (oldVersion in 1..4) {
            // Version 5 files skip this step because onCreate already includes both columns.
            db.execSQL("ALTER TABLE events ADD COLUMN priority INTEGER NOT NULL DEFAULT 1")
            db.execSQL("ALTER TABLE events ADD COLUMN priority_reason TEXT NOT NULL DEFAULT ''")
        }
        // v5→v6：文档的来源 uri 与状态（早于 v3 的文件已由 createLibrary 建好这两列）
        if (oldVersion in 3..5) {
            db.execSQL("ALTER TABLE lib_docs ADD COLUMN uri TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE lib_docs ADD COLUMN status TEXT NOT NULL DEFAULT 'ok'")
        }
        // 早于 v1 的结构：删表重建
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS messages")
            db.execSQL("DROP TABLE IF EXISTS events")
            db.execSQL("DROP TABLE IF EXISTS chats")
            onCreate(db)
        }
    }

    /**
     * IF NOT EXISTS on the table and its indexes lets both onCreate and the version-2 upgrade call
     * this.
     */
    private fun createTodos(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS todos (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                kind TEXT NOT NULL DEFAULT 'reply',
                pkg TEXT NOT NULL DEFAULT '',
                app TEXT NOT NULL DEFAULT '',
                chat TEXT NOT NULL DEFAULT '',
                sender TEXT NOT NULL DEFAULT '',
                snippet TEXT NOT NULL DEFAULT '',
                msg_count INTEGER NOT NULL DEFAULT 1,
                last_msg_id INTEGER NOT NULL DEFAULT 0,
                last_ts INTEGER NOT NULL DEFAULT 0,
                status TEXT NOT NULL DEFAULT 'open',
                seen INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )"""
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_todo_status ON todos(status, last_ts)")
        // 每个对话同一类 open 待办只有一条，由唯一索引保证
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_todo_open_chat ON todos(kind, pkg, chat) WHERE status = 'open'")
    }

    /**
     * Both tables are created with pinned and vec already present, which is why the version-3
     * upgrade step adds them only to files that were at exactly 3.
     */
    private fun createLibrary(db: SQLiteDatabase) {
        // dkey is UNIQUE, so inserting a second doc with the same key fails; chunks point back
        // through doc_id without a foreign-key constraint.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS lib_docs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                size INTEGER NOT NULL DEFAULT 0,
                chunks INTEGER NOT NULL DEFAULT 0,
                dkey TEXT NOT NULL UNIQUE,
                added_at INTEGER NOT NULL,
                pinned INTEGER NOT NULL DEFAULT 0,
                uri TEXT NOT NULL DEFAULT '',
                status TEXT NOT NULL DEFAULT 'ok'
            )"""
        )
        // vec：片段的向量，可空
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS lib_chunks (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                doc_id INTEGER NOT NULL,
                seq INTEGER NOT NULL DEFAULT 0,
                text TEXT NOT NULL DEFAULT '',
                vec BLOB
            )"""
        )
        // Lets the chunks of one document be fetched or deleted by doc_id without scanning every
        // chunk.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_chunk_doc ON lib_chunks(doc_id)")
    }

    companion object {
        private const val NAME = "gartavan.db"
        /**
         * Raising this runs onUpgrade on existing files, and every new upgrade step must also be
         * reflected in onCreate.
         */
        private const val VERSION = 6
    }
}
