/*
 * Holds process-wide state: a static reference to the running application, LiveData for interface
 * transaction codes, a supervisor coroutine scope, a lazily built database and repository, and
 * environment arrays. The repository is built from the database's CMNDEF DAO, so first touching it
 * also opens the database. Registered as a process lifecycle observer, it sets up the barcode
 * manager and app key mapping on each foreground start and undoes them on each stop.
 */
package com.dorsavio.stormhtsystem

import android.app.Application
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.dorsavio.stormhtsystem.common.AppBarcodeManager
import com.dorsavio.stormhtsystem.common.AppKeyMappingController
import com.dorsavio.stormhtsystem.db.AppDatabase
import com.dorsavio.stormhtsystem.ui.myDBRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class StormHTApplication : Application(),LifecycleObserver {

    //applicationクラスは標準でインスタンスを保持しているので、薄い１枚壁のstatic
    companion object {
        /**
         * Null until onCreate assigns it; onCreate overwrites any instance getInstance built
         * earlier.
         */
        private var instance: StormHTApplication? = null
        /**
         * Returns the instance Android created (kept by onCreate); only a call before that creates
         * one of its own.
         */
        fun getInstance(): StormHTApplication {
            if (instance == null)
                instance = StormHTApplication()
            return instance!!
        }
    }

    // 以下はapplicationクラスのメンバではなく、このクラスのメンバ
    lateinit var CONTEXT: Context
    /**
     * Being lateinit, reading this or CONTEXT before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appCheckSendFilePath: String

    //トランザクションの内容 PDA外部IFで使用
    val ifCode1: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val ifCode2: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    //getApplication<StormHTApplication>().applicationScopeで使える
    val applicationScope =
            CoroutineScope(SupervisorJob())

    //データベースの遅延初期化
    val database by lazy { AppDatabase.getDatabase(this, applicationScope) }

    //myDBRepositoryの遅延初期化
    val repository by lazy { myDBRepository(database.CMNDEFDao()) }

    //環境変数用オブジェクト
    var appEnv : GlobalStoredEnvironment = GlobalStoredEnvironment()
    /**
     * These hold three slots each (indices 0..2); appEnvFTPADRS holds six (0..5).
     */
    var appEnvOWNCD = arrayOf( "","","" )         //自社コード変数
    var appEnvBCDID = arrayOf( "","","" )        //自社コード識別記号変数
    var appEnvFTPACNT = arrayOf("","","" )       //ＦＴＰデータ転送アカウント変数
    var appEnvFTPADRS = arrayOf<String>( "","","","","","" )    //ＦＴＰデータ転送アドレス変数
    var appExtVar = GlobalStoredVariables()

    override fun onCreate() {
        super.onCreate()
        // Assigned after super.onCreate, so later getInstance calls return this object instead of
        // building one.
        instance = this
        // アプリのプロセスライフサイクルを監視する Observer を登録する
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    // アプリがフォアグラウンドに移行した場合
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppStart() {
        // init must come before startScanService; both repeat on every ON_START.
        AppBarcodeManager.init(this)
        AppBarcodeManager.startScanService()
        AppKeyMappingController.getInstance().setAppKeyMapping(this, true)
    }

    // アプリが閉じられた（バックグラウンドに移行した）場合
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppStop() {
        // Runs while the barcode manager is still initialized, since deinit comes last.
        AppBarcodeManager.enableScan2Key()
        AppKeyMappingController.getInstance().setAppKeyMapping(this, false)
        AppBarcodeManager.deinit()
    }
}
