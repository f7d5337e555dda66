/*
 * Shows a full-screen search dialog that runs a search from its text field and lists the results,
 * then reports the selected item to a registered listener. All state and logic live in the
 * activity-scoped SelectShohinViewModel: the dialog watches itemList to fill its adapter and
 * dialogResult to close itself. A progress dialog covers each search. While that progress dialog
 * is held, the close button and the keyboard actions are ignored. The listener comes either from
 * the host activity in onAttach or from setCallBack, and it receives the request code given to
 * newInstance.
 */
package com.dorsavio.stormhtsystem.common

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.activity.ProgressDialog
import com.dorsavio.stormhtsystem.databinding.DialogSelectShohinBinding

import java.lang.ref.WeakReference

class SelectShohinDialog : DialogFragment() {

    companion object {
        /**
         * The request code goes into the arguments Bundle, so it survives re-creation. It is read
         * back with getInt when the dialog reports its result. Back and outside taps cannot close
         * the dialog.
         */
        fun newInstance(requestCode: Int): SelectShohinDialog {
            val args = Bundle().apply {
                putSerializable(KEY_REQUEST_CODE, requestCode)
            }
            return SelectShohinDialog().apply {
                arguments = args
                isCancelable = false
            }
        }

        /**
         * Builds the same dialog with a request code of -1, so a listener receives -1 as
         * requestCode.
         */
        fun newInstance(): SelectShohinDialog {
            val args = Bundle().apply {
                // パラメータ追加は必要に応じて行う
                putSerializable(KEY_REQUEST_CODE, -1)
            }
            return SelectShohinDialog().apply {
                arguments = args
                isCancelable = false
            }
        }

        private const val LOG_TAG = "検索画面"
        private const val KEY_REQUEST_CODE = "REQUEST_CODE"
        /**
         * Used as the fragment tag when the progress dialog is shown for a search.
         */
        const val SEARCH_ITEMS = "SEARCH_ITEMS"
    }

