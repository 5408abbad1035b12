package com.lormevio.accounting.util;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * Fingerprint checks for the lock screen.
 * State: -1 no fingerprint hardware, 1 usable, 2 hardware without an enrolled fingerprint.
 */
public class FingerprintHelper {
    /**
     * Signal of the listening in progress, or null when none is running. At most one listening is
     * held at a time.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Hardware is checked before enrolment, so a device without a sensor answers -1 and never 2.
     */
    public static int getFingerprintState(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        if (!manager.isHardwareDetected()) {
            return -1;
        }
        return manager.hasEnrolledFingerprints() ? 1 : 2;
    }

    /** 1 when a fingerprint can be used now. */
    public static int checkSupport(Context context) {
        return getFingerprintState(context);
    }

    /** Listens for a finger; runs onSuccess on a match, onFailure when matching gives up. */
    public void authenticate(Context context, final Runnable onSuccess, final Runnable onFailure) {
        // Stops any earlier listening first, so its callbacks cannot fire once the new one starts.
        cancel();
        cancellationSignal = new CancellationSignal();
        // A finger that does not match has no callback here and is ignored. onFailure runs only on
        // an error, which ends the listening. onSuccess must not be null; onFailure may be.
        FingerprintManagerCompat.from(context).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        onSuccess.run();
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                }, null);
    }

    /**
     * Does nothing when nothing is listening. After it, authenticate starts afresh.
     */
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
