/*
 * Gson type token that captures List<ModifyActivity.Province> so its element type survives
 * erasure.
 */
package com.dorrirel.timelessee.self

import com.google.gson.reflect.TypeToken

class ProvincesTypeToken internal constructor() : TypeToken<List<ModifyActivity.Province>>()
