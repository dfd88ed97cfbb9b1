/*
 * Wraps a JoeDevMediaService in an Android Binder, so a client bound in the same process can call
 * getService and reach the running instance.
 */
package elralor.joedevmedia.repacked;

import android.os.Binder;

import elralor.joedevmedia.JoeDevMediaService;

/**
 * The binder JoeDevMediaService hands to bound clients, through which they reach the service.
 */
public final class MediaServiceBinder extends Binder {
    private final JoeDevMediaService service;

    public MediaServiceBinder(JoeDevMediaService service) {
        this.service = service;
    }

    public JoeDevMediaService getService() {
        return service;
    }
}
