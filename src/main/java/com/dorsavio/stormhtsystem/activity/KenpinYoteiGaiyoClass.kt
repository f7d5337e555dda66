/*
 * Shows the header and detail lines of the inspection schedule chosen earlier (GYMNO and REGNO
 * from the shared external variables) and hands off to ShohinRegistClass for scanning. The header
 * lookup also copies the partner code, partner name and today's date into the shared variables,
 * which ShohinRegistClass reads when it builds its unsent rows. The detail list is observed as
 * LiveData, so counts changed by the inspection screen appear on return, and onResume shows and
 * clears the result message left in RSPSNKMSG.
 */
package com.dorsavio.stormhtsystem.activity

import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.CmnProc
import com.dorsavio.stormhtsystem.databinding.ActivityKenpinYoteiGaiyoBinding
import com.dorsavio.stormhtsystem.ui.KenpinMeiListAdapter
import com.dorsavio.stormhtsystem.ui.myDBViewModel
import com.dorsavio.stormhtsystem.ui.myDBViewModelFactory
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking

/**
 * 検品予定概要画面: 選んだ予定（外部変数 REGNO）の見出しと明細（指示数・検品数）を出し、検品へ進む
 */
class KenpinYoteiGaiyoClass : AppCompatActivity() {

    lateinit var VibService: Vibrator

    private lateinit var binding: ActivityKenpinYoteiGaiyoBinding

    val myApp = StormHTApplication.getInstance()

    val cmnProc = CmnProc()

    private val className: String = this.javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val methodName: String = Thread.currentThread().stackTrace[2].methodName
        Log.d("debugTag", "[" + className + "." + methodName + "] " + "検品予定概要 " + "開始. 予定番号:" + myApp.appExtVar.REGNO)
        binding = ActivityKenpinYoteiGaiyoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator

        val myDBViewModel by viewModels<myDBViewModel> {
            myDBViewModelFactory((application as StormHTApplication).repository)
        }

        // Only the inspection business codes 11, 21 and 31 set a title and partner label here; any
        // other code leaves both as they were.
        when (myApp.appExtVar.GYMNO) {
            "11" -> {
                title = getString(R.string.G11Title)
                binding.labelAITSK.text = "仕入先"
            }
            "21" -> {
                title = getString(R.string.G21Title)
                binding.labelAITSK.text = "出庫元"
            }
            "31" -> {
                title = getString(R.string.G31Title)
                binding.labelAITSK.text = "出荷先"
            }
        }

        // 見出し
        val nykyti = runBlocking { myDBViewModel.getNykyti(myApp.appExtVar.GYMNO, myApp.appExtVar.REGNO) }
        binding.textREGNO.text = myApp.appExtVar.REGNO
        binding.textYTIDATE.text = nykyti?.YTIDATE ?: ""
        binding.textAITSKNM.text = nykyti?.AITSKNM ?: ""
        // 検品データの相手先と日付（今日）
        myApp.appExtVar.AITSKCD1 = nykyti?.AITSKCD ?: ""
        myApp.appExtVar.AITSKNM = nykyti?.AITSKNM ?: ""
        // BASIC_ISO_DATE gives the yyyyMMdd form, the same form SetSagyosyaClass checks for the
        // registration businesses.
        myApp.appExtVar.SDATE = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)

        // 明細（検品数の更新で出し直す）
        val adapter = KenpinMeiListAdapter()
        binding.recyclerview.adapter = adapter
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        // The observer is bound to this activity's lifecycle, so each new list from the database
        // replaces the adapter's contents while the screen is active.
        myDBViewModel.getKenpinMeiList(myApp.appExtVar.GYMNO, myApp.appExtVar.REGNO).observe(this) { recs ->
            adapter.submitList(recs)
        }

        //画面下部パネル
        //終了押下（予定一覧へ戻る）
        binding.funcPanel1.text = "終了"
        binding.funcPanel1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baseline_logout_24, 0, 0)
        binding.funcPanel1.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) return@setOnClickListener
            finish()
        }
        binding.funcPanel2.isEnabled = false
        binding.funcPanel3.isEnabled = false

        //検品押下
        binding.funcPanel4.text = "検品"
        binding.funcPanel4.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_checkbox, 0, 0)
        binding.funcPanel4.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) return@setOnClickListener
            val intent = Intent(this, ShohinRegistClass::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // 検品の結果を出す
        binding.textMessage.text = myApp.appExtVar.RSPSNKMSG
        // Clearing right after display means each message is shown once; a later resume with no
        // new result shows an empty line.
        myApp.appExtVar.RSPSNKMSG = ""
        hideSystemUI()
    }

    //　システムUI非表示
    internal fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}
