package com.solroren.lm.wmsmobile.utilities

object StringUtils {

}
