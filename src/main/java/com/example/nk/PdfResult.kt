package com.example.nk

import java.io.File

/** Файл PDF; stale — это прежняя копия, скачать новую не удалось. */
data class PdfResult(val file: File, val stale: Boolean)
