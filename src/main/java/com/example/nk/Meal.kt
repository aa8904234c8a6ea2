/*
 * Holds an optional pair number and an optional time string, either of which may be null.
 */
package com.example.nk

data class Meal(val pair: Int?, val time: String?)
