package com.solroren.lm.wmsmobile.attendance

import com.solroren.lm.wmsmobile.BackendTestBase

/** The attendance tests' base: BackendTestBase grants the app's permissions and forgets FileProvider's roots. */
abstract class AttendanceTestBase : BackendTestBase()
