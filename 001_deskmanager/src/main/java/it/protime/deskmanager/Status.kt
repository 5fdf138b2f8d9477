/*
 * Four plain states, with no data or behavior attached.
 */
package it.protime.deskmanager

enum class Status { IDLE, LINK, LINKED, WAITING }
