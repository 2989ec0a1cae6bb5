/*
 * Bundles a call id with the local and remote times passed to recordTime.
 */
package tech.telbebex.livechat.app.api.call

import java.util.Date

data class CallRecordTime(val callId: Long, val localTime: Date, val remoteTime: Date)
