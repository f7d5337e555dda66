/*
 * Keeps the product search dialog's state: the condition text, the results, the outcome and the
 * chosen product. searchPdshom fills itemList from the repository, while onSelected and onCancel
 * set dialogResult. onCreated must run each time the dialog opens, so that the last outcome is
 * cleared.
 */
package com.dorsavio.stormhtsystem.common

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorsavio.stormhtsystem.StormHTApplication
import com.dorsavio.stormhtsystem.db.PDSHOM
import kotlinx.coroutines.launch

/**
 * 商品検索ダイアログの ViewModel（画面と共有。選んだ商品は selectedItem で画面へ渡す）
 */
class SelectShohinViewModel(application: Application) : AndroidViewModel(application) {

    enum class DialogResult {
        None,
        Ok,
        Cancel
    }

    // 検索条件（textCond と双方向）
    val textCond = MutableLiveData("")

    // 検索結果
    private val _itemList = MutableLiveData<List<PDSHOM>>()
    val itemList: LiveData<List<PDSHOM>> = _itemList

    // 開き直したダイアログに前回の検索結果を出さない（１回だけ無視）
    var ignoreObserveItemList = false

    private val _dialogResult = MutableLiveData(DialogResult.None)
    val dialogResult: LiveData<DialogResult> = _dialogResult

    // 選んだ商品
    var selectedItem: PDSHOM? = null
        private set

    // ダイアログを開いたとき（前回の結果を残さない）
    fun onCreated() {
        // LiveData hands its current value to each new observer, so this is true only when an old
        // result exists that would be replayed.
        ignoreObserveItemList = _itemList.value != null
        textCond.value = ""
        selectedItem = null
        // The reset stops a stale Ok or Cancel from the last opening from being delivered again.
        _dialogResult.value = DialogResult.None
    }

    fun onCancel() {
        _dialogResult.value = DialogResult.Cancel
    }

    fun onSelected(item: PDSHOM) {
        // selectedItem is set before dialogResult, so an observer that reacts to Ok already finds
        // the item.
        selectedItem = item
        _dialogResult.value = DialogResult.Ok
    }

    // 商品マスタを検索条件（商品コード・商品名・バーコードの一部）で探す
    fun searchPdshom() {
        // Null text counts as empty, and surrounding spaces are dropped.
        val cond = textCond.value.orEmpty().trim()
        // viewModelScope runs on the main thread, so setting value directly is allowed; the job is
        // cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _itemList.value = getApplication<StormHTApplication>().repository.searchPdshom(cond)
        }
    }
}
