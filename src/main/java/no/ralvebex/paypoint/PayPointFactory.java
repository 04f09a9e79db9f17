package no.ralvebex.paypoint;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/**
 * Simple factory hiding the implementation details for locating and
 * instantiating the stock PayPoint implementation, or a custom
 * implementation.
 * <p>
 * Custom implementations must implement the IPayPoint interface, and
 * provide a constructor without arguments and a constructor with an
 * ILogger argument.
 * <p>
 * By default, the standard implementation class is used. The system property
 * no.ralvebex.paypoint.PayPointImplementationClass, or the property
 * PayPointImplementationClass in the resource /paypointfactory.properties,
 * may be used to override the implementation class being used.
 * <p>
 * A logger may be passed to tailor logging to fit into an existing
 * logging solution. The ILogger interface describes what needs to be implemented
 * in a provided logger. If no logger is provided, the implementation is
 * constructed without arguments.
 */
public class PayPointFactory {

	/**
	 * Used when neither the system property nor the properties resource names a class.
	 */
	private static final String defaultClassName = PayPoint.class.getName();

	/**
	 * Create a IPayPoint instance. The implementation class be instantiated using its
	 * constructor without arguments, as long as lookup in a configuration file
	 * or as a system property does not indicate another class name.
	 * <p>
	 * Equivalent to calling createPayPoint(null)
	 * 
	 * @return new IPayPoint instance
	 */
	public static IPayPoint createPayPoint() {
		return createPayPoint(null);
	}
	
	/**
	 * Create a IPayPoint instance. The implementation class will be instantiated
	 * using its constructor taking a logger instance as single argument, or its
	 * constructor without arguments if logger is null. The class is looked up
	 * as a system property or in a configuration file, else the stock class is used.
	 * 
	 * @return new IPayPoint instance
	 */
	public static IPayPoint createPayPoint(ILogger logger) {
		try {
			return instantiate(resolveClassName(), logger);
		} catch (Exception e) {
			// The class name is looked up again for the message rather than reused. Any failure,
			// including a class that is not an IPayPoint, is wrapped as IllegalStateException.
			throw new IllegalStateException("Failed to construct PayPoint instance using " + resolveClassName(), e);
		} 
	}
	
	/**
	 * Create a IPayPoint instance. The stock PayPoint implementation class
	 * will be instantiated using its constructor without arguments.
	 * <p>
	 * Equivalent to calling createStockPayPoint(null)
	 * 
	 * @return new stock PayPoint instance
	 */
	public static IPayPoint createStockPayPoint() {
		return createStockPayPoint(null);
	}
	
	/**
	 * Create a IPayPoint instance. The stock implementation class will be
	 * instantiated using its constructor taking a logger instance as single
	 * argument, or its constructor without arguments if logger is null.
	 * 
	 * @return new stock PayPoint instance
	 */
	public static IPayPoint createStockPayPoint(ILogger logger) {
		try {
			return instantiate(defaultClassName, logger);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to construct stock PayPoint instance", e);
		} 
	}

	
	private static String resolveClassName() {
		// The system property takes precedence over the resource file.
		String className = System.getProperty("no.ralvebex.paypoint.PayPointImplementationClass");
		if (className != null) {
			return className;
		}
		
		Properties properties = new Properties();
		// The absolute path is resolved from the classpath root. A missing resource or an
		// IOException yields the stock class.
		try (InputStream is = PayPointFactory.class.getResourceAsStream("/paypointfactory.properties")) {
			if (is != null) {
				properties.load(is);
				// A resource without the key also yields the stock class.
				return properties.getProperty("PayPointImplementationClass", defaultClassName);
			} else {
				return defaultClassName;
			}
		} catch (IOException e) {
			return defaultClassName;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static IPayPoint instantiate(String ppClassName, ILogger logger) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		// The class is loaded through the class loader of PayPointFactory.
		Class ppClass = Class.forName(ppClassName);
		// A non-null logger requires a public constructor declared with exactly ILogger as
		// parameter. A null logger requires a public no-argument constructor.
		if (logger != null ) {
			Constructor constructor = ppClass.getConstructor(ILogger.class);
			return (IPayPoint) constructor.newInstance(logger); 
		} else {
			Constructor constructor = ppClass.getConstructor();
			return (IPayPoint) constructor.newInstance();
		}
	}
}
