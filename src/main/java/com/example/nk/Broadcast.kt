package com.example.nk

/** Объявление администратора. */
data class Broadcast(val id: Int, val title: String, val text: String)
