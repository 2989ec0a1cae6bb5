/*
 * Event type carrying no data, so subscribers react only to its arrival.
 */
package app.chat.event

class ReservedEvent
