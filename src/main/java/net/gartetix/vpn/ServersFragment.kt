package net.gartetix.vpn

/**
 * How long to wait, in milliseconds, before an answer counts as missing.
 */
private const val NO_ANSWER_AFTER_MS = 60_000L
