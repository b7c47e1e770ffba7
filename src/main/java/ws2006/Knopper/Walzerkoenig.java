/*
 * Robocode team robot that alternates between a full 360-degree radar search and narrow
 * back-and-forth sweeps around a tracked enemy, picking target, movement and fire power from each
 * scan event. The run loop and onScannedRobot share count: each scan resets it to 0, so after more
 * than four sweeps without a scan the loop drops the target and returns to random search. A
 * scanned enemy switches mode to APPROACH, and once within approach distance to CIRCLE. setRandom,
 * setApproach, setCircle, setEscape and setScanning change state and colors only when the value
 * actually changes. Teammates are never fired at; the robot turns away from them.
 */
package ws2006.Knopper;

import java.awt.Color;

import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;

public class Walzerkoenig extends TeamRobot {
	/**
	 * END stops the run loop; only onWin sets it.
	 */
	static final int END    = 0;
	static final int CIRCLE = 1;
	static final int APPROACH = 2;
	static final int RANDOM = 4;

	/**
	 * count is the number of radar sweeps since the last scan event.
	 */
	int mode = RANDOM, count = 0, takt = 0;
	double direction = 1;
	double randomdirection = 0, gunTurnAmt;
	/**
	 * radarWidth flips sign on every narrow sweep; lastDistance holds the distance of the previous
	 * non-teammate scan and is compared against for retargeting.
	 */
	double radarWidth = 25, lastDistance=10000, lastTeammate=-180;
	String trackName = null;
	boolean infocus = false, escaping = false, turning = false,
		scanning = false, attacking = false, backwards = false;
	int hitcount = 0;

	Color normalcolor = new Color(0, 0, 10);

	public void run() {
		trackName = null;
 		setAdjustGunForRobotTurn(true);
		setColors(normalcolor, normalcolor, normalcolor);
		while (mode != END) {
			if (mode == RANDOM || count > 4) {
				setScanning(true);
				setAttack(null);
				setRandom();
				turnRadarLeft(360);
				count = 0;
			} else if (count == 0) {
				// Flips the sign and stores it, then turns half of it: 25 becomes -25 and the
				// radar turns 12.5 degrees right, so the following full 25-degree sweeps swing
				// evenly around where the enemy was seen.
				turnRadarLeft((radarWidth *= -1) / 2);
				count = count + 1;
			} else {
		       		turnRadarLeft(radarWidth *= -1);
				count = count + 1;
			}
		}
	}

	/** Fire if the gun is ready, with half power when our own energy is
	    low.
	    @param power    the bullet power
	 */
	void shoot (double power) {
		// The gun turns red only while the blocking fire call runs.
		setShoot(true);
		if (getGunHeat() == 0) {
			// Below 10 energy the power is halved, e.g. 3 becomes 1.5.
			fire(power * (getEnergy() < 10 ? 0.5 : 1.0));
		}
		setShoot(false);
	}

	/** Radar follows gun */
	void syncRadar() {
		turnRadarRight(normalRelativeAngle(getGunHeading() - getRadarHeading()));
	}

	/** Turn bearingAngle (given distance)
	 Avoid turns of more than 90 degree by driving backwards instead.
	 In circle mode the current driving direction is kept.
	   @param bearingAngle  amount to turn modulo 360
	   @param velocity      enemy's velocity
	   @param distance      enemy's distance
	*/
	void optimizedTurn( double bearingAngle, double velocity,
			    double distance ) {
		// Outside circle mode, a turn over 90 degrees becomes a reverse drive: bearing 150 sets
		// backwards and turns right -30. In circle mode the backwards flag is kept, so the
		// circling direction does not flip.
		bearingAngle = normalRelativeAngle(bearingAngle);
		if (mode == CIRCLE) {
			if (backwards) {
				setTurnRight(normalRelativeAngle(bearingAngle - 180));
			} else {
				setTurnRight(bearingAngle);
			}
		} else if (abs(bearingAngle) > 90) {
			backwards = true;
			setTurnRight(normalRelativeAngle(bearingAngle - 180));
		} else {
			backwards = false;
			setTurnRight(bearingAngle);
		}
	}
	// Move in the current driving direction (forwards or backwards)
	void optimizedMove(double length) {
		if (backwards) {
			setBack(length);
		} else {
			setAhead(length);
		}
	}

