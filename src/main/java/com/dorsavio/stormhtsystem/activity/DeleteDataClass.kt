/*
 * Lists the businesses that still have unsent rows and, after a confirmation dialog, deletes one
 * business's rows through myDBViewModel. It reuses the send screen's layout and the button map,
 * enable rule and business table kept in SendDataClass's companion, so button numbers and business
 * codes match the send screen. When the pending send file recorded in the application belongs to
 * the deleted business, that file and its stored path are cleared too, and the buttons are
 * re-evaluated afterwards.
 */
package com.dorsavio.stormhtsystem.activity

import android.os.Bundle
import android.os.Vibrator
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.common.AlertDialogFragmentEx
import com.dorsavio.stormhtsystem.common.CmnProc
import com.dorsavio.stormhtsystem.databinding.ActivitySendBinding
import com.dorsavio.stormhtsystem.ui.myDBViewModel
import com.dorsavio.stormhtsystem.ui.myDBViewModelFactory
import java.io.File
import kotlinx.coroutines.launch

/**
 * データ削除画面: 選んだ業務の未送信データを確認のうえ削除する（送信画面と同じレイアウト）。
 * 送信待ちのファイルの業務を消すと送信待ちも解く
 */
class DeleteDataClass : AppCompatActivity() {

    lateinit var VibService: Vibrator

    private lateinit var binding: ActivitySendBinding

    val myApp = StormHTApplication.getInstance()

    val cmnProc = CmnProc()


    private val viewModel by viewModels<myDBViewModel> {
        myDBViewModelFactory((application as StormHTApplication).repository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySendBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "削除"
        VibService = getSystemService(VIBRATOR_SERVICE) as Vibrator
        binding.textMessage.text = "削除する業務を選んで下さい。"

        //業務ボタン押下
        for ((btnNo, button) in SendDataClass.bizButtons(binding)) {
            button.setOnClickListener { bizButtonEvent(btnNo) }
        }

        //終了押下
        binding.funcPanel1.text = "終了"
        binding.funcPanel1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_baseline_logout_24, 0, 0)
        binding.funcPanel1.setOnClickListener {
            if (cmnProc.chkRapidtap(VibService)) return@setOnClickListener
            finish()
        }
        binding.funcPanel2.isEnabled = false
        binding.funcPanel3.isEnabled = false
        binding.funcPanel4.isEnabled = false

        // Button enabling reads the database, so it runs in a coroutine after the views and
        // listeners are set up.
        lifecycleScope.launch { initialData() }
    }

    // 未送信データのある業務のボタンを押せるようにする
    private suspend fun initialData() {
        SendDataClass.enableBizButtons(binding, viewModel.getSndDatGymno())
    }

    private fun bizButtonEvent(btnNo: Int) {
        if (cmnProc.chkRapidtap(VibService)) return
        // getValue throws for a number missing from BUSINESSES; only keys from bizButtons reach
        // here, and both maps use 11, 12, 21, 31, 41 and 51.
        val business = SendDataClass.BUSINESSES.getValue(btnNo)
        val dialog = AlertDialogFragmentEx.newInstance(btnNo,
                getString(R.string.Confirm),
                "${business.label}の未送信データを削除します。\nよろしいですか？",
                getString(R.string.No),
                getString(R.string.Yes),
                null)
        // The Yes label is passed in the same argument slot where ShohinRegistClass passes its OK
        // label, and deletion is attached with setOnNegativeListener.
        dialog.setOnNegativeListener { _, _ -> deleteData(business) }
        dialog.show(supportFragmentManager, "AlertDialog")
    }

    private fun deleteData(business: SendDataClass.Business) {
        lifecycleScope.launch {
            viewModel.deleteSndDat(business.gymno)
            // 送信待ちのファイルがこの業務のものなら送信待ちを解く
            if (business.isFileOf(myApp.appCheckSendFilePath)) {
                // Without this, SendDataClass.sendDataProcess would upload the pending file on the
                // next send and resend rows that were just deleted.
                File(myApp.appCheckSendFilePath).delete()
                SendDataClass.setSendFilePath(this@DeleteDataClass, "")
            }
            // Re-reading the business codes disables the button of the business just emptied.
            initialData()
            val message = "${business.label}の未送信データを削除しました。"
            binding.textMessage.text = message
            cmnProc.msgbox(this@DeleteDataClass, "削除", message) { }
        }
    }
}
