package com.example.nk

import kotlinx.coroutines.delay

/** Ввод в поиске: ждём 320 мс и только тогда грузим. */
suspend fun AdminUi.debouncedLoadUsers() { delay(320); loadUsers() }
