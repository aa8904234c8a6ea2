/*
 * Enum of three constants, PAST, NOW and FUTURE, in that ordinal order.
 */
package com.example.nk

enum class State { PAST, NOW, FUTURE }
