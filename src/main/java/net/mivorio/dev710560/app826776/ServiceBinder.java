package net.mivorio.dev710560.app826776;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds only a weak reference, so a client that
 * keeps the binder does not keep a destroyed service alive.
 * @param <T> The service type.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
