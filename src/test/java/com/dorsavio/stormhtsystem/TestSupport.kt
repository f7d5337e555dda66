/*
 * Shared helpers for the Robolectric tests. They write preferences and SQL straight into the
 * application under test, start activities, advance the main looper, poll for work done on other
 * threads and run a local FTP server. Tests call prefs and sql before launching a screen, so the
 * screen reads the prepared state when it is created. Between clicks they call later, and they use
 * waitFor for results that come from background threads.
 */
package com.dorsavio.stormhtsystem

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.preference.PreferenceManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The Application that Robolectric created for this test, cast to the app's own class to reach its
 * database and appExtVar.
 */
val app: StormHTApplication get() = RuntimeEnvironment.getApplication() as StormHTApplication

/** 設定画面が保存するのと同じ形で設定を書く（数値は文字列） */
fun prefs(vararg settings: Pair<String, Any>) {
    val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
    for ((key, value) in settings) {
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
    }
    // commit rather than apply, so the values are written before the next line launches a screen.
    editor.commit()
}

fun sql(vararg statements: String) {
    val db = app.database.openHelper.writableDatabase
    statements.forEach { db.execSQL(it) }
}

/**
 * setup() runs the activity through create, start, postCreate, resume and visible, so the returned
 * activity is fully shown.
 */
fun <T : Activity> launch(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

/** 連打防止の間隔を越えて時計を進め、メインルーパーを回す */
fun later() = shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)

/** 別スレッドの処理（Room、FTP）を待ちながらメインルーパーを回す */
fun waitFor(what: String, condition: () -> Boolean) {
    // A wall-clock deadline of 10 s. Each pass runs the main looper's due tasks, so results posted
    // back from a background thread are delivered, then sleeps 20 ms.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // check throws IllegalStateException with this text once the deadline has passed.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** MainMenu の業務ボタン（番号と id） */
val menuButtons = mapOf(11 to R.id.bizButton11, 12 to R.id.bizButton12, 21 to R.id.bizButton21,
    22 to R.id.bizButton22, 31 to R.id.bizButton31, 32 to R.id.bizButton32, 41 to R.id.bizButton41,
    42 to R.id.bizButton42, 51 to R.id.bizButton51, 52 to R.id.bizButton52, 61 to R.id.bizButton61,
    62 to R.id.bizButton62)

/** 見えていて押せる業務ボタンの番号 */
fun shownButtons(menu: Activity) = menuButtons.filter { (_, id) ->
    val b = menu.findViewById<Button>(id)
    b.isEnabled && b.visibility == View.VISIBLE
}.keys.sorted()

/**
 * The table name is pasted into the query, not bound, because names cannot be parameters;
 * count("SNDDAT") reads the first column of the single result row.
 */
fun count(table: String): Int = app.database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM $table").use {
    it.moveToFirst()
    it.getInt(0)
}

/** テスト用 FTP サーバ（127.0.0.1 の空きポート、ユーザ ht/pw、ホームは root） */
class TestFtpServer(val root: File) {
    private val factory = FtpServerFactory()
    private val server: FtpServer
    val port: Int

    init {
        val listener = ListenerFactory()
        listener.serverAddress = "127.0.0.1"
        // Port 0 lets the system choose a free port; the real port is read back after start.
        listener.port = 0
        factory.addListener("default", listener.createListener())
        factory.userManager.save(BaseUser().apply {
            name = "ht"
            password = "pw"
            homeDirectory = root.path
            // WritePermission lets the client upload into root.
            authorities = listOf(WritePermission())
        })
        server = factory.createServer()
        server.start()
        // Read after start, because the listener only has its real port once it is bound.
        port = factory.getListener("default").port
    }

    fun stop() = server.stop()

    /** 設定画面で入れるのと同じ FTP 設定をこのサーバに向ける */
    fun settings() = prefs("アドレス１" to "127", "アドレス２" to "0", "アドレス３" to "0", "アドレス４" to "1",
        "ポート" to port, "FTPユーザ" to "ht", "パスワード" to "pw", "転送モード" to "2")
}
