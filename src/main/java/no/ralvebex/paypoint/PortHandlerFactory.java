/*
 * Builds the PortHandler implementation by reflection through its public no-argument constructor.
 * The class name comes from the system property if it is set. Otherwise it comes from
 * PortHandlerImplementationClass in paypointfactory.properties at the classpath root. Without
 * either, SerialComPort is used.
 */
package no.ralvebex.paypoint;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

class PortHandlerFactory {

    static PortHandler create() {
        try {
            Class<? extends PortHandler> factoryClass = (Class<? extends PortHandler>) Class.forName(resolveClassName());
            Constructor<? extends PortHandler> defaultConstructor = factoryClass.getConstructor();
            return defaultConstructor.newInstance();
        } catch (Exception e) {
              // Any failure, such as a missing class, no public no-argument constructor or an
              // exception in the constructor, is wrapped in IllegalStateException; the class name
              // is resolved again for the message.
              throw new IllegalStateException("Failed to construct PortHandler instance using " + resolveClassName(), e);
        }
    }

    private static String resolveClassName() {
        String className = System.getProperty("no.ralvebex.paypoint.PortHandlerImplementationClass");

        if (className != null) {
            return className;
        }

        Properties props = new Properties();

        try (InputStream propIs = PortHandlerFactory.class.getResourceAsStream("/paypointfactory.properties")) {
            if (propIs != null) {
                props.load(propIs);
                // A properties file without the key also falls back to the default class.
                return props.getProperty("PortHandlerImplementationClass", defaultClassName);
            } else {
                return defaultClassName;
            }
        } catch (IOException e) {
            // A properties file that cannot be read falls back to the default instead of failing.
            return defaultClassName;
        }
    }

    private static final String defaultClassName = SerialComPort.class.getName();
}
