package app.nav

/**
 * Whether a ringing call plays its ringtone and vibrates: the isSound and isVibrate settings that
 * WelcomeViewModel.preLoad reads. Process-wide mutable flags that keep their values until reassigned.
 */
var soundEnabled = false
/**
 * Both start false, so sound and vibration stay off until assigned.
 */
var vibrateEnabled = false
