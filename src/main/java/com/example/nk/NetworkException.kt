/*
 * IOException with a fixed message saying there is no connection to the server.
 */
package com.example.nk

import java.io.IOException

class NetworkException : IOException("Нет соединения с сервером")
