package com.example.nk

import kotlinx.coroutines.delay

/** Ввод в поиске: ждём 320 мс и только тогда грузим. */
private suspend fun AdminUi.debouncedLoadUsers() { delay(320); loadUsers() }
