/*
 * Stand-in for the host server's message bundles: the text under a key in the properties bundle
 * "RB" of a class's package, formatted with MessageFormat.
 */
package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class RB {
	public static String getString(Class<?> owner, String key, Object... args) {
		ResourceBundle bundle = ResourceBundle.getBundle(owner.getPackage().getName() + ".RB");
		return MessageFormat.format(bundle.getString(key), args);
	}
}
