package it.protime.deskmanager

/** One paired PC: its address, the key the phone uses with it, the PC's id and its name. */
data class Pairing(val url: String, val key: String, val id: String, val pc: String)
