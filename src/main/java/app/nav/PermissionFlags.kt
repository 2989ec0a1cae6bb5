package app.nav

/**
 * Process-wide mutable flags that keep their values until reassigned.
 */
var requested = false
var rationaleShown = false
