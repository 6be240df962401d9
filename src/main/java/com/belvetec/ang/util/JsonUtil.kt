package com.belvetec.ang.util

import com.google.gson.GsonBuilder

object JsonUtil {
    // Nulls are dropped, so optional config fields can be written as null.
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    fun toJson(src: Any): String = gson.toJson(src)

    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}
