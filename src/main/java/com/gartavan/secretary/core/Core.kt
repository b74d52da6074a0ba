/*
 * The process-wide singletons: Db, Settings and every repo and client, built once per Application by install().
 * revision is bumped by changed() so that screens and the guard service reload; scope runs background work on IO.
 */
package com.gartavan.secretary.core

import android.content.Context
import com.gartavan.secretary.ai.AiClient
import com.gartavan.secretary.ai.Assistant
import com.gartavan.secretary.ai.Extractor
import com.gartavan.secretary.data.ChatRepo
import com.gartavan.secretary.data.Db
import com.gartavan.secretary.data.EventRepo
import com.gartavan.secretary.data.LibraryRepo
import com.gartavan.secretary.data.MessageRepo
import com.gartavan.secretary.data.TodoRepo
import com.gartavan.secretary.net.SyncClient
import com.gartavan.secretary.net.WebClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object Core {
    // 当前装好的 Application；换了一个（新进程、新测试）就重建全部单例
    @Volatile private var app: Context? = null

    lateinit var settings: Settings; private set
    lateinit var events: EventRepo; private set
    lateinit var messages: MessageRepo; private set
    lateinit var chats: ChatRepo; private set
    lateinit var todos: TodoRepo; private set
    lateinit var library: LibraryRepo; private set
    lateinit var ai: AiClient; private set
    lateinit var web: WebClient; private set
    lateinit var extractor: Extractor; private set
    lateinit var sync: SyncClient; private set
    lateinit var assistant: Assistant; private set

    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _revision = MutableStateFlow(0L)
    /** 数据变了就加一；界面据此重新加载 */
    val revision: StateFlow<Long> = _revision

    @Synchronized
    fun install(ctx: Context) {
        val a = ctx.applicationContext
        if (app === a) return
        val db = Db(a)
        settings = Settings(a)
        events = EventRepo(db)
        messages = MessageRepo(db)
        chats = ChatRepo(db)
        todos = TodoRepo(db)
        library = LibraryRepo(a, db, settings)
        ai = AiClient(settings)
        web = WebClient(settings)
        extractor = Extractor(settings, messages, events, ai)
        sync = SyncClient(settings, messages, todos)
        assistant = Assistant(settings, messages, events, chats, todos, library, web, ai)
        app = a
    }

    fun ready(): Boolean = app != null

    fun changed() = _revision.update { it + 1 }

    fun background(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
