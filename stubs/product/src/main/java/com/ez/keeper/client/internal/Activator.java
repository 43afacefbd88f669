// Stand-in for the product's ZooKeeper client bundle activator: registers the ZkSessionFactory service.
package com.ez.keeper.client.internal;

import com.ez.keeper.client.ZkSessionFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    private ServiceRegistration<?> registration;

    @Override
    public void start(BundleContext context) {
        String address = System.getProperty(ZkSessionFactory.ADDRESS_PROPERTY, ZkSessionFactory.DEFAULT_ADDRESS);
        registration = context.registerService(ZkSessionFactory.class.getName(), new ZkSessionFactory(address), null);
    }

    @Override
    public void stop(BundleContext context) {
        if (registration != null) registration.unregister();
        registration = null;
    }
}
