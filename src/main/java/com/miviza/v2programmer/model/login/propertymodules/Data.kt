/*
 * Gson model holding a nullable id and a nullable string-to-string commands map.
 */
package com.miviza.v2programmer.model.login.propertymodules

import com.google.gson.annotations.SerializedName

data class Data(

	@field:SerializedName("id")
	val id: Int? = null,
	@field:SerializedName("commands")
	val commands: Map<String, String>? = null
)
