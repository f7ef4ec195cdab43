/*
 * Stand-in for the Cosmic platform (kd.bos): the service registry. The module's resource services.properties maps each
 * service name to its class ("name=class"); each call gets a new instance of the service, as the services keep
 * per-call state in their fields.
 */
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public final class ServiceFactory {
    private static Properties registry;

    private ServiceFactory() {
    }

    public static Object getService(String name) {
        String className = registry().getProperty(name);
        if (className == null) {
            throw new KDBizException("no service registered as " + name);
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + name + " can't be created", e);
        }
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties properties = new Properties();
            try (InputStream in = ServiceFactory.class.getClassLoader().getResourceAsStream("services.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            registry = properties;
        }
        return registry;
    }
}
