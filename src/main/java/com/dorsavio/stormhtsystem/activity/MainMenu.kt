/*
 * Runs the terminal's main menu. On creation it prunes old log files, makes sure a log folder
 * exists, starts a logger and raises the alarm volume. On every start it clears the shared per-job
 * variables in the application object, reloads all preferences into that object, checks for master
 * data and enables the menu buttons from those results. Each business button goes through
 * bizButtonEvent, which drops rapid taps, restricts navigation while a send-file path is recorded,
 * then writes a job number into the shared variables and starts the matching screen. System bars
 * are re-hidden after dialogs, focus changes, resume and pause, and the back key is ignored.
 */
package com.dorsavio.stormhtsystem.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.CmnProc
import com.dorsavio.stormhtsystem.common.ConfirmDialog
import com.dorsavio.stormhtsystem.common.PrefIO
import com.dorsavio.stormhtsystem.databinding.ActivityMenuBinding
import com.dorsavio.stormhtsystem.ui.myDBViewModel
import com.dorsavio.stormhtsystem.ui.myDBViewModelFactory
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Arrays
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * メインメニュー画面 Activity
 */
class MainMenu : AppCompatActivity() {

    /**
     * A 14-character prefix, an 8-digit yyyyMMdd date and the 4-character extension add up to the
     * 26 characters that isLogFile requires. MAX_LOG_FILES is compared with a zero-based counter,
     * so three matching files survive pruning.
     */
    companion object {
        // ログファイル名プレフィックス
        private const val LOG_FILE_PREFIX = "StormHTSystem_"

        // ログファイル拡張子
        private const val LOG_FILE_EXTENSION = ".log"

        // この件数を超えた古いログファイルを削除する
        private const val MAX_LOG_FILES = 2

        // ロガータグ
        private const val TAG = "MainMenu"

        // ヘッダーの高さ
        private const val HEADER_HEIGHT = 240
    }

    // ================================================================
    // プロパティ
    // ================================================================

    private val className = javaClass.simpleName
    private lateinit var binding: ActivityMenuBinding
    /**
     * Fetched once when the activity object is built. Its CONTEXT, appEnv, appEnv* arrays,
     * appExtVar and appCheckSendFilePath are the shared state this menu writes and reads.
     */
    private val myApp: StormHTApplication = StormHTApplication.getInstance()
    private val CmnProc = CmnProc()
    private val prefIO = PrefIO()
    /**
     * Created along with the activity. This class never shows it and only dismisses it, through
     * dismissProgressDialog.
     */
    private val progressDialog = ProgressDialog.newInstance(1, "処理中･･･")
    /**
     * Assigned in onStart before setupFunctionButtons attaches the exit listener that passes it to
     * chkRapidtap, and assigned again on each business-button tap.
     */
    private lateinit var VibService: Vibrator
    private lateinit var logger: Logger

    // ================================================================
    // ライフサイクルメソッド
    // ================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // アプリケーション初期化
        initializeApplication()

        // レイアウト設定
        setupLayout()

