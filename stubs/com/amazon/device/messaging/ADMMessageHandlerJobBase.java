/*
 * Plain stand-in for Amazon Device Messaging's job handler base
 * (com.amazon.device.messaging.ADMMessageHandlerJobBase). On a Fire device the ADM service runs the
 * app's job and hands it each message and registration result through these methods. Here there is
 * no ADM service: whoever delivers (the example host, a test) calls them, and the job itself does
 * no work of its own.
 */
package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase extends JobService {

    public ADMMessageHandlerJobBase() {
    }

    public abstract void onMessage(Context context, Intent intent);

    public abstract void onRegistrationError(Context context, String error);

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context, String registrationId);

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
