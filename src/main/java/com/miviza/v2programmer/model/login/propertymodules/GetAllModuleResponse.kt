/*
 * Gson wrapper for a module-list response, holding a success flag, a list of DataItem records and
 * paging details.
 */
package com.miviza.v2programmer.model.login.propertymodules

import com.google.gson.annotations.SerializedName

data class GetAllModuleResponse(

	@field:SerializedName("pagination")
	val pagination: Pagination? = null,

	@field:SerializedName("data")
	val data: ArrayList<DataItem>? = null,

	@field:SerializedName("success")
	val success: Boolean? = null
)
