package ws2006.Knopper;

import java.awt.Color;

import robocode.HitByBulletEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;

/**
 * Team robot that locks onto one enemy at a time and keeps it in view by sweeping the radar back
 * and forth around the last sighting.
 */
public class Knoboter extends TeamRobot {
	/** We have at most one current enemy at a time.
	    null for "none" */
	public String currentEnemyName = null;
	/** This is the distance to the current enemy */
	public double currentEnemyDistance = 10000;
	/** Radar sweep angle, its sign alternates each sweep */
	public double radarTurnAngle = 16;
	/** The number of radar sweeps since the current enemy was last seen. */
	public int count = 0;
	
	public void run() {
		setAdjustGunForRobotTurn(true);
		currentEnemyName = null;
		while (true) {
			if (currentEnemyName == null) {
				setColors(Color.green, Color.green, Color.green);
				// With no target, a full circle scan is done so any robot in range raises
				// onScannedRobot.
				turnRadarLeft(360);
				count = 0;
			} else {
				// Find the enemy faster:
				// Toggle left/right
				radarTurnAngle = -radarTurnAngle;
				// Half a sweep first, full sweeps afterwards.
				turnRadarLeft(getRadarTurnRemaining() +
					      (count == 0
					       ? radarTurnAngle / 2
					       : radarTurnAngle));
				// After several sweeps without seeing the current
				// enemy, give him up and look for another one.
				count = count + 1;
				// Each sighting of the target sets count back to 2, so five sweeps in a row
				// without it (count 2 to 7) drop the target.
				if (count > 6) {
					currentEnemyName = null;
				}
			}
		}
	}
	// The dead are not our target anymore
	public void onRobotDeath(RobotDeathEvent event) {
		// Only the death of the current target clears it; other deaths leave targeting as it is.
		if (event.getName().equals(currentEnemyName)) {
			currentEnemyName = null;
			// Reset to the same far distance used at start, so no stale range remains.
			currentEnemyDistance = 10000;
			out.println("requiescat in pacem: " + event.getName() + ", searching for new target.");
			setColors(Color.yellow, Color.yellow, Color.yellow);
		}
	}

	/** Chase the target robot if we have no target or the priority flag
	    is set. */
	public void maybeTrackRobot(String name, double bearing,
				    double distance, boolean priority) {
		boolean newTarget = false;
		// Teammates are never targeted, even with the priority flag set.
		if (isTeammate(name)) {
			return;
		} else if (currentEnemyName == null) {
			newTarget = true;
			currentEnemyName = name;
			setColors(Color.red, Color.red, Color.red);
			out.println("New target: " + name);
		}
		if (priority && !name.equals(currentEnemyName)) {
			newTarget = true;
			currentEnemyName = name;
			out.println("New priority target: " + name);
			setColors(Color.red, Color.red, Color.red);
		}
		// Scans of robots other than the target only reach this point to be ignored; no gun or
		// body movement follows.
		if (!name.equals(currentEnemyName)) {
			return;
		} else {
			// Remember distance
			currentEnemyDistance = distance;
			// Track with guns
			setTurnGunRight(normalRelativeAngle(bearing
							    + getHeading()
							    - getGunHeading()));
			// Have radar follow gun only if we changed targets
			if (newTarget) {
				// The radar is snapped to the gun only on a target change; otherwise the sweep
				// loop in run keeps control of the radar.
				setTurnRadarRight(normalRelativeAngle
					       (getGunHeading()
						- getRadarHeading()));
			}
			// Move to attack/avoid enemy
			setTurnRight(bearing);
			// Attack:
			if (distance > 90) {
				// Stop about 85 short of the enemy. At a distance of 300 this drives 215, and
				// between 80 and 90 the robot holds its place.
				setAhead(distance - 85);
			}
			// Avoid:
			if (distance < 80) {
				setBack(15);
			}
		}
	}
	
	public void smartFire(double power) {
		// Only fire when the gun is cool, so a shot request never waits on gun heat.
		if (getGunHeat() == 0) {
			setFire(power);
		}
	}
	
	public void onScannedRobot(ScannedRobotEvent event) {
		// If we are pointing at an enemy, then fire depending on the
		// range:
		if (!isTeammate(event.getName())
		    && Math.abs(normalRelativeAngle(event.getBearing()
						 + getHeading()
						 - getGunHeading()))
		    < 5.0) {
			// Fire only when the gun is within 5 degrees of the scanned robot. The bullet power
			// falls with range, and there is no shot beyond 200.
			if ( event.getDistance() <= 90) {
				smartFire(3);
			} else if (event.getDistance() <= 100) {
				smartFire(2);
			} else if (event.getDistance() <= 200) {
				smartFire(1);
			}
		}
		if (event.getName().equals(currentEnemyName)) {
			// The target was seen again, so the give-up counter is set back (see the limit in
			// run).
			count = 2;
		}
		maybeTrackRobot(event.getName(), event.getBearing(),
				event.getDistance(), false);
	}
	
	public void onWin(WinEvent event) {
		setColors(Color.yellow, Color.yellow, Color.yellow);
		out.println("I won. :-)");
		// Blocking victory spin of three full turns, then stop.
		turnRight(1080);
		stop();
	}

	/** Transform Bearing to [-180 ... 180] range. */
	public double normalRelativeAngle(double degrees) {
		// Values already in (-180, 180] are returned unchanged; others are shifted by whole turns,
		// so 370 becomes 10 and -190 becomes 170.
		if (degrees > -180 && degrees <= 180) {
			return degrees;
		} else {
			while (degrees <= -180) {
				// Something left of north - add a complete turn
				degrees = degrees + 360;
			}
			while (degrees > 180) {
				// Something right of north - subtract to stay
				// well-behaved.
				degrees = degrees - 360;
			}
			return degrees;
		}
	}
	
	public void onHitByBullet(HitByBulletEvent event) {
		// Turn so that the incoming bullet ends up at 90 degrees to the body, then step sideways a
		// little.
		setTurnLeft(normalRelativeAngle(90 - event.getBearing()));
		setAhead(10);
	}
}
