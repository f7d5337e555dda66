/*
 * Shared setup for the product registration tests. Before each test it writes the base code and
 * the TOKSK and PDSHOM rows, clears AppBarcodeManager's statics and starts scanning. After each
 * test it calls AppBarcodeManager.deinit. The helpers walk the screens in order: openHeader goes
 * from a menu button to SetSagyosyaClass, and nextFromHeader goes on to ShohinRegistClass. There,
 * read or type picks a product and save registers it. sent lists the SNDDAT rows that resulted,
 * while alert and message read the dialog on the registration screen.
 */
package com.dorsavio.stormhtsystem.activity

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import com.dorsavio.stormhtsystem.R
import com.dorsavio.stormhtsystem.app
import com.dorsavio.stormhtsystem.common.AlertDialogFragmentEx
import com.dorsavio.stormhtsystem.common.AppBarcodeManager
import com.dorsavio.stormhtsystem.later
import com.dorsavio.stormhtsystem.prefs
import com.dorsavio.stormhtsystem.sql
import com.dorsavio.stormhtsystem.waitFor
import com.drametix.scanservice.ScanServiceStandIn
import java.lang.reflect.Modifier
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * 商品登録・検品のテストの共通部分: 受信済みのマスタと、前面に来たときと同じく始めた読取（スキャンサービスはスタンドイン）
 */
abstract class RegistTestBase {
    /**
     * Set by inFront before every test; subclasses call read on it to present codes and pull the
     * trigger.
     */
    lateinit var scanner: ScanServiceStandIn

    @Before
    fun inFront() {
        registMasters()
        scanner = scannerInFront()
    }

    @After
    fun toBackground() {
        AppBarcodeManager.deinit()
    }

    /** 受信済みのマスタ（S3, S4 は上段が同じ２段コード） */
    private fun registMasters() {
        prefs("拠点コード(本店コード)" to "01")
        sql("INSERT INTO TOKSK(TOKCD, TOKNM) VALUES('T1', '取引先１')",
            "INSERT INTO PDSHOM(SHOCD, BARCD1, BARCD2, SHONM, TANKA) VALUES('S1', '4900000000011', '', '商品１', '100')," +
                "('S2', '4900000000028', '', '商品２', '200'), ('S3', 'A123', 'B456', '商品３', '300'), ('S4', 'A123', 'B789', '商品４', '400')")
    }

    /**
     * アプリが前面に来たときと同じく読取を始める（スキャンサービスはスタンドイン）。
     * 読取はテストをまたいで static に残るので、先に消す
     */
    private fun scannerInFront(): ScanServiceStandIn {
        // Only static, non-final, non-primitive fields are cleared, because set(null, null) throws
        // on a final static or a primitive field.
        for (c in listOf(AppBarcodeManager::class.java)) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) && !Modifier.isFinal(f.modifiers) && !f.type.isPrimitive) {
                    f.isAccessible = true
                    f.set(null, null)
                }
            }
        }
        // The scanner object is created before AppBarcodeManager.init and startScanService. The
        // wait then requires it to report started with scan2key false.
        val scanner = ScanServiceStandIn(app)
        AppBarcodeManager.init(app)
        AppBarcodeManager.startScanService()
        waitFor("scan service") { scanner.started && !scanner.scan2key }
        return scanner
    }

    /** バーコードをかざしてトリガを引く */
    fun ScanServiceStandIn.read(vararg codes: Pair<String, Int>) {
        // takeAway runs first, so codes from an earlier call are not presented alongside these.
        // The codes are presented in the order given, then the trigger is pulled.
        takeAway()
        codes.forEach { (text, type) -> present(text, type) }
        AppBarcodeManager.startScan()
    }

    /** メニューの業務ボタンから作業者入力を開く */
    fun openHeader(menu: MainMenu, button: Int): SetSagyosyaClass {
        later()
        // The button number is mapped to a view id through menuButtons; getValue throws for a
        // number missing from that map.
        menu.findViewById<Button>(com.dorsavio.stormhtsystem.menuButtons.getValue(button)).performClick()
        return Robolectric.buildActivity(SetSagyosyaClass::class.java, shadowOf(menu).nextStartedActivity).setup().get()
    }

    /** 作業者入力を埋めて次へ。商品登録が開けばそれを返す */
    fun nextFromHeader(header: SetSagyosyaClass, tntcd: String, aitskcd: String): ShohinRegistClass? {
        header.findViewById<EditText>(R.id.textTNTCD).setText(tntcd)
        // The date is fixed at 20261201, which is why every expected SNDDAT row in the subclasses
        // carries that date.
        header.findViewById<EditText>(R.id.textSDATE).setText("20261201")
        header.findViewById<EditText>(R.id.textAITSKCD).setText(aitskcd)
        later()
        header.findViewById<Button>(R.id.funcPanel4).performClick()
        // When the header rejects its input it starts nothing, and this returns null instead of a
        // screen. Callers then assert on the null and on the latest alert.
        val intent = shadowOf(header).nextStartedActivity ?: return null
        return Robolectric.buildActivity(ShohinRegistClass::class.java, intent).setup().get()
    }

    fun ShohinRegistClass.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** バーコードを打ち込んで完了 */
    fun ShohinRegistClass.type(code: String) {
        val bar = findViewById<EditText>(R.id.textBARCD1b)
        bar.setText(code)
        // Sends the same editor action as the keyboard's Done key, which is how a typed code gets
        // looked up.
        bar.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** 数値を入れて登録を押す（null の項目はそのまま） */
    fun ShohinRegistClass.save(num2: String? = null, num3: String? = null) {
        // A null leaves the field's current text untouched, whereas an empty string clears it.
        num2?.let { findViewById<EditText>(R.id.textNumber2b).setText(it) }
        num3?.let { findViewById<EditText>(R.id.textNumber3).setText(it) }
        later()
        findViewById<Button>(R.id.funcPanel4).performClick()
        later()
    }

    /** 表示中のお知らせ・確認（AlertDialogFragmentEx） */
    fun ShohinRegistClass.alert(): AlertDialog? =
        (supportFragmentManager.findFragmentByTag("AlertDialog") as AlertDialogFragmentEx?)?.dialog as AlertDialog?

    fun AlertDialog.message(): String = shadowOf(this).message.toString()

    /** 未送信データ（業務, 作業者, 日付, 相手先, 商品, 上段, 下段, 数値1-3） */
    fun sent(): List<String> = app.database.openHelper.readableDatabase
        .query("SELECT GYMNO, TNTCD, SDATE, AITSKCD, SHOCD, BARCD1, BARCD2, NUM1, NUM2, NUM3 FROM SNDDAT ORDER BY ROWID").use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString(",") { c.getString(it) } else null }.toList()
        }
}