        // 音量設定
        configureAudioSettings()
    }

    /**
     * アプリケーションの初期化
     */
    private fun initializeApplication() {
        // Set here before logging setup and set again in onStart, so the stored context is
        // refreshed each time the menu becomes visible.
        myApp.CONTEXT = this
        setupLogging()
        createLogDirectory()
        initializeLogger()
    }

    /**
     * ログファイル設定
     */
    private fun setupLogging() {
        setLogFilename()
    }

    /**
     * ログディレクトリの作成
     */
    private fun createLogDirectory() {
        // Creates the "log" subfolder of the app's external files directory only when it is
        // absent, because Files.createDirectory throws if the target already exists.
        val logDir = File(getExternalFilesDir(null), "log")
        if (!logDir.exists()) {
            Files.createDirectory(logDir.toPath())
        }
    }

    /**
     * ロガーの初期化
     */
    private fun initializeLogger() {
        // The method name read from the stack frame at index 2 is used only as a label in the
        // startup log line.
        val stackTraceElement = Thread.currentThread().stackTrace[2]
        val methodName = stackTraceElement.methodName

        // This SLF4J logger writes only this startup message. Every other trace in the class goes
        // through android.util.Log with TAG.
        logger = LoggerFactory.getLogger(this::class.java)
        logger.debug("[$className.$methodName] StormHTSystem 起動.")
    }

    /**
     * レイアウトの設定
     */
    private fun setupLayout() {
        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Precondition: the theme must supply an action bar, otherwise the !! throws here. The
        // visible title comes from the header in the binding instead.
        supportActionBar!!.hide()
    }

    /**
     * 音量設定
     */
    private fun configureAudioSettings() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val maxVolumeAlarm = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // Sets the alarm stream to its maximum index with flags 0, so no volume UI is shown. This
        // happens once per creation, not on every start.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolumeAlarm, 0)
    }

    /**
     * The order matters. The vibrator must exist before the exit button listener that uses it is
     * wired. Preferences must be loaded into myApp before setupUI and showInitialMessages read
     * appEnv and appEnvOWNCD. The job variables are cleared every time the menu returns to the
     * foreground.
     */
    override fun onStart() {
        super.onStart()

        // バイブレーション初期化
        initializeVibrationService()

        // システムUI設定
        hideSystemUI()

        // コンテキスト更新
        myApp.CONTEXT = this

        // 外部変数初期化
        initializeExternalVariables()

        // システム設定ロード
        loadSystemSetting()

        // マスタデータチェック
        val existMaster = checkMasterData()

        // UI設定
        setupUI(existMaster)

        // 初期メッセージ表示
        showInitialMessages(existMaster)
    }

    /**
     * バイブレーションサービスの初期化
     */
    private fun initializeVibrationService() {
        VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * 外部変数の初期化
     */
    private fun initializeExternalVariables() {
        // Every field is reset to an empty string, 0 or false, so no job number, barcode, quantity
        // or row left by a previous screen carries into the next job started from here.
        with(myApp.appExtVar) {
            GYMNO = ""
            REGNO = ""
            BARCD1 = ""
            BARCD2 = ""
            TNTCD = ""
            SDATE = ""
            DDATE = ""
            CFMFLG = ""
            TORKBNCD = ""
            TORKBNNM = ""
            AITSKCD1 = ""
            AITSKCD2 = ""
            AITSKNM = ""
            AITSKNMS1 = ""
            AITSKNMS2 = ""
            PREQTY = 0
            CHKQTY = 0
            TDATE = ""
            TANANO = ""
            ROWID = 0
            RSPSNKMSG = ""
            GDLATE = 0
            LATEKBN = ""
            PACKNO = ""
            SNDDTFLG = false
        }
    }

    /**
     * UIの設定
     */
    private fun setupUI(isMasterDataExists: Boolean) {
        setupHeader()
        setupBusinessButtons(isMasterDataExists)
        setupFunctionButtons()
    }

    /**
     * ヘッダーの設定
     */
    private fun setupHeader() {
        // layoutParams.height is in pixels, so the header is a fixed 240 px whatever the screen
        // density. The value takes effect on the next layout pass.
        binding.linearHeader.layoutParams.height = HEADER_HEIGHT
        binding.textVersion.text = "ver ${getVersionName(this)}"
        binding.textTitle.text = "メインメニュー"
        title = "　　　　メインメニュー"
    }

    /**
     * 業務ボタンの設定
     */
    private fun setupBusinessButtons(isMasterDataExists: Boolean) {
        // Enablement rule for the business buttons: a button is on only when at least one of its
        // menu flags is set, the head-office code appEnvOWNCD[0] is non-empty and master data
        // exists. With default preferences (plain flags true, inspection flags false) the plain
        // flag alone satisfies the first part.
        val enabledColor = resources.getColor(android.R.color.black)
        val disabledColor = resources.getColor(android.R.color.darker_gray)

        // 1列目
        setupButton(binding.bizButton11, "仕入入荷", R.drawable.ic_baseline_mobile_friendly_24,
            (myApp.appEnv.SIRKPN || myApp.appEnv.SIRNYK) &&
                    myApp.appEnvOWNCD[0].isNotEmpty() && isMasterDataExists,
            enabledColor, disabledColor) { bizButtonEvent(11) }

        // Either flag enables the button. Which screen actually opens when both are set is decided
        // later in navigateToTransferReceiving.
        setupButton(binding.bizButton12, "移動入荷", R.drawable.ic_baseline_mobile_friendly_24,
            (myApp.appEnv.IDOKPN || myApp.appEnv.IDONYK) &&
                    myApp.appEnvOWNCD[0].isNotEmpty() && isMasterDataExists,
            enabledColor, disabledColor) { bizButtonEvent(12) }

        // 2列目
        setupButton(binding.bizButton21, "出　荷", R.drawable.ic_baseline_mobile_friendly_24,
            (myApp.appEnv.SHKKPN || myApp.appEnv.SHKGYM) &&
                    myApp.appEnvOWNCD[0].isNotEmpty() && isMasterDataExists,
            enabledColor, disabledColor) { bizButtonEvent(21) }

        // setupButton is never called for button 22, and the same holds for button 61 further
        // down. Their text, icon and visibility therefore come from the layout; only their enabled
        // state is cleared.
        binding.bizButton22.isEnabled = false

        // 3列目
        setupButton(binding.bizButton31, "棚　卸", R.drawable.ic_outline_add_circle_outline_24g,
            myApp.appEnv.TANGYM && myApp.appEnvOWNCD[0].isNotEmpty() && isMasterDataExists,
            enabledColor, disabledColor) { bizButtonEvent(31) }

        // Send, delete and receive need only the head-office code, not master data. Receive
        // therefore stays available when master data is missing, which is what the startup message
        // asks the user to do.
        setupButton(binding.bizButton32, "送　信", R.drawable.ic_baseline_file_upload_24,
            myApp.appEnvOWNCD[0].isNotEmpty(),
            enabledColor, disabledColor) { bizButtonEvent(32) }

        // 4列目
        setupButton(binding.bizButton41, "移　動", R.drawable.ic_outline_add_circle_outline_24g,
            myApp.appEnv.IDOSHP && myApp.appEnvOWNCD[0].isNotEmpty() && isMasterDataExists,
            enabledColor, disabledColor) { bizButtonEvent(41) }

        setupButton(binding.bizButton42, "削　除", R.drawable.ic_baseline_delete_forever_24,
            myApp.appEnvOWNCD[0].isNotEmpty(),
            enabledColor, disabledColor) { bizButtonEvent(42) }

        // 5列目
        setupButton(binding.bizButton51, "売　上", R.drawable.ic_outline_add_circle_outline_24g,
            myApp.appEnv.URIAGE && myApp.appEnvOWNCD[0].isNotEmpty() && isMasterDataExists,
            enabledColor, disabledColor) { bizButtonEvent(51) }

        setupButton(binding.bizButton52, "受　信", R.drawable.ic_baseline_file_download_24,
            myApp.appEnvOWNCD[0].isNotEmpty(),
            enabledColor, disabledColor) { bizButtonEvent(52) }

        // 6列目
        binding.bizButton61.isEnabled = false

        // Always enabled, so the head-office code can be entered even when every other button is
        // hidden.
        setupButton(binding.bizButton62, "設　定", R.drawable.ic_baseline_settings_24, true,
            enabledColor, disabledColor) { bizButtonEvent(62) }
    }

    /**
     * ボタンの設定
     */
    private fun setupButton(
        button: View, text: String, iconResId: Int, condition: Boolean,
        enabledColor: Int, disabledColor: Int, clickListener: () -> Unit
    ) {
        // Any view that is not a Button is left untouched, including its listener and enabled
        // state.
        if (button is Button) {
            button.text = text
            button.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0)

            // Disabled buttons become INVISIBLE rather than GONE, so they keep their cell and the
            // grid does not shift.
            if (condition) {
                button.setTextColor(enabledColor)
                button.isEnabled = true
                button.visibility = View.VISIBLE
                // A new listener replaces the old one each time onStart runs. Taps are ignored
                // while the button is in the activated state.
                button.setOnClickListener {
                    if (!button.isActivated) {
                        clickListener()
                    }
                }
            } else {
                button.setTextColor(disabledColor)
                button.isEnabled = false
                button.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * 機能ボタンの設定
     */
    private fun setupFunctionButtons() {
        // 終了ボタン
        binding.funcPanel1.text = "終了"
        // setCompoundDrawables draws nothing sensible without bounds, unlike the
        // WithIntrinsicBounds variant used in setupButton. The intrinsic size is therefore applied
        // first, and the icon is placed above the text.
        val exitIcon = resources.getDrawable(R.drawable.ic_baseline_logout_24)
        exitIcon.setBounds(0, 0, exitIcon.intrinsicWidth, exitIcon.intrinsicHeight)
        binding.funcPanel1.setCompoundDrawables(null, exitIcon, null, null)

        binding.funcPanel1.setOnClickListener {
            // A tap that chkRapidtap judges too soon after the previous one is dropped before the
            // dialog opens.
            if (CmnProc.chkRapidtap(VibService)) return@setOnClickListener

            showExitConfirmationDialog()
        }

        // 未使用ボタン
        binding.funcPanel2.isEnabled = false
        binding.funcPanel3.isEnabled = false
        binding.funcPanel4.isEnabled = false
    }

    /**
     * 終了確認ダイアログの表示
     */
    private fun showExitConfirmationDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("確認")
        builder.setMessage("終了します。\nよろしいですか？")
        // The positive button is labelled いいえ and only re-hides the system bars. The negative
        // button, labelled はい, finishes the activity. This dialog is the only way out, because
        // onBackPressed does nothing.
        builder.setPositiveButton("いいえ") { _, _ -> hideSystemUI() }
        builder.setNegativeButton("はい") { _, _ -> finish() }
        // Not cancelable, so neither the back key nor an outside touch closes it; only one of its
        // two buttons can.
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * 初期メッセージの表示
     */
    private fun showInitialMessages(existMaster: Boolean) {
        // A missing head-office code is reported first and hides the master-data message. That
        // message appears only when the code is set and no master data was found. Closing either
        // message re-hides the system bars.
        if (myApp.appEnvOWNCD[0].isEmpty()) {
            CmnProc.msgbox(this, "確認", "拠点設定がされていません。\n設定業務にて入力して下さい。") {
                hideSystemUI()
            }
        } else if (!existMaster) {
            CmnProc.msgbox(this, "確認", "マスターデータがありません。\n受信を行ってください。") {
                hideSystemUI()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The progress dialog is closed on both resume and pause, so it is not left up after
        // returning from another screen.
        dismissProgressDialog()
        hideSystemUI()
    }

    override fun onPause() {
        super.onPause()
        dismissProgressDialog()
        hideSystemUI()
    }

    /**
     * プログレスダイアログの非表示
     */
    private fun dismissProgressDialog() {
        // dismiss is called only when the fragment currently holds a dialog.
        if (progressDialog.dialog != null) {
            progressDialog.dismiss()
        }
    }

    /**
     * Both key handlers simply delegate to the superclass, so no hardware key gets special
     * treatment in this screen.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Re-applying the immersive flags on every focus change hides the bars again after a dialog or
     * system popup has taken focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUI()
    }

    /**
     * The back key is swallowed, so the menu cannot be left this way.
     */
    override fun onBackPressed() {
        // 何もしない
    }

    // ================================================================
    // ボタンイベント処理
    // ================================================================

    /**
     * ボタンイベント処理
     */
    private fun bizButtonEvent(btnNo: Int) {
        // The stack-frame name is used only as a log label, followed by the button number.
        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] 機能呼び出し ボタン番号:$btnNo.")

        // バイブレーション取得
        VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator

        // 連打防止
        if (CmnProc.chkRapidtap(VibService)) return

        // 送信ファイルチェック
        if (myApp.appCheckSendFilePath.isNotEmpty()) {
            // A non-empty appCheckSendFilePath, refreshed in loadFTPSettings on every start, means
            // unsent data is recorded. Normal navigation is then skipped and handleLockedState
            // decides what happens.
            handleLockedState(btnNo)
            return
        }

        // 対応する画面を呼び出す
        navigateToScreen(btnNo)
    }

    /**
     * ロック状態の処理
     */
    private fun handleLockedState(btnNo: Int) {
        // While locked, only send (32) and delete (42) open their screens. Every other number,
        // including receive (52) and settings (62), shows the message instead. Example: tapping 棚卸
        // (31) with a recorded path shows the dialog and starts nothing.
        when (btnNo) {
            32 /* 送　信 */, 42 /* 削　除 */ -> {
                // 送信・削除はロック中でも画面遷移を許可
                navigateToScreen(btnNo)
            }
            else -> {
                // その他はロック状態メッセージを表示
                val dialog = ConfirmDialog.create("", "送信が必要なデータがあります。\n送信してください。")
                dialog.show(supportFragmentManager, ConfirmDialog::class.java.simpleName)
                // No screen will be started, so any progress dialog still showing is closed.
                dismissProgressDialog()
            }
        }
    }

    /**
     * 画面遷移処理
     */
    private fun navigateToScreen(btnNo: Int) {
        // The first digit is the 列目 group and the second the position within it, matching the
        // calls in setupBusinessButtons. An unmatched number starts nothing but still reaches
        // overridePendingTransition.
        when (btnNo) {
            11 /* 仕入入荷 */ -> navigateToPurchaseReceiving()
            12 /* 移動入荷 */ -> navigateToTransferReceiving()
            21 /* 出　荷 */ -> navigateToShipping()
            31 /* 棚　卸 */ -> navigateToInventory()
            41 /* 移　動 */ -> navigateToTransfer()
            51 /* 売　上 */ -> navigateToSales()
            32 /* 送　信 */ -> navigateToSendData()
            42 /* 削　除 */ -> navigateToDeleteData()
            52 /* 受　信 */ -> navigateToReceiveData()
            62 /* 設　定 */ -> navigateToSettings()
        }
        // Passing 0 for both animations removes the transition animation for whichever screen was
        // just started.
        overridePendingTransition(0, 0)
    }

    /**
     * 仕入入荷画面へ遷移
     */
    private fun navigateToPurchaseReceiving() {
        // Inspection mode wins when both flags are on. With SIRKPN true, GYMNO becomes "11" and
        // the list screen starts for a result with request code 11, whatever SIRNYK says. Only
        // SIRKPN false with SIRNYK true gives "12" and the worker screen. With both false nothing
        // starts.
        if (myApp.appEnv.SIRKPN) {
            myApp.appExtVar.GYMNO = "11"
            val intent = Intent(this, KenpinYoteiListClass::class.java)
            startActivityForResult(intent, 11)
        } else if (myApp.appEnv.SIRNYK) {
            myApp.appExtVar.GYMNO = "12"
            val intent = Intent(this, SetSagyosyaClass::class.java)
            startActivity(intent)
        }
    }

    /**
     * 移動入荷画面へ遷移
     */
    private fun navigateToTransferReceiving() {
        // Same precedence as purchase receiving: GYMNO "21" for inspection, "22" otherwise. Here
        // the inspection list is started without asking for a result.
        if (myApp.appEnv.IDOKPN) {
            myApp.appExtVar.GYMNO = "21"
            val intent = Intent(this, KenpinYoteiListClass::class.java)
            startActivity(intent)
        } else if (myApp.appEnv.IDONYK) {
            myApp.appExtVar.GYMNO = "22"
            val intent = Intent(this, SetSagyosyaClass::class.java)
            startActivity(intent)
        }
    }

    /**
     * 出荷画面へ遷移
     */
    private fun navigateToShipping() {
        // Shipping writes "31" for inspection and "32" otherwise, again preferring SHKKPN when
        // both flags are on.
        if (myApp.appEnv.SHKKPN) {
            myApp.appExtVar.GYMNO = "31"
            val intent = Intent(this, KenpinYoteiListClass::class.java)
            startActivity(intent)
        } else if (myApp.appEnv.SHKGYM) {
            myApp.appExtVar.GYMNO = "32"
            val intent = Intent(this, SetSagyosyaClass::class.java)
            startActivity(intent)
        }
    }

    /**
     * 棚卸画面へ遷移
     */
    private fun navigateToInventory() {
        // Inventory, transfer and sales each have a single mode. They write the one-digit job
        // numbers "4", "5" and "6" and open the worker screen.
        myApp.appExtVar.GYMNO = "4"
        val intent = Intent(this, SetSagyosyaClass::class.java)
        startActivity(intent)
    }

    /**
     * 移動画面へ遷移
     */
    private fun navigateToTransfer() {
        myApp.appExtVar.GYMNO = "5"
        val intent = Intent(this, SetSagyosyaClass::class.java)
        startActivity(intent)
    }

    /**
     * 売上画面へ遷移
     */
    private fun navigateToSales() {
        myApp.appExtVar.GYMNO = "6"
        val intent = Intent(this, SetSagyosyaClass::class.java)
        startActivity(intent)
    }

    /**
     * 送信画面へ遷移
     */
    private fun navigateToSendData() {
        // Send, delete and receive write "7", "8" and "9". Settings writes no job number and
        // instead adds the boolean extra fromMainMenu.
        myApp.appExtVar.GYMNO = "7"
        val intent = Intent(this, SendDataClass::class.java)
        startActivity(intent)
    }

    /**
     * 削除画面へ遷移
     */
    private fun navigateToDeleteData() {
        myApp.appExtVar.GYMNO = "8"
        val intent = Intent(this, DeleteDataClass::class.java)
        startActivity(intent)
    }

    /**
     * 受信画面へ遷移
     */
    private fun navigateToReceiveData() {
        myApp.appExtVar.GYMNO = "9"
        val intent = Intent(this, RecieveDataClass::class.java)
        startActivity(intent)
    }

    /**
     * 設定画面へ遷移
     */
    private fun navigateToSettings() {
        val intent = Intent(this, SystemSettingClass::class.java)
        intent.putExtra("fromMainMenu", true)
        startActivity(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val methodName = Thread.currentThread().stackTrace[2].methodName

        Log.d(TAG, "[$className.$methodName] Activity Return.")
        Log.d(TAG, "[$className.$methodName] requestCode=$requestCode.")

        // Only request code 11 is ever started for a result here, and the outcome is just logged.
        // RESULT_OK logs the ExMessage string extra when data is present, RESULT_CANCELED logs a
        // back-key note, other codes log nothing, and no state changes.
        when (resultCode) {
            RESULT_OK -> {
                data?.let {
                    val extra = it.getStringExtra("com.dorsavio.stormhtsystem.stormHTsystem.ExMessage")
                    Log.d(TAG, "[$className.$methodName] data=$extra")
                }
            }
            RESULT_CANCELED -> {
                Log.d(TAG, "[$className.$methodName] 端末の戻るボタンが押されました.")
            }
        }
    }

    // ================================================================
    // 設定読み込み処理
    // ================================================================

    /**
     * システム設定の読み込み
     */
    private fun loadSystemSetting() {
        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] システム設定の読み込み.")

        // The loaders run in this order, each overwriting fields on myApp. loadFTPSettings runs
        // last and also refreshes appCheckSendFilePath, the value bizButtonEvent checks for the
        // send lock.
        loadBaseSettings()
        loadTerminalSettings()
        loadMenuSettings()
        loadBarcodeSettings()
        loadOperationSettings()
        loadDisplaySettings()
        loadFTPSettings()
    }

    /**
     * 拠点設定の読み込み
     */
    private fun loadBaseSettings() {
        // A missing preference reads as an empty string. An empty head-office code hides every
        // button except settings and triggers the setup message.
        myApp.appEnvOWNCD[0] = prefIO.readSettingS(this, "拠点コード(本店コード)", "")
        myApp.appEnvOWNCD[1] = prefIO.readSettingS(this, "拠点コード(支店コード)", "")

        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] ［拠点設定］")
        Log.d(TAG, "[$className.$methodName] ・拠点コード(本店コード)：${myApp.appEnvOWNCD[0]}.")
        Log.d(TAG, "[$className.$methodName] ・拠点コード(支店コード)：${myApp.appEnvOWNCD[1]}.")
    }

    /**
     * 端末設定の読み込み
     */
    private fun loadTerminalSettings() {
        // Defaults apply when a key was never saved: buzzer and vibration on, terminal number 0,
        // default quantity 1.
        myApp.appEnv.FGBUZZ = prefIO.readSettingB(this, "ブザー音", true)
        myApp.appEnv.FGVIBR = prefIO.readSettingB(this, "バイブレーション", true)
        myApp.appEnv.TERMNO = prefIO.readSettingI(this, "端末番号", 0)
        myApp.appEnv.DEFNUM = prefIO.readSettingI(this, "数値デフォルト", 1)

        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] ［端末設定］")
        Log.d(TAG, "[$className.$methodName] ・ブザー音　　　　　　　：${if (myApp.appEnv.FGBUZZ) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・バイブレーション　　　：${if (myApp.appEnv.FGVIBR) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・端末番号　　　　　　　：${myApp.appEnv.TERMNO}.")
        Log.d(TAG, "[$className.$methodName] ・数値デフォルト　　　　：${myApp.appEnv.DEFNUM}.")
    }

    /**
     * メニュー設定の読み込み
     */
    private fun loadMenuSettings() {
        // Plain modes default to on and inspection modes to off, so a fresh install offers each
        // receiving and shipping button in its plain mode.
        myApp.appEnv.SIRNYK = prefIO.readSettingB(this, "仕入入荷", true)
        myApp.appEnv.SIRKPN = prefIO.readSettingB(this, "仕入入荷(検品)", false)
        myApp.appEnv.IDONYK = prefIO.readSettingB(this, "移動入荷", true)
        myApp.appEnv.IDOKPN = prefIO.readSettingB(this, "移動入荷(検品)", false)
        myApp.appEnv.SHKGYM = prefIO.readSettingB(this, "出荷", true)
        myApp.appEnv.SHKKPN = prefIO.readSettingB(this, "出荷(検品)", false)
        myApp.appEnv.TANGYM = prefIO.readSettingB(this, "棚卸", true)
        myApp.appEnv.IDOSHP = prefIO.readSettingB(this, "移動", true)
        myApp.appEnv.URIAGE = prefIO.readSettingB(this, "売上", true)

        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] ［メニュー設定］")
        Log.d(TAG, "[$className.$methodName] ・仕入入荷　　　　　　　：${if (myApp.appEnv.SIRNYK) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・仕入入荷検品　　　　　：${if (myApp.appEnv.SIRKPN) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・移動入荷　　　　　　　：${if (myApp.appEnv.IDONYK) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・移動入荷検品　　　　　：${if (myApp.appEnv.IDOKPN) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・出荷検品　　　　　　　：${if (myApp.appEnv.SHKGYM) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・出荷　　　　　　　　　：${if (myApp.appEnv.SHKKPN) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・棚卸　　　　　　　　　：${if (myApp.appEnv.TANGYM) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・移動　　　　　　　　　：${if (myApp.appEnv.IDOSHP) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・売上　　　　　　　　　：${if (myApp.appEnv.URIAGE) "ON" else "OFF"}.")
    }

    /**
     * バーコード設定の読み込み
     */
    private fun loadBarcodeSettings() {
        // Only JAN13 is on by default, with one tier (段数 1). The tier and exclusion codes in
        // appEnvBCDID[0], [1] and [2] default to empty.
        myApp.appEnv.BCDJAN = prefIO.readSettingB(this, "JAN13", true)
        myApp.appEnv.BCD39O = prefIO.readSettingB(this, "CODE39CDあり", false)
        myApp.appEnv.BCD39X = prefIO.readSettingB(this, "CODE39CDなし", false)
        myApp.appEnv.BCD128 = prefIO.readSettingB(this, "CODE128", false)
        myApp.appEnv.BCDITF = prefIO.readSettingB(this, "ITF", false)
        myApp.appEnv.DANSUU = prefIO.readSettingI(this, "段数", 1)
        myApp.appEnvBCDID[0] = prefIO.readSettingS(this, "段識別コード（上段）", "")
        myApp.appEnvBCDID[1] = prefIO.readSettingS(this, "段識別コード（下段）", "")
        myApp.appEnvBCDID[2] = prefIO.readSettingS(this, "除外コード", "")

        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] ［バーコード設定］")
        Log.d(TAG, "[$className.$methodName] ・種別／JAN13 　　　　　：${if (myApp.appEnv.BCDJAN) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・種別／CODE39CDあり　　：${if (myApp.appEnv.BCD39O) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・種別／CODE39CD無し　　：${if (myApp.appEnv.BCD39X) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・種別／CODE128　　　　 ：${if (myApp.appEnv.BCD128) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・種別／ITF 　　　　　　：${if (myApp.appEnv.BCDITF) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・段数　　　　　　　　　：${myApp.appEnv.DANSUU}.")
        Log.d(TAG, "[$className.$methodName] ・段識別コード（上段）　：${myApp.appEnvBCDID[0]}.")
        Log.d(TAG, "[$className.$methodName] ・段識別コード（下段）　：${myApp.appEnvBCDID[1]}.")
        Log.d(TAG, "[$className.$methodName] ・除外コード　　　　　　：${myApp.appEnvBCDID[2]}.")
    }

    /**
     * 運用規制設定の読み込み
     */
    private fun loadOperationSettings() {
        myApp.appEnv.FGKPN1 = prefIO.readSettingB(this, "指示数以外の完了", true)
        myApp.appEnv.FGSRSK = prefIO.readSettingB(this, "仕入先指定", false)
        myApp.appEnv.FGGBKA = prefIO.readSettingB(this, "仕入原価表示", true)
        myApp.appEnv.FGPCNO = prefIO.readSettingB(this, "パッキンNo使用", false)
        myApp.appEnv.FGOFRT = prefIO.readSettingB(this, "オフ率使用", false)
        // These two keys are read from string resources rather than literals, so the stored key
        // follows whatever text those resources hold.
        myApp.appEnv.FGSUSE = prefIO.readSettingB(this, getString(R.string.Ga1Label606), true)
        myApp.appEnv.FGPSSW = prefIO.readSettingB(this, getString(R.string.Ga1Label607), true)

        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] ［運用規制設定］")
        Log.d(TAG, "[$className.$methodName] ・指示数以外の完了不可　：${if (myApp.appEnv.FGKPN1) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・仕入先指定しない　　　：${if (myApp.appEnv.FGSRSK) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・仕入原価を表示しない　：${if (myApp.appEnv.FGGBKA) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・パッキンNoを使用する　：${if (myApp.appEnv.FGPCNO) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・オフ率を利用する　　　：${if (myApp.appEnv.FGOFRT) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・作業者の使用　　　　　：${if (myApp.appEnv.FGSUSE) "ON" else "OFF"}.")
        Log.d(TAG, "[$className.$methodName] ・出荷時にP/S区分の指定を行う：${if (myApp.appEnv.FGPSSW) "ON" else "OFF"}.")
    }

    /**
     * 表示設定の読み込み
     */
    private fun loadDisplaySettings() {
        // Defaults to 0 when never saved.
        myApp.appEnv.DSPREFFIRSTLINE = prefIO.readSettingI(this, getString(R.string.Ga1Label801), 0)

        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] ［表示設定］")
        Log.d(TAG, "[$className.$methodName] ・照会画面 1段目　　　　：${myApp.appEnv.DSPREFFIRSTLINE}.")
    }

    /**
     * FTP設定の読み込み
     */
    private fun loadFTPSettings() {
        // appEnvFTPADRS holds the four address parts at indexes 0 to 3, the port at 4 and a domain
        // name at 5. Only indexes 0 to 4 are logged, with the four parts joined by dots.
        myApp.appEnvFTPADRS[0] = prefIO.readSettingS(this, "アドレス１", "")
        myApp.appEnvFTPADRS[1] = prefIO.readSettingS(this, "アドレス２", "")
        myApp.appEnvFTPADRS[2] = prefIO.readSettingS(this, "アドレス３", "")
        myApp.appEnvFTPADRS[3] = prefIO.readSettingS(this, "アドレス４", "")
        myApp.appEnvFTPADRS[5] = prefIO.readSettingS(this, "ドメイン名", "")
        myApp.appEnvFTPADRS[4] = prefIO.readSettingS(this, "ポート", "")
        myApp.appEnvFTPACNT[0] = prefIO.readSettingS(this, "FTPユーザ", "")
        myApp.appEnvFTPACNT[1] = prefIO.readSettingS(this, "パスワード", "")
        myApp.appEnvFTPACNT[2] = prefIO.readSettingS(this, "接続先DIR", "")
        // Defaults to 2. The log reports 1 as active and any other value as passive.
        myApp.appEnv.FTPMOD = prefIO.readSettingI(this, "転送モード", 2)

        val methodName = Thread.currentThread().stackTrace[2].methodName
        Log.d(TAG, "[$className.$methodName] ［ＦＴＰ通信設定］")
        Log.d(TAG, "[$className.$methodName] ・アドレス　　　　　　　：${myApp.appEnvFTPADRS[0]}.${myApp.appEnvFTPADRS[1]}.${myApp.appEnvFTPADRS[2]}.${myApp.appEnvFTPADRS[3]}.")
        Log.d(TAG, "[$className.$methodName] ・ポート　　　　　　　　：${myApp.appEnvFTPADRS[4]}.")
        Log.d(TAG, "[$className.$methodName] ・ユーザ　　　　　　　　：${myApp.appEnvFTPACNT[0]}.")
        // Only whether a password exists is logged, never its value.
        Log.d(TAG, "[$className.$methodName] ・パスワード　　　　　　：${if (myApp.appEnvFTPACNT[1].isEmpty()) "設定なし" else "設定あり"}.")
        Log.d(TAG, "[$className.$methodName] ・転送モード　　　　　　：${if (myApp.appEnv.FTPMOD == 1) "アクティブ" else "パッシブ"}.")
        Log.d(TAG, "[$className.$methodName] ・接続先ディレクトリ　　：${myApp.appEnvFTPACNT[2]}.")

        // 送信ファイルパスの読み込み
        myApp.appCheckSendFilePath = prefIO.readSettingS(this, "check_send_file_path", "")
    }

    // ================================================================
    // マスタデータチェック処理
    // ================================================================

    /**
     * マスタデータの有無を確認
     */
    private fun checkMasterData(): Boolean {
        val methodName = Thread.currentThread().stackTrace[2].methodName

        // ViewModelの取得
        val viewModel by viewModels<myDBViewModel> {
            // The local viewModels delegate is lazy. It builds the view model through a factory
            // given the application's repository, and is first resolved inside runBlocking below.
            myDBViewModelFactory((application as StormHTApplication).repository)
        }

        Log.d(TAG, "[$className.$methodName] 初期データチェック.")

        // マスタデータ有無の判定結果を返す
        return runBlocking {
            val flag = viewModel.getTokskExist()
            if (flag) {
                Log.d(TAG, "[$className.$methodName] マスターデータあり.")
            } else {
                Log.d(TAG, "[$className.$methodName] マスターデータなし／初期状態と判断.")
            }
            flag
        }
    }

    // ================================================================
    // ユーティリティメソッド
    // ================================================================

    /**
     * ログファイル名の設定
     */
    private fun setLogFilename(): String {
        // 今日の日付を取得
        val day = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))

        // ログフォルダ内のファイルリスト取得
        val files = filesDir.listFiles()

        // 降順ソート
        Arrays.sort(files, Collections.reverseOrder())

        // ログファイル数のカウント
        var count = 0
        // The scan covers the internal filesDir. Sorting by descending path puts names with later
        // yyyyMMdd dates first, and only files passing isLogFile advance the counter. Example:
        // with four log files, counts 0, 1 and 2 are kept, and the fourth, at count 3 >
        // MAX_LOG_FILES, is deleted along with any older ones.
        for (file in files) {
            if (isLogFile(file)) {
                // 基準件数を超えた古いログファイルを削除する
                if (count > MAX_LOG_FILES) {
                    val msg = file.name + "：古いログファイルを削除"
                    println(msg)
                    // The counter advances whether or not the delete succeeds, so a file that
                    // could not be removed still occupies a position.
                    file.delete()
                }
                count++
            }
        }

        // Builds today's name from prefix, 8-digit date and extension. At 26 characters it would
        // itself pass isLogFile on a later scan.
        return LOG_FILE_PREFIX + day + LOG_FILE_EXTENSION
    }

    /**
     * ログファイルか判定
     */
    private fun isLogFile(file: File): Boolean {
        // Requires exactly 26 characters: 14 for the prefix and 4 for the extension leave 8 for
        // the date. Those 8 middle characters are not checked to be digits.
        return file.name.length == 26 &&
                file.name.startsWith(LOG_FILE_PREFIX) &&
                file.name.endsWith(LOG_FILE_EXTENSION)
    }

    /**
     * バージョン名を取得
     */
    private fun getVersionName(activity: Activity): String? {
        // On NameNotFoundException the stack trace is printed and null is returned, which the
        // header string template renders as "ver null".
        return try {
            val packageName = activity.packageName
            val packageManager = activity.packageManager
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * システムUIを隠す
     */
    private fun hideSystemUI() {
        // Sticky immersive mode with a hidden navigation bar and a fullscreen layout. The bars can
        // return on a swipe or after a dialog, so this is re-applied from lifecycle, focus and
        // dialog callbacks throughout the class.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}
