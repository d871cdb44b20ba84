/*
 * Builds the home screen from scratch each time it resumes: a header, the title field, one button
 * per Vehicle, then the rentals that Store.rentals returns. Creating a rental needs a non-blank
 * title. It clears the field and opens ChecklistActivity with the new rental's id, and tapping a
 * listed rental opens the same screen with that rental's id. The title field is made once in
 * onCreate and moved into each new layout, so text typed before a rebuild is kept.
 */
package com.ixvodex.app

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date

/** Home screen: starts a new rental per vehicle and lists the saved ones, newest first. */
class MainActivity : AppCompatActivity() {
    /**
     * Created once and reused by every render, which is what keeps its text across rebuilds.
     */
    private lateinit var titleField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleField = EditText(this).apply {
            hint = "Rental title (plate, customer…)"
            setTextColor(Ui.INK); setHintTextColor(Ui.MUT); isSingleLine = true
            background = Ui.card(this@MainActivity)
            setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 12))
        }
    }

    /** Rebuilt on every return so the list is current. */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        val v = Ui.column(this)
        v.addView(Ui.header(this, "Rental damage check"))
        v.addView(Ui.vspace(this, 20))
        v.addView(Ui.text(this, "New rental", 18f, Ui.INK, true))
        v.addView(Ui.vspace(this, 8))
        (titleField.parent as? ViewGroup)?.removeView(titleField)
        v.addView(titleField)
        v.addView(Ui.vspace(this, 10))
        // One button per enum constant, in declaration order.
        for (vehicle in Vehicle.values()) {
            v.addView(Ui.button(this, "${vehicle.emoji}  ${vehicle.label}") { create(vehicle) })
            v.addView(Ui.vspace(this, 6))
        }
        v.addView(Ui.vspace(this, 14))
        // The list is shown in the order that Store returns it.
        val rentals = Store.rentals(this)
        v.addView(Ui.text(this, "Rentals", 18f, Ui.INK, true))
        v.addView(Ui.vspace(this, 8))
        if (rentals.isEmpty()) v.addView(Ui.text(this, "No rentals yet.", 13f, Ui.MUT))
        for (r in rentals) {
            // Medium date and short time of the created millis. A rental with no stored created
            // value shows the epoch, because its getter returns 0.
            val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(r.created))
            val item = Ui.text(this, "${r.vehicle.emoji}  ${r.title}\n${r.vehicle.label} · $date", 14f)
            item.background = Ui.card(this)
            item.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12))
            item.setOnClickListener { open(r) }
            v.addView(item)
            v.addView(Ui.vspace(this, 6))
        }
        // Replaces the whole content view, so nothing from the previous render is kept except the
        // title field.
        setContentView(Ui.scroll(this, v))
    }

    private fun create(vehicle: Vehicle) {
        // Trimming makes a title of only spaces count as empty.
        val title = titleField.text.toString().trim()
        if (title.isEmpty()) {
            Toast.makeText(this, "Enter a title first", Toast.LENGTH_SHORT).show()
            return
        }
        // Cleared before leaving, so the field is empty when the user comes back.
        titleField.setText("")
        open(Store.newRental(this, vehicle, title))
    }

    /**
     * Only the rental's id travels, under the "rental" extra.
     */
    private fun open(r: Rental) = startActivity(Intent(this, ChecklistActivity::class.java).putExtra("rental", r.id))
}
