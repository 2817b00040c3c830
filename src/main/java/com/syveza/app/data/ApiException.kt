/*
 * Carries the HTTP status and truncated body of a failed request.
 */
package com.syveza.app.data

class ApiException(val status: Int, msg: String) : Exception(msg)