	void optimizedGunTurn( double bearingAngle, double velocity, double distance ) {
		// Relative bearing plus body heading gives the absolute direction; subtracting gun heading
		// gives the gun turn. Then the radar is turned to match the gun.
		setTurnGunRight (normalRelativeAngle( bearingAngle +
				 getHeading() - getGunHeading()));
		syncRadar();
	}

	void setAttack(String attackEnemyName) {
		// A new name takes effect only when not already attacking, so callers clear with
		// setAttack(null) first.
		if (attackEnemyName != null && !attacking) {
			trackName = attackEnemyName;
			attacking = true;
			setColors(Color.red, Color.red, Color.red);
			out.println("Tracking " + trackName);
		} else if (attacking) {
			trackName = null;
			attacking = false;
			setColors(normalcolor, normalcolor, normalcolor);
		}
	}

	void setRandom() {
		if (mode != RANDOM) {
			mode = RANDOM;
			setColors(normalcolor, normalcolor, normalcolor);
		}
	}

	void setApproach() {
		if (mode != APPROACH) {
			mode = APPROACH;
			setColors(Color.blue, normalcolor, normalcolor);
		}
	}

	void setCircle() {
		if (mode != CIRCLE) {
			mode = CIRCLE;
			setColors(Color.red, normalcolor, normalcolor);
		}
	}

	void setEscape( boolean on ) {
		if ( on && !escaping ) {
			escaping = true;
			setColors(Color.blue, normalcolor, normalcolor);
		} else if ( !on && escaping ) {
			escaping = false;
			setColors((attacking ? Color.red : normalcolor),
				  normalcolor, normalcolor);
		}
	}

	void setScanning( boolean on ) {
		if ( on && !scanning ) {
			scanning = true;
			setColors(Color.green, Color.green, Color.green);
		} else if ( !on && scanning ) {
			scanning = false;
			setColors((attacking ? Color.red : normalcolor),
				  normalcolor, normalcolor);
		}
	}

	/** Gun color indicates shooting mode. */
	void setShoot( boolean on) {
		if ( on ) {
			setColors(null, Color.red, null);
		} else {
			setColors(null, normalcolor, null);
		}
	}

	void check() {
		// Escaping ends once the pending move is nearly finished.
		if (getDistanceRemaining() < 5) {
			setEscape(false);
		}
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		count = 0;
		double deltaAngle;
		String otherName = e.getName();
		double otherEnergy = e.getEnergy(), myEnergy = getEnergy();
		double otherDistance = e.getDistance();
		double otherVelocity = e.getVelocity();
		double otherBearing = e.getBearing();
		double otherHeading = e.getHeading(), myHeading = getHeading();
		double myGunHeading = getGunHeading();
		boolean otherIsTeammate = isTeammate(otherName);

		// Back off if a robot gets too close while approaching.
		if ((otherDistance < 45) && (mode == APPROACH)) {
			setEscape(true);
			if ((otherBearing > -90) && (otherBearing <= 90)) {
				setBack(15);
			} else {
				setAhead(15);
			}
		}

		if (otherIsTeammate) {
			optimizedTurn(otherBearing - 180.0, otherVelocity, otherDistance);
			return;
		} else {
			// bearingDiff is the current gun aiming error in degrees.
			double bearingDiff = abs(normalRelativeAngle( otherBearing + myHeading - myGunHeading ));
			// Risk grows with the angle between our gun and the enemy's heading (per 18 degrees)
			// times its speed as a fraction of 8; e.g. 90 degrees at speed 8 gives 5 times 1,
			// which is 5.
			double risk = (abs(normalRelativeAngle(myGunHeading - otherHeading )) / 18.0)
				* (abs(otherVelocity) / 8.0);
			// Farther targets need a smaller aiming error and lower risk before firing.
			if ((otherDistance <= 75) && (bearingDiff <= 8)) {
				shoot(3);
			} else if ((otherDistance < 150) && (bearingDiff <= 4) && (risk < 16)) {
				shoot(3);
			} else if ((otherDistance < 250) && (bearingDiff <= 2) && (risk < 8)) {
				shoot(3);
			} else if ((otherDistance < 350) && (bearingDiff <= 1) && (risk < 4)) {
				shoot(2.5);
			} else if ((bearingDiff <= 0.5) && (risk < 1)) {
				shoot(1.1);
			}
			if (trackName == null) {
				setAttack(null);
				setAttack(otherName);
				lastDistance = otherDistance;
				setApproach();
				out.println("Tracking " + trackName);
			} else if (otherDistance < lastDistance || otherEnergy < myEnergy) {
				lastDistance = otherDistance;
				if (!otherName.equals(trackName)) {
					setAttack(null);
					setAttack(otherName);
					out.println("Better target detected, now tracking "
						    + trackName);
				}
			}
			if (otherName.equals(trackName)) {
				// Keep 100 away from an enemy no stronger than us, 350 otherwise.
				double approachDistance = (otherEnergy <= myEnergy ? 100 : 350);
				lastDistance = otherDistance;
				optimizedGunTurn( otherBearing, otherVelocity, otherDistance);
				if (otherDistance > approachDistance) {
					setApproach();
					// A new leg is issued only after the previous move has finished.
					if (getDistanceRemaining() < 1) {
						// Distance modulo 50 picks the zigzag side: 310 gives 10, so 42; 340 gives
						// 40, so -42.
						deltaAngle = ( ( int ) otherDistance % 50 ) < 25 ?
								42.0 : -42.0;
						optimizedTurn(otherBearing - deltaAngle * direction,
							      otherVelocity, otherDistance);
						optimizedMove( 50.0 );
					}
				} else if (otherDistance < 55) {
					optimizedTurn(otherBearing, otherVelocity, otherDistance);
					// A negative length reverses whichever direction optimizedMove would drive.
					optimizedMove( -25.0 );
				} else {
					setCircle();
					if (getDistanceRemaining() < 1) {
						// Driving perpendicular to the enemy circles it; direction flips on wall
						// hits.
						optimizedTurn(otherBearing - 90.0 * direction,
							      otherVelocity, otherDistance);
						optimizedMove( 45.0 * direction );
					}
				}
			}
		}
		lastDistance = otherDistance;
	}

