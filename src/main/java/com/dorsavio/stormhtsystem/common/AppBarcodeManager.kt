/*
 * Drives a hardware barcode scanner entirely through broadcast intents. A single instance, created
 * by the companion's init, registers a receiver for trigger-key, decoded-text and data-type
 * broadcasts, and sends setting, sound, vibration and software scan-key broadcasts back. Decoded
 * text and its type arrive as separate broadcasts; they are merged in pendingData and each
 * finished entry is appended to the shared scanDataList. In single-code mode every entry is handed
 * to the listener on a new HandlerThread, while in multi-code mode isFirstScan alternates so the
 * list is handed over after every second code. The configure and scan calls must come after init,
 * because the other companion entry points do nothing to the scanner while instance is null.
 */
package com.dorsavio.stormhtsystem.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import com.dorsavio.stormhtsystem.StormHTApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the companion can construct this, and its init creates an instance only while none is held,
 * so the companion keeps at most one at a time.
 */
class AppBarcodeManager private constructor() {

    /*
        バーコードスキャンを管理する
     */

    enum class ScanState {
        Stop,
        Scanning
    }

    // トリガキー有効判定
    private var triggerEnabled: Boolean = false

    // 現在の読取状態
    private var scanState = ScanState.Stop

    // スキャンの段階 true:初回 false:２回目以降
    private var isFirstScan = true

    // 単一スキャンの場合true
    private var  isSingleScan = true

    /**
     * Only one listener is held; addListener replaces it and removeListener clears it. While it is
     * null, entries are still appended to scanDataList, but no handoff, clear or stopScan follows,
     * so scanState stays Scanning until a timeout broadcast arrives.
     */
    private var appBarcodeEventListener: AppBarcodeEventListener? = null

    // 切り替え処理中のデータを一時保持
    private var pendingData: AppBarcodeData? = null

    // 初回アクセス時に初期化されるが、その後は初期化されない
    private val filter: IntentFilter by lazy {
        // The receiver only sees the six actions added here, so any action handled in onReceive
        // must also be added to this filter.
        IntentFilter().apply {
            addAction(ACTION_SCAN_SERVICE_DATA) // バーコードデータ受信
            addAction(ACTION_SCAN_SERVICE_DATATYPE) // バーコードタイプ受信
            addAction(ACTION_TRIGGER_LEFT_DOWN)
            addAction(ACTION_TRIGGER_LEFT_UP)
            addAction(ACTION_TRIGGER_RIGHT_DOWN)
            addAction(ACTION_TRIGGER_RIGHT_UP)
        }
    }

