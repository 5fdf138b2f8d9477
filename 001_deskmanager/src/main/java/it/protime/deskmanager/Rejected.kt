package it.protime.deskmanager

import java.io.IOException

/** The PC refused a call: its HTTP status and the error text it gave. */
class Rejected(val code: Int, message: String) : IOException(message)
