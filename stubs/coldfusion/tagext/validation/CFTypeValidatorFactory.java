/*
 * Stand-in for the host server's type validators; only the "email" type is used here.
 */
package coldfusion.tagext.validation;

import java.util.regex.Pattern;

public class CFTypeValidatorFactory {
	private static final Pattern EMAIL = Pattern.compile("[\\w.+'-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");

	public static Validator getExtendedValidator(String type) {
		if (!"email".equalsIgnoreCase(type)) {
			throw new IllegalArgumentException("No validator for the type " + type);
		}
		return value -> {
			if (value == null || !EMAIL.matcher(value.toString()).matches()) {
				throw new CFTypeValidationException(value + " is not an e-mail address");
			}
		};
	}

	public interface Validator {
		void validate(Object value) throws CFTypeValidationException;
	}
}
