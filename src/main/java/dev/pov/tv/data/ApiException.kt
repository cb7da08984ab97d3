package dev.pov.tv.data

import java.io.IOException

/** API/network error carrying a status code, a machine error key and a retry delay. */
class ApiException(
    val code: Int,
    message: String,
    val errorKey: String = "",
    val retryAfterSeconds: Int = 0,
) : IOException(message)
