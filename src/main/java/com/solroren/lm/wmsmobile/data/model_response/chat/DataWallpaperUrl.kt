/*
 * Pairs two wallpaper URL strings, named Desktop and Mobile.
 */
package com.solroren.lm.wmsmobile.data.model_response.chat

data class DataWallpaperUrl(val Desktop: String, val Mobile: String)
