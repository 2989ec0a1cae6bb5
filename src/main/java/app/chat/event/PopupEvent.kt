/*
 * Event carrying one popup message, posted by the dispatcher for protocol 503.
 */
package app.chat.event

import tech.telbebex.livechat.app.api.chat.PopupMessage

class PopupEvent(val popupMessage: PopupMessage)
