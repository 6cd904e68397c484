package com.obdetro.react.modules.qrcode;

import android.app.Application;

/**
 * The application-start step of the QR code package. Nothing needs setting up: CodeDetector
 * loads its libraries on first use.
 */
public class QrCodeInitializer {

    public static void init(Application application) {
    }
}