	public void onHitRobot( HitRobotEvent e ) {
		check();
		double otherBearing = e.getBearing();
		String otherName = e.getName();
		// Bumping the tracked target is not evaded.
		if ( otherName.equals( trackName ) ) {
			return;
		} else if ( otherBearing > -90 && otherBearing < 90 ) {
			back(15);
		} else {
			ahead(15);
		}
		direction = 1.0 * direction;
		if ( isTeammate( otherName ) ) {
			return;
		} else if ( escaping ) {
			return;
		} else {
			// A non-teammate that rams us while not escaping becomes the new target.
			setAttack(null);
			setAttack(otherName);
			setApproach();
			optimizedGunTurn( otherBearing, 0.0, 0.0 );
		}
	}

	public void onRobotDeath( RobotDeathEvent e ) {
		check();
		if (e.getName().equals(trackName)) {
			setAttack(null);
			setRandom();
		}
	}

	public void onHitByBullet( HitByBulletEvent e ) {
	}

	public void onHitWall(HitWallEvent e) {
		if (e.getBearing() > -90 && e.getBearing() <= 90) {
			back(15);
		} else {
			ahead(15);
		}
		// Reverses circling and drops queued events so stale scans do not steer us back into the
		// wall.
		direction = -1 * direction;
		clearAllEvents(); // so we can forget everything else
	}

	public void onWin( WinEvent e ) {
		clearAllEvents();
		stop();
		// Victory spin of three full turns before ending the loop.
		for ( int i = 0; i < 3; i++ ) {
			turnRight( 360 );
		}
		mode = END;
	}

	/**
	 * Maps to (-180, 180]; e.g. 540 becomes 180, and -540 becomes -180 then 180.
	 */
	public double normalRelativeAngle(double angle) {
		if (angle > -180 && angle <= 180) {
			return angle;
		} else {
			while (angle <= -180) {
				// Something left of north - add a complete turn
				angle = angle + 360;
			}
			while (angle > 180) {
				// Something right of north - subtract to stay
				// well-behaved.
				angle = angle - 360;
			}
			return angle;
		}	
	}

	public double abs(double x) {
		// Keeps -0 as -0 and NaN as NaN.
		return (x < 0) ? -x : x;
	}

}
