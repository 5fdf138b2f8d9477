package it.protime.deskmanager

import java.io.IOException

/** The PC answered 401: the pairing is no longer valid. */
class Unpaired : IOException("not paired")
