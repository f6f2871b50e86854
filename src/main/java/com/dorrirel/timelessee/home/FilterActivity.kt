/*
 * Lets the user pick home-list filters (gender, age range, price range and a
 * province/city/district area), returns them to the caller as Intent extras and saves them under
 * the "Filter" preferences so the next opening restores them. onCreate builds the area tree from a
 * bundled JSON asset and then copies saved values into the views. The area dialog fills three
 * linked pickers from that tree and writes the chosen names into the shared province, city and
 * district fields, which the submit handler reads.
 */
package com.dorrirel.timelessee.home

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dylan.dyn3rdparts.pickerview.PickerView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.dorrirel.core.base.BaseActivity
import com.dorrirel.core.enums.Gender
import com.dorrirel.dynkotlins.extensions.OnDialogItemClickedListener
import com.dorrirel.dynkotlins.extensions.OnSettingDialogListener
import com.dorrirel.dynkotlins.extensions.createBottomDialog
import com.dorrirel.dynkotlins.extensions.readPref
import com.dorrirel.dynkotlins.extensions.savePref
import com.dorrirel.timelessee.R
import kotlinx.android.synthetic.main.activity_home_filter.*
import org.jetbrains.anko.onClick

class FilterActivity : BaseActivity() {
    /**
     * The first entry has no name and no cities and stands for "any province"; area() appends the
     * parsed provinces after it, so it always stays at index 0.
     */
    private var provinces = mutableListOf(Province(null, null))
    /**
     * Hold the currently chosen area names; restored from preferences in onCreate, replaced by the
     * dialog's confirm handler and read by submit.
     */
    private var province: String? = null
    private var city: String? = null
    private var district: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_filter)
        setTitle("筛选", true)
        ui()
        area()
        // The saved gender is matched by enum name, so a missing or unknown value selects no enum
        // and the "all" button is checked.
        val sgender = readPref("gender", "Filter")
        val gender = Gender.values().firstOrNull { it.name == sgender }
        province = readPref("province", "Filter")
        city = readPref("city", "Filter")
        district = readPref("district", "Filter")
        // Unparsable or missing bounds fall back to defaults: age 18–35 and price 100–600.
        val minAge = readPref("minAge", "Filter")?.toFloatOrNull() ?: 18f
        val maxAge = readPref("maxAge", "Filter")?.toFloatOrNull() ?: 35f
        val minPrice = readPref("minPrice", "Filter")?.toFloatOrNull() ?: 100f
        val maxPrice = readPref("maxPrice", "Filter")?.toFloatOrNull() ?: 600f
        genderPanel.clearCheck()
        when (gender) {
            Gender.female-> genderPanel.check(R.id.female)
            Gender.male-> genderPanel.check(R.id.male)
            else->genderPanel.check(R.id.all)
        }
        // Null parts become empty, so a saved "any" area shows as an empty label rather than
        // "null".
        area.text = (province ?: "") + (city ?: "") + (district ?: "")
        age.setCurrentRange(minAge, maxAge)
        price.setCurrentRange(minPrice, maxPrice)
    }

    private fun ui() {
        areaPanel.onClick {
            createBottomDialog(R.layout.dialog_choice_area, object : OnSettingDialogListener {
                override fun onSettingDialog(dialog: Dialog, contentView: View) {
                    val province = contentView.findViewById<PickerView>(R.id.province)
                    val city = contentView.findViewById<PickerView>(R.id.city)
                    val district = contentView.findViewById<PickerView>(R.id.district)
                    province.setDataList(provinces)
                    // Before any preselection, the city and district lists come from the
                    // placeholder at index 0, whose cites is null.
                    city.setDataList(provinces[0].cites)
                    district.setDataList(provinces[0].cites?.get(0)?.disticts)
                    // Preselect the saved province, city and district
                    val provinceIndex = provinces.indexOfFirst { it.name == this@FilterActivity.province }
                    if (provinceIndex >= 0) {
                        province.currentItem = provinceIndex
                        val cites = provinces[provinceIndex].cites
                        if (cites != null) {
                            city.setDataList(cites)
                            val cityIndex = cites.indexOfFirst { it.name == this@FilterActivity.city }
                            if (cityIndex >= 0) {
                                city.currentItem = cityIndex
                                val districts = cites[cityIndex].disticts
                                district.setDataList(districts)
                                // Each deeper list is set before looking up its index, so the
                                // selected position refers to the list now in that picker.
                                val districtIndex = districts.indexOfFirst { it.name == this@FilterActivity.district }
                                if (districtIndex >= 0) district.currentItem = districtIndex
                            }
                        }
                    }
                    // Changing the province reloads the city list from that province's cities.
                    // Changing the city reloads the district list.
                    province.setOnValueChangedListener(object : PickerView.OnValueChangedListener {
                        override fun onValueChanged(selectedItem: Int, selectedObject: Any?) {
                            city.setDataList((selectedObject as Province?)?.cites)
                        }
                    })
                    city.setOnValueChangedListener(object : PickerView.OnValueChangedListener {
                        override fun onValueChanged(selectedItem: Int, selectedObject: Any?) {
                            district.setDataList((selectedObject as City?)?.disticts)
                        }
                    })
                }
            }, intArrayOf(R.id.ok, R.id.cancel), object : OnDialogItemClickedListener {
                override fun onClick(dialog: Dialog, contentView: View, clickedView: View) {
                    // The same handler is registered for both R.id.ok and R.id.cancel. Each
                    // level's name is read from its picker's current object, and a null object
                    // leaves that level null.
                    province = (contentView.findViewById<PickerView>(R.id.province).currentObject as Province?)?.name
                    city = (contentView.findViewById<PickerView>(R.id.city).currentObject as City?)?.name
                    district = (contentView.findViewById<PickerView>(R.id.district).currentObject as District?)?.name
                    area.text = (province ?: "") + (city ?: "") + (district ?: "")
                    dialog.dismiss()
                }
            }).show()
        }
        submit.onClick {
            // With neither male nor female checked, gender is null and the extra carries no gender
            // name.
            val gender = when {
                male.isChecked -> Gender.male
                female.isChecked -> Gender.female
                else -> null
            }
            setResult(Activity.RESULT_OK, Intent()
                    .putExtra("gender", gender?.name)
                    .putExtra("minPrice", price.minValue.toInt())
                    .putExtra("maxPrice", price.maxValue.toInt())
                    .putExtra("minAge", age.minValue.toInt())
                    .putExtra("maxAge", age.maxValue.toInt())
                    .putExtra("province", province)
                    .putExtra("city", city)
                    .putExtra("district", district)
            )
            // Keys and values are paired by position, so both arrays must keep the same order.
            savePref(arrayOf("gender", "province", "city", "district", "minPrice", "maxPrice", "minAge", "maxAge"),
                    arrayOf(gender, province, city, district, price.minValue, price.maxValue, age.minValue, age.maxValue), "Filter"
            )
            finish()
        }
    }

    private fun area() {
        try {
            // The whole asset is read in one call, with the buffer sized from available().
            val ris = assets.open("city.json")
            val size = ris.available()
            val buffer = ByteArray(size)
            ris.read(buffer)
            ris.close()
            val json = String(buffer, Charsets.UTF_8)
            provinces.addAll(Gson().fromJson<List<Province>>(json, object:TypeToken<List<Province>>(){}.type))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Gson maps the short JSON keys onto these fields: p/c for a province, n/a for a city and s
     * for a district.
     */
    data class Province(
            @field:SerializedName("p") var name: String?,
            @field:SerializedName("c") var cites: List<City>? = null) {
        /**
         * The null-named placeholder shows as "所有"; every other province returns its name.
         */
        override fun toString(): String = name ?: "所有"
    }
    data class City(
            @field:SerializedName("n") var name: String,
            @field:SerializedName("a") var disticts: List<District>) {
        override fun toString(): String = name
    }
    data class District(
            @field:SerializedName("s") var name: String) {
        override fun toString(): String = name
    }
}
