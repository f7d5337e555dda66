/*
 * Covers the product search dialog opened from the registration screen's third function panel.
 * search types a condition, presses Done and waits until the adapter and the laid-out RecyclerView
 * both hold the expected number of rows. It then returns each row's SHOCD in order. One test picks
 * a hit and checks the callback, the filled registration screen and the SNDDAT row written on
 * save. The other closes the dialog and checks that a reopened one starts with no condition and no
 * rows.
 */
package com.dorsavio.stormhtsystem.activity

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.common.SelectShohinDialog
import com.dorsavio.stormhtsystem.db.PDSHOM
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.launch
import com.dorsavio.stormhtsystem.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectShohinDialogTest : RegistTestBase() {
    /**
     * Button 51 leads to GYMNO 6, as the expected row shows, with worker W1 and partner T1. The !!
     * fails the test if the header refuses.
     */
    private fun registration() = nextFromHeader(openHeader(launch(MainMenu::class.java), 51), "W1", "T1")!!

    private fun ShohinRegistClass.searchDialog(): SelectShohinDialog? =
        supportFragmentManager.findFragmentByTag("SelectShohinDialog") as SelectShohinDialog?

    /** 検索パネルで商品検索を開く */
    private fun ShohinRegistClass.openSearch(): SelectShohinDialog {
        later()
        findViewById<Button>(R.id.funcPanel3).performClick()
        later()
        return searchDialog()!!
    }

    private fun SelectShohinDialog.list() = requireView().findViewById<RecyclerView>(R.id.selList)

    /** 条件を打ち込んで完了を押し、並んだ商品コードを返す */
    private fun SelectShohinDialog.search(cond: String, hits: Int): List<String> {
        val text = requireView().findViewById<EditText>(R.id.textCond)
        text.setText(cond)
        text.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Requiring childCount as well as itemCount means the rows are laid out, so getChildAt
        // returns a view for every index below hits.
        waitFor("the hits of $cond") { list().adapter!!.itemCount == hits && list().childCount == hits }
        return (0 until hits).map { list().getChildAt(it).findViewById<android.widget.TextView>(R.id.textSHOCD).text.toString() }
    }

    @Test
    fun theChosenProductShowsReadyForAQuantity() {
        val screen = registration()
        val dialog = screen.openSearch()
        var told: List<Any?>? = null
        dialog.setCallBack(object : SelectShohinDialog.SelectShohinResultLister {
            override fun onSelected(requestCode: Int?, resultCode: Int?, data: Any?) {
                told = listOf(requestCode, resultCode, (data as PDSHOM).SHOCD)
            }
        })
        // 商品 matches all four names, and A123 matches the BARCD1 shared by S3 and S4, so a search
        // reaches both names and upper codes. xyz matches nothing.
        assertEquals(listOf("S1", "S2", "S3", "S4"), dialog.search("商品", 4))
        assertEquals(emptyList<String>(), dialog.search("xyz", 0))
        assertEquals(listOf("S3", "S4"), dialog.search("A123", 2))
        // Index 1 of the A123 hits is S4, the product whose BARCD2 is B789.
        dialog.list().getChildAt(1).performClick()
        later()
        assertNull(screen.searchDialog())
        assertEquals(listOf(10011, Activity.RESULT_OK, "S4"), told) // a registered caller hears of it
        assertEquals(listOf("商品４", "A123", "B789"), listOf(R.id.textSHONM, R.id.textBARCD1b, R.id.textBARCD2b).map { screen.text(it) })

        screen.save("450", "1")
        assertTrue(screen.isFinishing)
        // The row holds GYMNO 6, worker, date, partner, S4 and both codes. Then come the master
        // price 400 as NUM1 and the typed 450 and 1 as NUM2 and NUM3.
        assertEquals(listOf("6,W1,20261201,T1,S4,A123,B789,400,450,1"), sent())
    }

    @Test
    fun closeChoosesNothingAndAReopenedSearchStartsEmpty() {
        val screen = registration()
        val dialog = screen.openSearch()
        dialog.search("商品", 4)
        dialog.requireView().findViewById<Button>(R.id.btnClose).performClick()
        later()
        assertNull(screen.searchDialog())
        // Closing chooses nothing, so the product name on the registration screen stays empty.
        assertEquals("", screen.text(R.id.textSHONM))

        val again = screen.openSearch()
        assertEquals(0, again.list().adapter!!.itemCount)
        assertEquals("", again.requireView().findViewById<EditText>(R.id.textCond).text.toString())
    }
}
