package net.gartetix.vpn

import com.journeyapps.barcodescanner.CaptureActivity

/** QR scanner activity (journeyapps CaptureActivity). */
class PortraitCaptureActivity : CaptureActivity()