    /**
     * バーコードイベント
     */
    private val receiver by lazy {
        // 初回アクセス時に初期化されるが、その後は初期化されない
        object : BroadcastReceiver() {
            /**
             * Because receiver is lazy, registerReceiver and unregisterReceiver both use this same
             * object, which unregistering needs in order to find the registration. It is
             * registered without a Handler, so onReceive and the handlers below run on the main
             * thread; only the listener handoff runs elsewhere.
             */
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    when (intent.action) {
                        null -> {
                            return
                        }

                        ACTION_SCAN_SERVICE_DATA -> {
                            handleScanData(intent)
                        }

                        ACTION_SCAN_SERVICE_DATATYPE -> {
                            handleScanDataType(intent)
                        }

                        ACTION_TRIGGER_LEFT_DOWN -> {
                            // Goes to the companion's startScan, which ignores the press unless
                            // enableTriggerKey was called and no scan is already running.
                            handleTriggerLeftDown()
                        }

                        ACTION_TRIGGER_LEFT_UP -> {
                            // Releasing either key does nothing, so a scan ends only through a
                            // delivered result, a timeout broadcast or an explicit stopScan.
                            handleTriggerLeftUp()
                        }

                        ACTION_TRIGGER_RIGHT_DOWN -> {
                            handleTriggerRightDown()
                        }

                        ACTION_TRIGGER_RIGHT_UP -> {
                            handleTriggerRightUp()
                        }
                    }
                }
            }
        }
    }

    /**
     * スキャンデータを受信したとき
     */
    private fun handleScanData(intent: Intent) {
        // The decoded text uses the same "text" extra key that the data-type broadcast uses for
        // its integer.
        val data = intent.getStringExtra(EXTRA_TEXT)
        // A null text and any text starting with "No Read" both end the scan as a timeout.
        // stopScan resets scanState so the next trigger press can start again, and the first code
        // of an unfinished pair is dropped so the next scan starts a new pair.
        if (data != null && !data.startsWith(NO_READ_TEXT)) {
            handleBarcodeData(data)
        } else {
            // 読み取りタイムアウト
            appBarcodeEventListener?.onDecodeTimeout()
            isFirstScan = true
            scanDataList.clear()
            stopScan()
        }
    }

    /**
     * スキャンデータタイプを受信したとき
     */
    private fun handleScanDataType(intent: Intent) {
        // The default -1 is returned when the extra is absent or is not an int; such a broadcast
        // is ignored, and pendingData keeps waiting for its type.
        val barcodeDataType = intent.getIntExtra(EXTRA_TEXT, -1)
        if (barcodeDataType != -1) {
            handleDataType(barcodeDataType)
        }
    }

    /**
     * トリガキーを押下したとき
     * Left
     */
    private fun handleTriggerLeftDown() {
        startScan()
    }

    /**
     * トリガキーを押下したとき
     * Right
     */
    private fun handleTriggerRightDown() {
        startScan()
    }

    /**
     * トリガキーを離したとき（処理なし）
     * Left
     */
    private fun handleTriggerLeftUp() { }

    /**
     * トリガキーを離したとき（処理なし）
     * Right
     */
    private fun handleTriggerRightUp() { }

    /**
     * 受信バーコードデータを登録する
     * @param data Data
     */
    private fun handleBarcodeData(data: String) {
        // Text and type can arrive in either order; whichever comes first creates pendingData, and
        // the other fills in the missing field.
        pendingData?.let {
            it.data = data
        } ?: run {
            pendingData = AppBarcodeData(data = data)
        }

        val app = StormHTApplication.getInstance()
        // 初回スキャンの場合、BCDを**Hz/**ms鳴らす
        if (isFirstScan) {
            if (app.appEnv.FGBUZZ){
                BeepGenerator.getInstance().beep(1,3450,"1/70");
            }

            // In multi-code mode the first code sets isFirstScan to false, so
            // checkAndNotifyListener holds the entry back, and the next code takes the else branch
            // and sets it back to true. Example with isSingleScan false: code A beeps and is
            // stored without a handoff; code B does not beep, and the list [A, B] goes to the
            // listener. In single-code mode isFirstScan stays true, so every code beeps when
            // FGBUZZ is set.
            if (!isSingleScan){
                isFirstScan = false
            }
        } else {
            isFirstScan = true
        }

        checkAndNotifyListener()
    }

    /**
     * 受信バーコードタイプを登録する
     * @param type BarcodeDataType
     */
    private fun handleDataType(type: Int) {
        pendingData?.let {
            it.type = type
        } ?: run  {
            pendingData = AppBarcodeData(type = type)
        }
        // checkAndNotifyListener runs after both text and type, so an entry completes on whichever
        // of the two broadcasts comes last.
        checkAndNotifyListener()
    }

    /**
     * リスナーにデータを送信可能か否か判断し、可能であれば送信する
     */
    private fun checkAndNotifyListener() {
        if (pendingData?.data != null && pendingData?.type != null) {
            // A copy is stored, so setting pendingData to null next leaves the stored entry
            // intact. The list lives in the companion, so it outlives deinit; it is emptied only
            // after a handoff or on a timeout.
            scanDataList.add(pendingData!!.copy())

            // 複数の読み取りデータを配列にしてリスナーに送信
            pendingData = null // データ送信前にクリア
            val listener = appBarcodeEventListener

            // 単一コード または 単一コード読取中に複数スキャンした場合、読取終了する
            if (listener != null && (isSingleScan || isFirstScan) ) {
                // Each handoff gets its own thread, which quits itself in the finally block after
                // the listener call, the clear and stopScan, so onReadData never runs on the main
                // thread.
                val handlerThread = HandlerThread("BarcodeListener")
                handlerThread.start()
                val handler = Handler(handlerThread.looper)
                handler.post {
                    try {
                        // This same list object is cleared right after the call returns, so a
                        // listener has to copy the entries to keep them. The clear and stopScan
                        // run even when onReadData throws, so the next trigger press scans again.
                        listener.onReadData(scanDataList)
                    } catch (e: Exception) {
                        // 例外処理
                    } finally {
                        scanDataList.clear()
                        stopScan()
                        handlerThread.quit()
                    }
                }
            }
        }
    }

    /**
     * ブロードキャストを送信する
     * @param action String
     * @param extras Bundle?
     */
    private fun sendBroadcast(action: String, extras: Bundle? = null) {
        // Nothing is sent while applicationContext is null, which is the case before the
        // companion's init and after its deinit; the sound and vibration senders below behave the
        // same way.
        applicationContext?.let {
            val intent = Intent()
            intent.action = action
            if (extras != null) {
                intent.putExtras(extras)
            }
            it.sendBroadcast(intent)
        }
    }

    /**
     * ステータススキャンブザーに関する設定を無効にする
     */
    private fun soundOff(){
        // Turns the scan service's own sound off by sending ACTION_SCAN_SOUND with sound=false;
        // soundOn below sends the same action with true, and deinit uses it to restore the sound.
        val intent = Intent()
        intent.action = ACTION_SCAN_SOUND
        intent.putExtra(EXTRA_SOUND, false)
        applicationContext?.sendBroadcast(intent)
    }

    /**
     * ステータススキャンブザーに関する設定を有効にする
     */
    private fun soundOn(){
        val intent = Intent()
        intent.action = ACTION_SCAN_SOUND
        intent.putExtra(EXTRA_SOUND, true)
        applicationContext?.sendBroadcast(intent)
    }

    /**
     * バイブレーションの設定を無効にする
     */
    private fun vibrationOff(){
        val intent = Intent()
        intent.action = ACTION_SCAN_VIBRATION
        intent.putExtra(EXTRA_VIBRATION, false)
        applicationContext?.sendBroadcast(intent)
    }

    /**
     * AppBarcodeManager設定用のBundleを生成する
     * @param type Int
     * @param extend Boolean
     * @param ext Byte
     * @param num Byte
     * @param value Any?
     * @return Bundle
     */
    private fun generateBundleData(
        type: Int,
        extend: Boolean,
        ext: Byte,
        num: Byte,
        value: Any?
    ): Bundle {
        // Every setting bundle carries TYPE, INDEX (always SETTING_INDEX), EXTEND, EXT and NUM.
        // VALUE is stored with the put method that matches the runtime type of value, and any
        // other type, or null, leaves VALUE out. Example: configureNoReadMessage(true) gives TYPE
        // 1, INDEX 2, EXTEND false, EXT 0, NUM 0x5E and a Byte VALUE of 1.
        return Bundle().apply {
            putInt("TYPE", type)
            putInt("INDEX", SETTING_INDEX)
            putBoolean("EXTEND", extend)
            putByte("EXT", ext)
            putByte("NUM", num)
            when (value) {
                is Int -> putInt("VALUE", value)
                is Byte -> putByte("VALUE", value)
                is String -> putString("VALUE", value)
            }
        }
    }

    /**
     * ブロードキャストの登録
     */
    private fun registerReceiver() {
        // Nothing is registered when applicationContext is null, and any exception is swallowed,
        // so a failed registration shows only as scan broadcasts never reaching onReceive.
        try {
            applicationContext?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // エクスポートしないレシーバーとして登録
                    it.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    // API 33未満では追加のフラグなしで登録
                    it.registerReceiver(receiver, filter)
                }
            }
        } catch (e: Exception) {
            //ログ未実装
        }
    }

    /**
     * ブロードキャストの登録解除
     */
    private fun unregisterReceiver() {
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example on a second deinit or after configureSetting has already
        // unregistered it; the catch absorbs that.
        try {
            applicationContext?.let {
                it.unregisterReceiver(receiver)
            }
        } catch (e: Exception) {
            // ログ未実装
        }
    }

    /**
     * バーコードスキャンの初期化
     */
    fun init() {
        // スキャン処理をストップにする
        scanState = ScanState.Stop

        // ブロードキャストを登録する
        registerReceiver()
    }


    /**
     * スキャンの終了
     */
    fun deinit() {
        // Also reached through configureSetting, which keeps instance, applicationContext and the
        // listener. The broadcasts below restore these states: no-read message off, single-code
        // mode (isSingleScan true), sound on and QR on.
        scanState = ScanState.Stop

        // From here on, trigger, data and type broadcasts are not handled until registerReceiver
        // runs again, from a new init or from leaveSetting.
        unregisterReceiver()

        // No Read Message OFF
        configureNoReadMessage(enable = false)
        // 複数バーコードの読み取りを無効
        configureMultiDecode(enabled = false)
        // BCDの読み取り時のブザー鳴動ON
        soundOn()
        // QRコードの有効化
        configureQRCode(enable = true)
    }

    /**
     * スキャンサービスを開始する
     */
    fun startScanService() {
        // スキャンサービスを開始する
        sendBroadcast(ACTION_SCAN_SERVICE_START)
    }

    /**
     * Scan2Key模倣モードを有効にする
     */
    fun enableScan2Key() {
        // Sends ACTION_SCAN2KEY_SETTING with scan2key=true; disableScan2Key below sends false, and
        // startScanService calls it after its wait.
        val extras = Bundle().apply {
            putBoolean(EXTRA_SCAN2KEY, true)
        }
        sendBroadcast(ACTION_SCAN2KEY_SETTING, extras)
    }

    /**
     * Scan2Key模倣モードを無効にする
     */
    fun disableScan2Key() {
        val extras = Bundle().apply {
            putBoolean(EXTRA_SCAN2KEY, false)
        }
        sendBroadcast(ACTION_SCAN2KEY_SETTING, extras)
    }


    /**
     * 商品口別の棚卸登録向けバーコードの設定を行う
     */
    fun configureKenpinYoteiList() {
        // Unlike configureShohinRegist, this sends fixed values that do not depend on appEnv. It
        // also sets isSingleScan directly instead of calling configureMultiDecode(false), so the
        // NUM 0x88 setting is not sent here.
        applyCommonSettings()

        // 複数データタイプのバーコードを無効化
        sendSetting(generateBundleData(1, false, 0x00, 0x00, 1.toByte()))// BCD39ON
        sendSetting(generateBundleData(1, false, 0x00, 0x30, 0.toByte())) // Transmit Check Digit ?
        sendSetting(generateBundleData(1, false, 0x00, 0x03, 0.toByte())) // Transmit Start/Stop
        sendSetting(generateBundleData(1, false, 0x00, 0x04, 0.toByte())) // Append ?
        sendSetting(generateBundleData(1, false, 0x00, 0x01, 0.toByte())) // Check Digit
        sendSetting(generateBundleData(1, false, 0x00, 0x08, 0.toByte())) // Full ASCII
        sendSetting(generateBundleData(1, false, 0x00, 0x06, 0.toByte())) // ITFON
        sendSetting(generateBundleData(1, false, 0x00, 0x07, 1.toByte())) // ITF Leading Zero
        sendSetting(generateBundleData(1, false, 0x00, 0x37, 1.toByte())) // Output Leading 0 if compatible JAN

        // 複数コードモードをOFF
        sendSetting(generateBundleData(1, true, 0x03, 0x84.toByte(), 0.toByte()))

        // QRコードの無効化
        configureQRCode(false)

        // 単一スキャンモードにする
        isSingleScan = true
    }

    /**
     * 商品登録用のバーコード設定を行う
     */
    fun configureShohinRegist(){

        // The appEnv flags are read at the time of the call, so later changes to them take effect
        // only when this runs again. QR is turned off last, whatever the flags are.
        val app = StormHTApplication.getInstance()
        applyCommonSettings()

        configureCode39(app)

        // 複数バーコードの読み取り設定
        configureMultiDecode(app)

        // JAN
        configureJANCode(app)

        // Code128
        configureCode128(app)

        // ITF
        configureITF(app)

        // QRコードの無効化
        configureQRCode(enable = false)
    }

    /**
     * Sends the baseline used by both screen configurations and by leaveSetting: value 0 for most
     * listed NUMs, the no-read message on, and the service's sound and vibration off. NUM values
     * above 0x7F do not fit Byte's -128..127 range, so they are converted with toByte(), which
     * wraps 0x8A (138) to -118.
     */
    private fun applyCommonSettings() {
        // Advanced Settings at Sc2Key Setting
        sendSetting(generateBundleData(1, true, 0x01, 0x92.toByte(), 1.toByte()))
        // Code32
        sendSetting(generateBundleData(1, false, 0x00, 0x8A.toByte(), 0.toByte()))
        // Chinese Sender
        sendSetting(generateBundleData(1, true, 0x03, 0x86.toByte(), 2.toByte()))
        // Advanced 5 of 5
        sendSetting(generateBundleData(1, true, 0x03, 0x85.toByte(), 1.toByte()))
        // No Read Message ON
        configureNoReadMessage(true)
        // ブザー鳴動OFF
        soundOff()
        // バイブレーションOFF
        vibrationOff()
        // Advanced Settings at Scanner Setting
        // EXTSCAN
        sendSetting(generateBundleData(1, false, 0x00, 0x02, 0.toByte()))
        // Multiple barcode reading
        sendSetting(generateBundleData(1, false, 0x00, 0x0C, 0.toByte()))
        // Same Barcode Reading Interval
        sendSetting(generateBundleData(1, false, 0x00, 0x53, 0.toByte()))
        sendSetting(generateBundleData(1, true, 0x02, 0x69, 0.toByte()))
        // Inverse 1D
        sendSetting(generateBundleData(1, false, 0x00, 0x0E, 0.toByte()))
        // BAR ST
        sendSetting(generateBundleData(1, false, 0x00, 0x54, 0.toByte()))
        // BAR SP
        sendSetting(generateBundleData(1, false, 0x00, 0x0D, 0.toByte()))
        // Symbolgy ID
        sendSetting(generateBundleData(1, false, 0x00, 0x09, 0.toByte()))
        // EOT Char
        sendSetting(generateBundleData(1, false, 0x00, 0x0A, 0.toByte()))
        // Decoding Illuminnation Blink
        sendSetting(generateBundleData(1, false, 0x00, 0x05, 0.toByte()))
        // Continuous Decoding
        sendSetting(generateBundleData(1, false, 0x00, 0x0B, 0.toByte()))
        // Default Dpm Mode
        sendSetting(generateBundleData(1, true, 0x01, 0x98.toByte(), 0.toByte()))
        // Inch Mode
        sendSetting(generateBundleData(1, true, 0x02, 0x6A, 0.toByte()))
        // Aim Brightness
        sendSetting(generateBundleData(1, true, 0x01, 0x52, 0.toByte()))
        // Code39
        sendSetting(generateBundleData(1, false, 0x00, 0x59, 0.toByte()))
        // Codabar
        sendSetting(generateBundleData(1, false, 0x00, 0x5A, 0.toByte()))
        // ITF
        sendSetting(generateBundleData(1, false, 0x00, 0x5B, 0.toByte()))
        //Exposure Maximum
        sendSetting(generateBundleData(1, true, 0x01, 0x22, 0.toByte()))
        // Exposure Minimum
        sendSetting(generateBundleData(1, true, 0x01, 0x23, 0.toByte()))
        // Exposure Default
        sendSetting(generateBundleData(1, true, 0x01, 0x46, 0.toByte()))
        // Gain Maximum
        sendSetting(generateBundleData(1, true, 0x02, 0x50, 0.toByte()))
        sendSetting(generateBundleData(1, true, 0x02, 0x63, 0.toByte()))
        sendSetting(generateBundleData(1, false, 0x00, 0x0F, 0.toByte()))
        // Legibility
        sendSetting(generateBundleData(1, false, 0x00, 0xE3.toByte(), 0.toByte()))
        // Default Shutter Speed
        sendSetting(generateBundleData(1, true, 0x01, 0x24, 0.toByte()))
        // Enhanced ISO 15415 Parameters
        sendSetting(generateBundleData(1, true, 0x01, 0x26, 0.toByte()))
        // Min/Max Correct Ratio
        sendSetting(generateBundleData(1, true, 0x02, 0x3E, 0.toByte()))
        // MinimumX Dimension
        sendSetting(generateBundleData(1, true, 0x04, 0x8F.toByte(), 0.toByte()))
        // Intensity Image Mode
        sendSetting(generateBundleData(1, true, 0x01, 0x55, 0.toByte()))
        // IntensityEnhancedParam
        sendSetting(generateBundleData(1, true, 0x01, 0x56, 0.toByte()))
        // Intensity Contrast Mudulation
        sendSetting(generateBundleData(1, true, 0x01, 0x73, 0.toByte()))
    }

    /**
     * バーコードスキャン設定ソフトを有効にする
     */
    fun configureSetting() {
        // Reuses the member deinit, which unregisters the receiver and restores the defaults but
        // leaves instance in place, so leaveSetting can later register the same receiver again.
        deinit()
    }

    /**
     * BCD読取不可時のスキャン表示
     */
    private fun configureNoReadMessage(enable: Boolean) {
        // Sent as VALUE for NUM 0x5E: 1 to enable the message, 0 to disable it.
        val value: Byte = if (enable) { 1 } else { 0 }
        sendSetting(generateBundleData(1, false, 0x00, 0x5E, value))
    }

    /**
     * BCD39の読取設定を設定する
     * @param app StormHTApplication
     */
    private fun configureCode39(app: StormHTApplication) {
        // Results: with BCD39X set, NUM 0x00 gets 1 and NUM 0x30 gets 0; with only BCD39O set,
        // both get 1; with neither set, NUM 0x00 gets 0 and NUM 0x30 gets 1. NUM 0x2B is always
        // sent as 1.
        if (app.appEnv.BCD39O or app.appEnv.BCD39X) {
            // チェックデジットあり
            sendSetting(generateBundleData(1, false, 0x00, 0x00, 1.toByte()))
        } else {
            // チェックデジットなし
            sendSetting(generateBundleData(1, false, 0x00, 0x00, 0.toByte()))
        }
        if (app.appEnv.BCD39X) {
            sendSetting(generateBundleData(1, false, 0x00, 0x30, 0.toByte()))
        } else {
            sendSetting(generateBundleData(1, false, 0x00, 0x30, 1.toByte()))
        }
        sendSetting(generateBundleData(1, false, 0x00, 0x2B, 1.toByte()))
    }

    /**
     * 複数コードモードの設定をする
     * @param app StormHTApplication
     */
    private fun configureMultiDecode(app: StormHTApplication) {
        // 複数読みあり＝２の場合、複数コードモードON
        if(app.appEnv.DANSUU == 2 && app.appEnvBCDID[0] != "" && app.appEnvBCDID[1] != ""){
            // Multi-code mode needs DANSUU equal to 2 and both of the first two appEnvBCDID
            // entries non-empty. Because && short-circuits, appEnvBCDID is indexed only when
            // DANSUU is 2.
            configureMultiDecode(enabled = true)
        } else {
            configureMultiDecode(enabled = false)
        }
    }

    /**
     * Besides sending the scanner-side mode, this sets isSingleScan, which checkAndNotifyListener
     * uses to choose between handing over every entry and every second entry.
     */
    private fun configureMultiDecode(enabled: Boolean) {
        // 複数コードモードの設定をする
        if (enabled) {
            // VALUE for NUM 0x88 is a character code: 'c' gives 99 here and '2' gives 50 below.
            isSingleScan = false
            // 複数コードモードをON
            sendSetting(generateBundleData(1, true, 0x03, 0x84.toByte(), 1.toByte()))
            // 組合せ可能な全角数を指定する
            sendSetting(generateBundleData(1, false, 0x00, 0x88.toByte(), 'c'.code.toByte()))
        } else {
            isSingleScan = true
            // 複数コードモードをOFF
            sendSetting(generateBundleData(1, true, 0x03, 0x84.toByte(), 0.toByte()))
            // 組合せ可能な全角数を指定する
            sendSetting(generateBundleData(1, false, 0x00, 0x88.toByte(), '2'.code.toByte()))
        }
    }

    /**
     * JANコードの読取設定を設定する
     * @param app StormHTApplication
     */
    private fun configureJANCode(app: StormHTApplication) {
        // With BCDJAN set, five NUMs get 1; without it, only three are set to 0, so NUM 0x28 and
        // 0x22 keep whatever value the scanner last received.
        if (app.appEnv.BCDJAN) {
            sendSetting(generateBundleData(1, false, 0x00, 0x03, 1.toByte()))
            sendSetting(generateBundleData(1, false, 0x00, 0x04, 1.toByte()))
            sendSetting(generateBundleData(1, false, 0x00, 0x01, 1.toByte()))
            sendSetting(generateBundleData(1, false, 0x00, 0x28, 1.toByte()))
            sendSetting(generateBundleData(1, false, 0x00, 0x22, 1.toByte()))
        } else {
            sendSetting(generateBundleData(1, false, 0x00, 0x03, 0.toByte()))
            sendSetting(generateBundleData(1, false, 0x00, 0x04, 0.toByte()))
            sendSetting(generateBundleData(1, false, 0x00, 0x01, 0.toByte()))
        }
    }

    /**
     * Code128の読取設定を設定する
     * @param app StormHTApplication
     */
    private fun configureCode128(app: StormHTApplication) {
        if (app.appEnv.BCD128) {
            sendSetting(generateBundleData(1, false, 0x00, 0x08, 1.toByte()))
        } else {
            sendSetting(generateBundleData(1, false, 0x00, 0x08, 0.toByte()))
        }
    }

    /**
     * ITFの読取設定を設定する（ITFは未使用なので、通常は無効にする）
     * @param app StormHTApplication
     */
    private fun configureITF(app: StormHTApplication) {
        if (app.appEnv.BCDITF) {
            sendSetting(generateBundleData(1, false, 0x00, 0x06, 1.toByte()))
        } else {
            sendSetting(generateBundleData(1, false, 0x00, 0x06, 0.toByte()))
        }
        // NUM 0x16 and 0x17 are sent as 0 whether or not BCDITF is set.
        sendSetting(generateBundleData(1, false, 0x00, 0x16, 0.toByte()))
        sendSetting(generateBundleData(1, false, 0x00, 0x17, 0.toByte()))
    }

    /**
     * QRコードの設定を変更する
     * @param enable Boolean
     */
    private fun configureQRCode(enable: Boolean) {
        // Both QR settings are extended bundles, with EXT 1 and EXT 2. deinit turns them on, and
        // both screen configurations turn them off.
        if (enable) {
            sendSetting(generateBundleData(1, true, 0x01, 0x25, 1.toByte()))
            sendSetting(generateBundleData(1, true, 0x02, 0x3D, 1.toByte()))
        } else {
            sendSetting(generateBundleData(1, true, 0x01, 0x25, 0.toByte()))
            sendSetting(generateBundleData(1, true, 0x02, 0x3D, 0.toByte()))
        }
    }

    /**
     * Setting値を送信する
     * @param bundle Bundle
     */
    private fun sendSetting(bundle: Bundle) {
        // All setting changes share ACTION_SETTING; which setting a bundle changes is given only
        // by its EXTEND, EXT and NUM entries.
        sendBroadcast(ACTION_SETTING, bundle)
    }

    /**
     * Holds the singleton, the application context used for every broadcast and the scan list, and
     * forms the public API. Every method except init goes through instance and has no effect on
     * the scanner while it is null.
     */
    companion object {
        // TAG
        private const val TAG = "AppBarcodeManager"

        // スキャンイベント関連のアクション
        private const val ACTION_SCAN_SOUND = "drametix.scanservice.sound"
        private const val ACTION_SCAN_VIBRATION = "drametix.scanservice.vibration"
        private const val ACTION_SOFTWARE_SCANKEY = "drametix.scanservice.software_scankey"
        private const val ACTION_SCAN_SERVICE_START = "drametix.scanservice.start"
        private const val ACTION_SCAN_SERVICE_DATATYPE = "drametix.scanservice.datatype"
        private const val ACTION_SCAN_SERVICE_DATA = "drametix.scanservice.data"
        private const val ACTION_SCAN2KEY_SETTING = "drametix.scanservice.scan2key_setting"
        private const val ACTION_SETTING = "drametix.scanservice.setting"
        private const val ACTION_TRIGGER_LEFT_DOWN = "SCAN_LEFT.down"
        private const val ACTION_TRIGGER_LEFT_UP = "SCAN_LEFT.up"
        private const val ACTION_TRIGGER_RIGHT_DOWN = "SCAN_RIGHT.down"
        private const val ACTION_TRIGGER_RIGHT_UP = "SCAN_RIGHT.up"

        // Extra関連のキー
        private const val EXTRA_SOUND = "sound"
        private const val EXTRA_VIBRATION = "vibration"
        private const val EXTRA_SCAN = "scan"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_SCAN2KEY = "scan2key"

        // 定数
        private const val NO_READ_TEXT = "No Read"

        /**
         * Sent as INDEX in every bundle built by generateBundleData.
         */
        private const val SETTING_INDEX = 2

        private var instance: AppBarcodeManager? = null
        private var applicationContext: Context? = null
        private val scanDataList: MutableList<AppBarcodeData> = mutableListOf()

        /**
         * スキャンイベントの監視を開始
         * @param context Context
         */
        fun init(context: Context) {
            // Only the first call after start-up or after deinit does anything; later calls, even
            // with another context, are ignored. The application context is stored rather than the
            // one passed in, so an Activity passed here is not kept alive by the companion.
            if (instance == null) {
                applicationContext = context.applicationContext
                instance = AppBarcodeManager()
                instance?.init()
            }
        }

        /**
         * スキャンイベントの監視を終了
         */
        fun deinit() {
            // The member deinit runs first, while applicationContext is still set, so its restore
            // broadcasts can still be sent. Clearing instance afterwards lets a later init create
            // a fresh one.
            instance?.deinit()
            instance = null
            applicationContext = null
        }

        /**
         * スキャンサービスの開始
         */
        fun startScanService() {
            // Each call launches on a new IO scope that nothing cancels. disableScan2Key is sent
            // 500 ms after the start broadcast.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    instance?.startScanService()

                    // イベント監視のウェイト
                    delay(500)
                } catch (e: InterruptedException) {
                    return@launch
                }

                // Scan2Key for .. を無効にする
                try {
                    instance?.disableScan2Key()
                } catch (e: InterruptedException) {
                    // 例外処理
                }
            }
        }

        fun enableScan2Key() {
            // The broadcast is sent from a background coroutine, so it may go out after this
            // function has returned.
            CoroutineScope(Dispatchers.IO).launch {
                instance?.enableScan2Key()
            }
        }

        fun disableScan2Key() {
            CoroutineScope(Dispatchers.IO).launch {
                instance?.disableScan2Key()
            }
        }

        /**
         * トリガキーによるスキャンイベントの発火を有効にする
         */
        fun enableTriggerKey() {
            // triggerEnabled starts false for each new instance, so trigger presses are ignored
            // until this is called after init.
            instance?.triggerEnabled = true
        }

        /**
         * トリガキーによるスキャンイベントを無効にする
         */
        fun disableTriggerKey() {
            instance?.triggerEnabled = false
        }

        /**
         * スキャンを開始する
         */
        fun startScan(){
            // Returns without effect unless an instance exists, triggers are enabled and no scan
            // is running. The state is set to Scanning before onDecodeStart and the scan-key
            // broadcast, so further presses during a scan are ignored.
            val manager = instance ?: return

            if(!manager.triggerEnabled){
                return
            }

            if(manager.scanState == ScanState.Scanning){
                return
            }

            manager.scanState = ScanState.Scanning

            manager.appBarcodeEventListener?.onDecodeStart()

            val extras = Bundle().apply {
                putBoolean(EXTRA_SCAN, true)
            }
            // Sends scan=true on ACTION_SOFTWARE_SCANKEY; stopScan sends the same action with
            // false.
            manager.sendBroadcast(ACTION_SOFTWARE_SCANKEY, extras)
        }

        /**
         * スキャンを停止する
         */
        fun stopScan(){
            // Not gated by triggerEnabled. It runs after each handoff and each timeout, and it
            // sets Stop even when no broadcast could be sent, so the next trigger press can start
            // a scan.
            instance?.let {
                val extras = Bundle().apply {
                    putBoolean(EXTRA_SCAN, false)
                }
                it.sendBroadcast(ACTION_SOFTWARE_SCANKEY, extras)
            }

            instance?.scanState = ScanState.Stop
        }

        /**
         * 棚卸基本ＩＦ向け設定を行う
         */
        fun configureKenpinYoteiList(){
            instance?.configureKenpinYoteiList()
        }

        /**
         * 商品登録向け設定を行う
         */
        fun configureShohinRegist(){
            instance?.configureShohinRegist()
        }

        /**
         * 設定向け設定を行う
         */
        fun configureSetting() {
            instance?.configureSetting()
        }

        /**
         * 設定を解除する
         */
        fun leaveSetting() {
            // Undoes configureSetting by registering the receiver again and resending the
            // baseline. Screen-specific settings are not resent, and isSingleScan stays true, as
            // the member deinit left it.
            instance?.registerReceiver()
            instance?.applyCommonSettings()
        }

        /**
         * イベントリスナを登録する
         * @param listener AppBarcodeEventListener
         */
        fun addListener(listener: AppBarcodeEventListener) {
            // Replaces any earlier listener; it has no effect when called before init.
            instance?.appBarcodeEventListener = listener
        }

        /**
         * イベントリスナを削除する
         */
        fun removeListener() {
            instance?.appBarcodeEventListener = null
        }
    }
}
