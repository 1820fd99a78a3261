/*
 * Stand-in for the host server's logs: SERVER_LOG writes to a java.util.logging logger.
 */
package coldfusion.log;

import java.util.logging.Logger;

public class CFLogs {
	public static final CFLogs SERVER_LOG = new CFLogs(Logger.getLogger("coldfusion.server"));

	private final Logger logger;

	private CFLogs(Logger logger) {
		this.logger = logger;
	}

	public void warn(String message) {
		logger.warning(message);
	}
}
