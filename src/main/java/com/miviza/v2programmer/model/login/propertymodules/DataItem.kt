/*
 * Gson model for one module record that maps snake_case JSON keys onto nullable Kotlin properties;
 * GetAllModuleResponse carries a list of these records.
 */
package com.miviza.v2programmer.model.login.propertymodules

import com.google.gson.annotations.SerializedName

/**
 * The JSON-backed fields have no defaults, so Gson leaves any missing key null. lastAttempt and
 * lastOpened are typed Any?, so they hold whatever JSON type arrives. isSelected has no
 * SerializedName and defaults to false, and because it is a var constructor property, changing it
 * changes equals and hashCode.
 */
data class DataItem(

	@field:SerializedName("battery_lvl")
	val batteryLvl: Int?,

	@field:SerializedName("battery_type")
	val batteryType: Int?,

	@field:SerializedName("created")
	val created: String?,

	@field:SerializedName("drivetime")
	val drivetime: Int?,

	@field:SerializedName("id")
	val id: Int?,

	@field:SerializedName("is_common")
	val isCommon: Boolean?,

	@field:SerializedName("is_common_auto")
	val isCommonAuto: Boolean?,

	@field:SerializedName("is_passthrough")
	val isPassthrough: Boolean?,

	@field:SerializedName("last_attempt")
	val lastAttempt: Any?,

	@field:SerializedName("last_opened")
	val lastOpened: Any?,

	@field:SerializedName("mac")
	val mac: String?,

	@field:SerializedName("modified")
	val modified: String?,

	@field:SerializedName("opentime")
	val opentime: Int?,

	@field:SerializedName("property_id")
	val propertyId: Int?,

	@field:SerializedName("public_key")
	val publicKey: String?,

	@field:SerializedName("room")
	val room: String?,
	var isSelected:Boolean = false
)
