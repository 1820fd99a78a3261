/*
 * Stand-in for the HTML renderer's PointUnit: a length in points.
 */
package ice.util.unit;

public class PointUnit {
	private final double points;

	public PointUnit(double points) {
		this.points = points;
	}

	public double getPoints() {
		return points;
	}
}
