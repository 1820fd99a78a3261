/*
 * Stand-in for the HTML renderer's pilot of content it cannot show (neither HTML nor text).
 */
package ice.pilots.notsupported;

import ice.storm.Pilot;

public class ThePilot extends Pilot {
	public ThePilot() {
		super(null);
	}
}
