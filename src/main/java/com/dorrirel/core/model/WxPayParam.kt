/*
 * Carries payment parameters as non-null strings. Each @SerializedName maps a property to its
 * lowercase JSON key, so packageValue reads and writes the key package.
 */
package com.dorrirel.core.model

import com.google.gson.annotations.SerializedName

class WxPayParam(
	@SerializedName("appid")
	var appid: String,
	@SerializedName("sign")
	var sign: String,
	@SerializedName("noncestr")
	var nonceStr: String,
	@SerializedName("package")
	var packageValue: String,
	@SerializedName("partnerid")
	var partnerId: String,
	@SerializedName("prepayid")
	var prepayId: String,
	@SerializedName("timestamp")
	var timeStamp: String)
