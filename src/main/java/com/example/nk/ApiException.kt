/*
 * Defines an IOException subtype that carries a numeric code alongside its message.
 */
package com.example.nk

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
