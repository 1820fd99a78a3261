/*
 * Stand-in for the HTML renderer's Viewport: one loaded document and its pilot.
 */
package ice.storm;

public class Viewport {
	private final Pilot pilot;

	public Viewport(Pilot pilot) {
		this.pilot = pilot;
	}

	public Pilot getPilot() {
		return pilot;
	}
}
