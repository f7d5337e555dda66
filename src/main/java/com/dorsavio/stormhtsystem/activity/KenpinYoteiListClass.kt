/*
 * Shows a list of NykYtiListRec records for the current GYMNO and owner codes and opens
 * KenpinYoteiGaiyoClass for the record the user picks by double-tap, by the select button, or by
 * scanning its REGNO. The choice is not passed in the intent; it travels through myApp.appExtVar
 * (REGNO, CFMFLG, GYMNO), which other screens share. The lifecycle sets the order: onCreate builds
 * the LiveData query, onStart wires a fresh adapter and the buttons, onResume clears any selection
 * and registers the scanner, and onPause releases it. GYMNO "11" turns off every scanner path.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.Intent
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.AlertDialogFragmentEx
import com.dorsavio.stormhtsystem.common.AppBarcodeData
import com.dorsavio.stormhtsystem.common.AppBarcodeEventListener
import com.dorsavio.stormhtsystem.common.AppBarcodeManager
import com.dorsavio.stormhtsystem.common.BarcodeType
import com.dorsavio.stormhtsystem.common.CmnProc
import com.dorsavio.stormhtsystem.databinding.ActivityNykytilistBinding
import com.dorsavio.stormhtsystem.db.NykYtiListRec
import com.dorsavio.stormhtsystem.ui.NykYtiListAdapter
import com.dorsavio.stormhtsystem.ui.myDBViewModel
import com.dorsavio.stormhtsystem.ui.myDBViewModelFactory

class KenpinYoteiListClass : AppCompatActivity() {

    /**
     * Assigned in onStart and again before the not-found feedback in scanDataProcess; chkRapidtap
     * receives it on each button tap.
     */
    lateinit var VibService: Vibrator

    private lateinit var binding: ActivityNykytilistBinding

    val ALERT_REQUEST_CODE = 10001
    /**
     * isPopuped looks for this tag to tell whether an alert is open.
     */
    val alertDailogTag = "alert dialog"
    private lateinit var fragmentManager: FragmentManager

    val myApp = StormHTApplication.getInstance()

    val cmnProc = CmnProc()

    private val className: String = this.javaClass.simpleName
    /**
     * A 100 ms pulse at default amplitude, played by errorBeepVib only when FGVIBR is set.
     */
    private val vibrationEffect: VibrationEffect = VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)

    // データ取得用
    private lateinit var list: LiveData<List<NykYtiListRec>>

    /**
     * ROWID of the last tapped row, where 0 means no pending tap; together with actTapSt it drives
     * double-tap detection.
     */
    private var actTapPos: Int = 0
    private var actTapSt: Long = 0
    /**
     * True only when the last tap left a row selected; funcPanel4 requires it as well as a
     * non-empty REGNO.
     */
    var actTapSel: Boolean = false

    /**
     * onDecodeStart shows the progress dialog, which disables the trigger; closeProgress
     * re-enables it, either on timeout or after a result is handled.
     */
    private val eventListener: AppBarcodeEventListener = object : AppBarcodeEventListener {
        override fun onReadData(barcodeData: List<AppBarcodeData>) {
            if (barcodeData.isNotEmpty()) {
                // Only the first decoded result is used; any others are ignored.
                scanDataProcess(barcodeData[0].data!!, barcodeData[0].type!!)
            }
        }

        override fun onDecodeStart() {
            cmnProc.chkRapidtap()
            showProgressDialog()
        }

        override fun onDecodeTimeout() {
            closeProgress()
        }
    }

    // 処理中表示用ダイアログ
    private val progressDialog: ProgressDialog = ProgressDialog.newInstance(1, "処理中･･･")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        Log.d("debugTag", "[" + className + "." + methodName + "] " + "入荷指示選択 " + "開始.")
        binding = ActivityNykytilistBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val myDBViewModel by viewModels<myDBViewModel> {
            myDBViewModelFactory((application as StormHTApplication).repository)
        }
        // GYMNO is read once here, so the query follows the job code in force when the activity is
        // created.
        list = myDBViewModel.getKpnYoteiList(myApp.appExtVar.GYMNO, myApp.appEnvOWNCD.get(0), myApp.appEnvOWNCD.get(1))
    }

    /**
     * A new adapter is created on every start, so the observer below must be rebound to it.
     */
    override fun onStart() {
        super.onStart()
        VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator
        myApp.CONTEXT = this

        // RecyclerView
        //onClickコールバックがわりにこいつを渡す。
        val adapter = NykYtiListAdapter(myApp.appExtVar.GYMNO) { listRec ->
            adapterOnClick(listRec)
        }
        binding.recyclerview.adapter = adapter
        binding.recyclerview.layoutManager = LinearLayoutManager(this)

        // The observer of an earlier start goes with its adapter.
        list.removeObservers(this)
        // The observer is tied to this activity's lifecycle, so each emission replaces the
        // adapter's list only while the activity is started.
        list.observe(this) { recs ->
            adapter.submitList(recs)
        }

        // Sets the title and the heading of the second column from the job code; any unknown code
        // leaves both blank.
        when (myApp.appExtVar.GYMNO) {
            "11" -> {
                title = getString(R.string.G11Title)
                binding.ListFldName2.setText("仕　入　先")
            }
            "21" -> {
                title = getString(R.string.G21Title)
                binding.ListFldName2.setText("出　庫　元")}
            "31" -> {
                title = getString(R.string.G31Title)
                binding.ListFldName2.setText("出　荷　先")
            }
            else -> {
                title = ""
                binding.ListFldName2.setText("")
            }
        }

        //画面下部パネル
        //戻る押下
        binding.funcPanel1.text = "終了"
        binding.funcPanel1.setCompoundDrawablesWithIntrinsicBounds(
            0,
            R.drawable.ic_baseline_logout_24,
            0,
            0
        )

        //新規押下
        binding.funcPanel2.text = "新規"
        binding.funcPanel2.setCompoundDrawablesWithIntrinsicBounds(
            0,
            R.drawable.ic_outline_add_circle_outline_24,
            0,
            0
        )
        // Job 11 has no scan action, so the panel keeps its default text and is disabled, matching
        // initDecoder skipping the scanner.
        if (myApp.appExtVar.GYMNO == "11") {
            binding.funcPanel3.isEnabled = false
        } else {
            //スキャン押下
            binding.funcPanel3.text = "指示読取"
            binding.funcPanel3.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.ic_upc_scan,
                0,
                0
            )
        }
        //選択押下
        binding.funcPanel4.text = "選択"
        binding.funcPanel4.setCompoundDrawablesWithIntrinsicBounds(
            0,
            R.drawable.ic_checkbox,
            0,
            0
        )

        //戻る押下
        binding.funcPanel1.setOnClickListener {
            // Each button first ignores taps that come too fast and taps made while a progress or
            // alert dialog is showing.
            if (cmnProc.chkRapidtap(VibService)) {
                return@setOnClickListener
            }
            if (isPopuped()) {
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("com.dorsavio.stormhtsystem.stormHTsystem.ExMessage", "Return Message from KenpinYoteiListClass.")
            // Hands a result with a fixed message extra back to the caller before closing.
            setResult(RESULT_OK, intent)
            finish()
        }

        //新規押下
        binding.funcPanel2.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) {
                return@setOnClickListener
            }
            if (isPopuped()) {
                return@setOnClickListener
            }
            val sintent = Intent(this, SetSagyosyaClass::class.java)
            // Moves the shared job code to its new-entry form before leaving: 11 becomes 12, 21
            // becomes 22, and any other value becomes 32. The change is global, so screens opened
            // afterwards see the new code.
            when (myApp.appExtVar.GYMNO) {
                "11" -> {
                    myApp.appExtVar.GYMNO = "12"
                }
                "21" -> {
                    myApp.appExtVar.GYMNO = "22"
                }
                else -> {
                    myApp.appExtVar.GYMNO = "32"
                }
            }
            startActivity(sintent)
            overridePendingTransition(0, 0)
            finish()
        }

        //スキャン押下
        binding.funcPanel3.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) {
                return@setOnClickListener
            }
            if (isPopuped()) {
                return@setOnClickListener
            }
            if (myApp.appExtVar.GYMNO != "11") {
                AppBarcodeManager.startScan()
            }
        }

        //選択押下
        binding.funcPanel4.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) {
                return@setOnClickListener
            }
            if (isPopuped()) {
                return@setOnClickListener
            }

            // 未選択の場合
            if (myApp.appExtVar.REGNO == "" || !actTapSel) {
                // 出荷指示未選択の場合
                if (myApp.appExtVar.GYMNO != "11" && myApp.appExtVar.GYMNO != "21") {
                    if (myApp.appExtVar.GYMNO == "31") {
                        val dialog = AlertDialogFragmentEx.newInstance(
                            ALERT_REQUEST_CODE,
                            "確認",
                            "出荷予定を選択して下さい。",
                            null,
                            "OK",
                            null
                        )
                        // The OK handler restores immersive mode, closes any progress, and turns
                        // the trigger back on after the disable below.
                        dialog.setOnNegativeListener { di, i ->
                            hideSystemUI()
                            closeProgress()
                            enableTriggerKey()
                        }
                        dialog.show(supportFragmentManager, alertDailogTag)
                        // The trigger stays off while the alert is up so that scans cannot arrive
                        // behind it.
                        AppBarcodeManager.disableTriggerKey()
                    }
                } else {
                    val dialog = AlertDialogFragmentEx.newInstance(
                        ALERT_REQUEST_CODE,
                        "確認",
                        "入荷予定を選択して下さい。",
                        null,
                        "OK",
                        null
                    )
                    dialog.setOnNegativeListener { di, i ->
                        hideSystemUI()
                        closeProgress()
                        enableTriggerKey()
                    }
                    dialog.show(supportFragmentManager, alertDailogTag)
                    AppBarcodeManager.disableTriggerKey()
                }
            } else {
                // 出荷指示を指定して出荷指示概要へ
                // 出荷確定済みの場合は概要へ遷移しない
                if (myApp.appExtVar.CFMFLG == "1") {
                    if (myApp.appExtVar.GYMNO == "31") {
                        closeProgress()
                        return@setOnClickListener
                    }
                }
                val intent = Intent(this, KenpinYoteiGaiyoClass::class.java)
                // This activity stays open, so returning runs onResume, which clears the
                // selection.
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (progressDialog.dialog != null) {
            progressDialog.dismiss()
        }
        //　選択フラグクリア
        val ad: NykYtiListAdapter = binding.recyclerview.adapter as NykYtiListAdapter
        var cnt: Int = ad.currentList.size
        var idx = 0
        while (idx < cnt) {
            ad.currentList[idx].SELFLG = 0
            idx++
        }
        ad.notifyDataSetChanged()

        // Clearing REGNO makes funcPanel4 ask for a new selection after returning from the detail
        // screen.
        myApp.appExtVar.REGNO = ""

        hideSystemUI()

        // The scanner is registered here and released in onPause, so only the list in the
        // foreground receives scans.
        initDecoder()

    }

    override fun onPause() {
        super.onPause()
        if (progressDialog.dialog != null) {
            progressDialog.dismiss()
        }
        deinitDecoder()
    }

    /**
     * Overridden so that every exit path, including the buttons, closes without a transition
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    //  戻るボタン無効とする
    override fun onBackPressed() {
        // Back does nothing, so funcPanel1 and funcPanel2 are the only ways to leave.
        return
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the system bars again whenever focus returns, for example after a dialog closes.
        if (hasFocus) hideSystemUI()
    }

    //データリストタップ処理
    private fun adapterOnClick(listRec: NykYtiListRec) {
        val ad: NykYtiListAdapter = binding.recyclerview.adapter as NykYtiListAdapter
        actTapSel = false
        var cnt: Int = ad.currentList.size
        var idx = 0
        while (idx < cnt) {
            if (ad.currentList[idx].ROWID == listRec.ROWID) {
                if (ad.currentList[idx].SELFLG == 0) {
                    ad.currentList[idx].SELFLG = 1
                    actTapSel = true
                } else {
                    ad.currentList[idx].SELFLG = 0
                }
            } else {
                ad.currentList[idx].SELFLG = 0
            }
            idx++
        }
        ad.notifyDataSetChanged()

        // 選択した予定を保持
        myApp.appExtVar.REGNO = listRec.REGNO
        myApp.appExtVar.CFMFLG = listRec.CFMFLG.toString()

        // A second tap on the same ROWID within 600 ms opens the detail screen. Example: a tap at
        // t=1000 and another at t=1450 differ by 450, so the screen opens; a second tap at t=1700
        // differs by 700, so the timer restarts at 1700. That second tap has already deselected
        // the row, but REGNO is still set.
        if (actTapPos == 0) {
            actTapSt = System.currentTimeMillis()
            actTapPos = listRec.ROWID
        } else {
            if (actTapPos != listRec.ROWID) {
                actTapSt = System.currentTimeMillis()
                actTapPos = listRec.ROWID
                // ダブルタップ判定
            } else {
                if ((System.currentTimeMillis() - actTapSt) <= 600) {
                    // 出荷確定済みの場合は概要へ遷移しない
                    if (myApp.appExtVar.CFMFLG == "1") {
                        if (myApp.appExtVar.GYMNO == "31") {
                            closeProgress()
                            return
                        }
                    }
                    // Resetting here stops a third quick tap from counting as another double-tap.
                    actTapSt = 0
                    actTapPos = 0
                    val intent = Intent(this, KenpinYoteiGaiyoClass::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                } else {
                    actTapSt = System.currentTimeMillis()
                    actTapPos = listRec.ROWID
                }
            }
        }
    }

    /**
     * Job 11 never configures the scanner; the other jobs add the listener and turn on the
     * trigger, and deinitDecoder undoes these steps.
     */
    private fun initDecoder() {
        if (myApp.appExtVar.GYMNO == "11") {
            return
        }
        AppBarcodeManager.configureKenpinYoteiList()
        AppBarcodeManager.addListener(eventListener)
        enableTriggerKey()
    }

    private fun deinitDecoder(){
        if (myApp.appExtVar.GYMNO == "11") {
            return
        }
        AppBarcodeManager.disableTriggerKey()
        AppBarcodeManager.stopScan()
        AppBarcodeManager.removeListener()
    }

    private fun scanDataProcess(barcodeData: String, dataType: Int) {
        val ad: NykYtiListAdapter = binding.recyclerview.adapter as NykYtiListAdapter
        var scanData = barcodeData.trim()
        // UPC-A values shorter than 13 characters are left-padded with zeros and cut to the last
        // 13. Example: a 12-character code becomes "0" followed by that code.
        if (dataType == BarcodeType.UPC_A.id) {
            if (scanData.length < 13) {
                scanData = "000000000000$scanData"
                val start = scanData.length - 13
                scanData = scanData.substring(start)
            }
        }
        var fnflg = false
        var cnt = ad.currentList.size - 1
        var idx = 0
        // Linear search for the first record whose REGNO equals the scan. Its REGNO and CFMFLG are
        // copied to appExtVar, but its SELFLG is not changed.
        while (idx <= cnt) {
            if (scanData == ad.currentList[idx].REGNO) {
                myApp.appExtVar.REGNO = ad.currentList[idx].REGNO
                myApp.appExtVar.CFMFLG = ad.currentList[idx].CFMFLG.toString()
                fnflg = true
                break
            }
            idx++
        }
        if (fnflg) {
            // 出荷確定済みの場合は概要へ遷移しない
            if (myApp.appExtVar.CFMFLG == "1") {
                if (myApp.appExtVar.GYMNO == "31") {
                    closeProgress()
                    return
                }
            }
            closeProgress()
            val intent = Intent(this, KenpinYoteiGaiyoClass::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        } else {
            // When no record matches, the progress dialog stays open until the alert's OK handler
            // closes it, and the trigger stays off until then.
            fragmentManager = supportFragmentManager
            val dialog = AlertDialogFragmentEx.newInstance(
                ALERT_REQUEST_CODE,
                getString(R.string.Information),
                getString(R.string.ErrorKenpinNoNone),
                null,
                getString(R.string.Ok),
                null
            )
            dialog.setOnNegativeListener { di, i ->
                hideSystemUI()
                closeProgress()
                enableTriggerKey()
            }
            dialog.show(supportFragmentManager, alertDailogTag)
            AppBarcodeManager.disableTriggerKey()
            VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator
            errorBeepVib()
            return
        }
    }

    //　システムUI非表示
    internal fun hideSystemUI() {
        // Sticky immersive mode.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide navigation bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * An empty tag means the dialog is not showing, which keeps it from being shown twice. The
     * trigger is turned off before showing.
     */
    private fun showProgressDialog(tag: String = "A") {
        try {
            if (progressDialog.tag.isNullOrEmpty()) {
                AppBarcodeManager.disableTriggerKey()
                progressDialog.show(supportFragmentManager, tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true while the progress dialog holds a tag or an alert fragment with alertDailogTag
     * exists.
     */
    internal fun isPopuped(): Boolean {
        return when {
            progressDialog.tag.isNullOrEmpty() -> {
                supportFragmentManager.findFragmentByTag(alertDailogTag) != null
            }
            else -> {
                true
            }
        }
    }

    fun closeProgress() {
        try {
            // Dismisses when either the dialog or the tag shows that it is up, then turns the
            // trigger back on; for job 11 that last step does nothing.
            if (progressDialog.dialog != null || !progressDialog.tag.isNullOrEmpty()) {
                progressDialog.dismiss()
                enableTriggerKey()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun errorBeepVib() {
        // Feedback errors are caught and dropped, so a failed beep or vibration does not disturb
        // the not-found path.
        try {
            if (myApp.appEnv.FGVIBR) {
                VibService.vibrate(vibrationEffect)
            }
            if (myApp.appEnv.FGBUZZ) cmnProc.beepErrorSingle()
        } catch (e: Exception) {
        }
    }

    internal fun enableTriggerKey() {
        // The one gate that keeps job 11 from turning on the trigger, used by every path that
        // re-enables scanning.
        if (myApp.appExtVar.GYMNO != "11") AppBarcodeManager.enableTriggerKey()
    }

}