    private lateinit var binding: DialogSelectShohinBinding
    /**
     * Scoped to the activity, so the same instance outlives this dialog and is shared with the
     * activity and anything else bound to it there.
     */
    val viewModel: SelectShohinViewModel by activityViewModels()
    /**
     * Set in onAttach when the host activity implements the interface, or by setCallBack;
     * whichever runs last wins. When it is null, results are not delivered but the dialog still
     * closes.
     */
    private var listener: SelectShohinResultLister? = null
    /**
     * Non-null only between a show and the next dismissProgressDialog, which clears it; isPoppedUp
     * relies on this.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        Log.d("検索画面","onCreateView")
        binding = DataBindingUtil.inflate<DialogSelectShohinBinding>(
            inflater,
            R.layout.dialog_select_shohin,
            container,
            false
        ).apply {
            lifecycleOwner = viewLifecycleOwner
            viewModel = this@SelectShohinDialog.viewModel
        }

        // リスト
        binding.selList.apply {
            layoutManager = LinearLayoutManager(this@SelectShohinDialog.context)
            addItemDecoration(DividerItemDecoration(this@SelectShohinDialog.context, DividerItemDecoration.VERTICAL))

            val adapter = SelectShohinAdapter(
                viewLifecycleOwner,
                viewModel
            )
            viewModel.itemList.observe(
                viewLifecycleOwner,
                Observer {
                    // When the ViewModel sets the flag, exactly one emission is skipped. That
                    // leaves both the shown list and any open progress dialog unchanged, and the
                    // flag is reset so later lists are applied.
                    if (viewModel.ignoreObserveItemList) {
                        // フラグが立っている場合は1回だけ更新を無視する
                        viewModel.ignoreObserveItemList = false
                        return@Observer
                    }
                    // A delivered list is the signal that a search has finished, so the progress
                    // dialog opened by the editor action is closed here.
                    adapter.submitList(it)
                    dismissProgressDialog()
                }
            )

            this.adapter = adapter
        }

        // ダイアログ結果の処理
        viewModel.dialogResult.observe(viewLifecycleOwner,
            Observer {
                when (it) {
                    // Both Ok and Cancel close the dialog, after telling a registered caller with
                    // the request code. Other values leave it open.
                    SelectShohinViewModel.DialogResult.Ok,
                    SelectShohinViewModel.DialogResult.Cancel -> {
                        listener?.onSelected(arguments?.getInt(KEY_REQUEST_CODE),
                            if (it == SelectShohinViewModel.DialogResult.Ok) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                            viewModel.selectedItem)
                        Log.d(LOG_TAG, "Dialog dismiss")
                        // This is the only place where the dialog closes with a result. The close
                        // button and the search field just ask the ViewModel, which decides
                        // through dialogResult.
                        this@SelectShohinDialog.dismiss()
                    }
                    else -> {}
                }
            }
        )

        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Repeats the setting from newInstance, so instances created some other way are also not
        // cancelable.
        isCancelable = false

        // プログレスダイアログ
        if (progressDialog == null) {
            progressDialog = ProgressDialog.newInstance(
                1,
                "処理中･･･"
            )
        }
        // The progress dialog shown here is closed again by the dismissProgressDialog call at the
        // end of this method. That call also clears the field, so a later search creates a new
        // instance.
        progressDialog!!.show(parentFragmentManager, "onViewCreated")

        // ====== 入力テキスト ======
        onInitFragment()

        onInitList()
        // ==========

        // =======ボタンの設定=======
        onInitButton()
        // ==========


        // ====== 検索の開始 ======
        onInitEdit()

        // =======全画面表示=========
        val viewWeakRef = WeakReference(
            view
        )

        // ウィンドウがフォーカスを得たら画面下のナビゲーションバーを除去
        val v = viewWeakRef.get()
        // Immersive mode can be lost when the window loses focus, for example to the keyboard or
        // another dialog, so it is applied again each time focus comes back.
        if (v != null) {
            v.viewTreeObserver.addOnWindowFocusChangeListener(
                object : ViewTreeObserver.OnWindowFocusChangeListener {
                    override fun onWindowFocusChanged(hasFocus: Boolean) {
                        if (hasFocus) {
                            hideSystemUI()
                        }
                    }
                }
            )
        }

        // レイアウト確定後に一度だけシステムUIを非表示にする
        val v2 = viewWeakRef.get()
        if (v2 != null) {
            v2.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself first, so hideSystemUI runs only after the
                        // first layout pass and not on every later relayout.
                        v2.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        this@SelectShohinDialog.hideSystemUI()
                    }
                }
            )
        }
        // ==========

        dismissProgressDialog()
    }

    private fun onInitFragment() {
        // An ActionMode.Callback that returns false from onCreateActionMode stops the
        // cut/copy/paste bar from appearing when text in the search field is selected.
        binding.textCond.apply {
            // テキスト選択時のメニューを表示しない
            customSelectionActionModeCallback =
                object : ActionMode.Callback {
                    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
                    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
                    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false
                    override fun onDestroyActionMode(mode: ActionMode?) {}
                }
        }

        viewModel.onCreated()
    }

    private fun onInitList() {
    }

    private fun onInitButton() {
        // クローズボタン
        binding.btnClose.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // プログレスダイアログ表示中は無視する
                    if (this@SelectShohinDialog.isPoppedUp()) {
                        return
                    }
                    // This does not dismiss the dialog directly; closing happens when the
                    // ViewModel publishes a dialogResult of Cancel.
                    viewModel.onCancel()
                }
            }
        )
    }

    private fun onInitEdit() {
        binding.textCond.apply {
            // ソフトキーボードの完了・次へ押下で実行
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // ダイアログがポップアップされている場合は無視する
                    if (this@SelectShohinDialog.isPoppedUp()) {
                        // Returning true consumes the action even when it is ignored, so the
                        // keyboard's default behaviour, such as moving focus, does not run.
                        return@setOnEditorActionListener true
                    }

                    // プログレスダイアログ
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.newInstance(
                            1,
                            "処理中･･･"
                        )
                    }
                    // Shown before the search starts, so a second Done or Next is rejected by
                    // isPoppedUp until the itemList observer dismisses it.
                    progressDialog!!.show(
                        this@SelectShohinDialog.parentFragmentManager,
                        SEARCH_ITEMS
                    )

                    // 商品検索を実行
                    viewModel.searchPdshom()
                    // ソフトキーボードを非表示にする
                    this@SelectShohinDialog.hideIme(v)
                    return@setOnEditorActionListener true
                }
                // Every other action ID is also consumed, so no editor action ever reaches default
                // handling.
                return@setOnEditorActionListener true
            }
        }

        // The dialog exists at this point because DialogFragment creates it before the view. The
        // keyboard is requested only once the window is actually shown.
        dialog?.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface?) {
                // ソフトキーボードの表示
                this@SelectShohinDialog.showIme(this@SelectShohinDialog.binding.textCond);
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // 背景の排除
        dialog?.window?.setBackgroundDrawable(null)

        // サイズの指定
        val width = (resources.displayMetrics.widthPixels * 0.95).toInt()
        val height = (resources.displayMetrics.heightPixels * 0.90).toInt()

        // Sizes the window from the screen, not the layout. For example, a 1080×1920 screen gives
        // 1080×0.95 = 1026 and 1920×0.90 = 1728 pixels.
        dialog?.window?.setLayout(width, height)
    }

    /**
     * 画面を全画面表示にして戻る系のUIを非表示にする
     */
    internal fun hideSystemUI() {
        // Immersive sticky with a hidden navigation bar means a swipe only shows the bars for a
        // moment. The layout flag lets content extend under them.
        dialog?.window?.decorView?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * ソフトキーボードを非表示にする
     */
    private fun hideIme(view: View) {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        // The window token of the given view identifies which window's keyboard to hide.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * ソフトキーボードを表示する
     * @param view
     */
    private fun showIme(view: View) {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        view.apply {
            // フォーカスが無いとIMEが表示されない
            requestFocus()
            // IMEを表示
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)

            // After 100 ms it takes focus again if it was lost, then repeats the show request, so
            // the keyboard opens even if the first call had no effect.
            postDelayed(object : Runnable {
                override fun run() {
                    if (!view.hasFocus()) {
                        // フォーカスが外れていたら元に戻す
                        requestFocus()
                    }
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                }
            }, 100)
        }
    }

    /**
     * 呼び出し元で選択された商品情報をもとに後続処理を行う
     */
    interface SelectShohinResultLister {
        /**
         * requestCode is the value from newInstance. resultCode is RESULT_OK or RESULT_CANCELED,
         * and data is the ViewModel's selectedItem.
         */
        fun onSelected(requestCode: Int?, resultCode: Int?, data: Any?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // 呼び出し元の登録
        if (context is SelectShohinResultLister) {
            // Only a context that implements the interface is registered. Otherwise any listener
            // set earlier through setCallBack is kept.
            listener = context
        }
    }

    /**
     * Lets a caller that is not the host activity, such as a fragment, receive the result.
     */
    fun setCallBack(l: SelectShohinResultLister?) {
        listener = l
    }

    /**
     * 余計なプログレスダイアログがポップアップしていないか確認する
     * @return プログレスダイアログがポップアップしている場合true
     */
    private fun isPoppedUp(): Boolean {
        // A fragment's tag is set only when it is shown with a tag. So this returns true only
        // after a show ("onViewCreated" or SEARCH_ITEMS) and before dismissProgressDialog clears
        // the field.
        return progressDialog?.tag?.isNotEmpty() ?: false
    }

    internal fun dismissProgressDialog() {
        try {
            // Dismissing a fragment after the host state has been saved throws
            // IllegalStateException. That case is logged instead of crashing.
            progressDialog?.dismiss()
        } catch (e: IllegalStateException) {
            Log.w(LOG_TAG, "Failed to dismiss progressDialog: ${e.message}")
        } finally {
            // Always cleared, even when dismiss fails, so isPoppedUp reports false afterwards and
            // the next show creates a new instance.
            progressDialog = null
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen closes the dialog without calling the listener, so the caller gets
        // neither Ok nor Cancel in that case.
        dismiss()
    }
}
