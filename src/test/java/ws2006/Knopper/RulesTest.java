/*
 * Tests the robots' rules without an engine, using a proxy peer that logs every method call with
 * its name and first argument. The peer answers from answers or, failing that, with a zero, false
 * or null default. Because every heading defaults to zero, a scan's bearing is also the absolute
 * bearing and the gun bearing, which keeps the expected turns simple. Tests call the handlers
 * directly, then read the last logged argument through last or read the robots' fields. sweeps
 * drives a run loop and cuts it off by throwing from the radar call.
 */
package ws2006.Knopper;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;
import robocode.robotinterfaces.peer.ITeamRobotPeer;

/**
 * Single handlers and run loops of the robots, driven through a peer that answers from
 * answers and records each call with its first argument (angles in radians, as the peer gets them).
 */
public class RulesTest {
	final Map<String, Object> answers = new HashMap<>();
	final List<Object[]> calls = new ArrayList<>();
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	<T extends TeamRobot> T robot(T r) {
		r.setPeer((ITeamRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {ITeamRobotPeer.class}, (p, m, a) -> {
				// The call is logged before its answer is looked up, so a Supplier answer can
				// already see its own call through last.
				calls.add(new Object[] {m.getName(), a == null ? null : a[0]});
				Object v = answers.get(m.getName());
				// A Supplier is called afresh on each call. A null from it or from the map falls
				// through to a default chosen by return type, which also covers void methods.
				v = v instanceof Supplier ? ((Supplier<?>) v).get() : v;
				Class<?> t = m.getReturnType();
				return v != null ? v : t == double.class ? (Object) 0.0 : t == boolean.class ? (Object) false
					: t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null;
			}));
		// Autoflush sends each println straight into printed.
		r.setOut(new PrintStream(printed, true));
		return r;
	}

	/** The first argument of the last call of that peer method, NaN if there was none. */
	double last(String name) {
		// The search runs from the end so the latest call of the method wins.
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i)[0].equals(name)) {
				return ((Number) calls.get(i)[1]).doubleValue();
			}
		}
		return Double.NaN;
	}

	static double rad(double degrees) {
		return Math.toRadians(degrees);
	}

	static ScannedRobotEvent scan(String name, double energy, double bearing, double distance) {
		// The enemy's heading and velocity are zero.
		return new ScannedRobotEvent(name, energy, rad(bearing), distance, 0, 0, false);
	}

	@Test
	public void knoboterTargetsOneEnemyAndKeepsItsRange() {
		Knoboter k = robot(new Knoboter());
		k.onScannedRobot(scan("A", 100, 30, 300));
		assertEquals(rad(30), last("setTurnGun"), 1e-9);
		assertEquals(rad(30), last("setTurnBody"), 1e-9);
		// 215 is 300 minus 85, so the move closes the gap to 85.
		assertEquals(215, last("setMove"), 1e-9);
		calls.clear();
		// B is ignored while A is the target, and A at exactly 85 needs no move, so neither scan
		// calls setMove.
		k.onScannedRobot(scan("B", 100, 30, 70));
		k.onScannedRobot(scan("A", 100, 30, 85));
		assertEquals(Double.NaN, last("setMove"), 0);
		k.onScannedRobot(scan("A", 100, 30, 70));
		// At 70 the move is 70 - 85 = -15, backing away.
		assertEquals(-15, last("setMove"), 1e-9);
		// A death of another robot leaves the current target in place.
		k.onRobotDeath(new RobotDeathEvent("B"));
		assertEquals("A", k.currentEnemyName);
	}

	@Test
	public void knoboterFiresByRangeOnlyWhenAimedAndCool() {
		Knoboter k = robot(new Knoboter());
		// gun bearing, distance, power (0: no shot)
		double[][] cases = {{0, 90, 3}, {4, 100, 2}, {-4, 200, 1}, {0, 201, 0}, {6, 50, 0}};
		for (double[] c : cases) {
			calls.clear();
			k.onScannedRobot(scan("A", 100, c[0], c[1]));
			assertEquals(c[2] == 0 ? Double.NaN : c[2], last("setFire"), 0);
		}
		// No clear precedes the next two scans. The loop's last row ended without a shot, so any
		// setFire found would come from them.
		answers.put("isTeammate", true);
		k.onScannedRobot(scan("T", 100, 0, 50));
		assertEquals(Double.NaN, last("setFire"), 0);
		answers.remove("isTeammate");
		answers.put("getGunHeat", 0.1);
		k.onScannedRobot(scan("A", 100, 0, 50));
		assertEquals(Double.NaN, last("setFire"), 0);
	}

	@Test
	public void knoboterTurnsAcrossABullet() {
		Knoboter k = robot(new Knoboter());
		k.onHitByBullet(new HitByBulletEvent(rad(30), null));
		// The body turns to the bearing minus 90 degrees, 30 - 90 = -60, which sets it across the
		// bullet's path.
		assertEquals(rad(-60), last("setTurnBody"), 1e-9);
		assertEquals(10, last("setMove"), 0);
	}

	/** Runs the robot's loop; seen is run after its first radar turn, the loop stops at the nth. */
	List<Double> sweeps(TeamRobot r, Runnable seen, int n) {
		List<Double> sweeps = new ArrayList<>();
		// The supplier records the radar turn being made, runs seen after the first one and throws
		// at the nth. It returns null for the void call.
		answers.put("turnRadar", (Supplier<Object>) () -> {
			sweeps.add(last("turnRadar"));
			if (sweeps.size() == 1) {
				seen.run();
			} else if (sweeps.size() == n) {
				throw new IllegalStateException("stop");
			}
			return null;
		});
		try {
			// The unchecked exception leaves the proxy as it is and is swallowed here, so the
			// recorded sweeps can be checked.
			r.run();
		} catch (IllegalStateException e) {
		}
		return sweeps;
	}

	@Test
	public void targetsUnseenForSeveralSweepsAreGivenUp() {
		Knoboter k = robot(new Knoboter());
		// full circle, half a sweep, six sweeps, full circle
		List<Double> s = sweeps(k, () -> k.currentEnemyName = "A", 9);
		// Index 1 is half a sweep and indexes 2 to 7 are sweeps of 16 degrees. Only their width is
		// checked, while the closing full circle at index 8 is checked with its sign.
		assertEquals(rad(8), Math.abs(s.get(1)), 1e-9);
		assertEquals(rad(16), Math.abs(s.get(7)), 1e-9);
		assertEquals(rad(-360), s.get(8), 1e-9);
		assertNull(k.currentEnemyName);

		Walzerkoenig w = robot(new Walzerkoenig());
		// full circle, half a sweep, four sweeps, full circle
		s = sweeps(w, () -> { w.setAttack("A"); w.setApproach(); }, 7);
		assertEquals(rad(12.5), Math.abs(s.get(1)), 1e-9);
		assertEquals(rad(25), Math.abs(s.get(5)), 1e-9);
		assertEquals(rad(-360), s.get(6), 1e-9);
		assertNull(w.trackName);
		assertEquals(Walzerkoenig.RANDOM, w.mode);
	}

	@Test
	public void walzerkoenigSwitchesToACloserOrWeakerEnemy() {
		Walzerkoenig w = robot(new Walzerkoenig());
		answers.put("getEnergy", 50.0);
		w.onScannedRobot(scan("A", 80, 30, 300));
		// B is farther than A at equal energy, so A is kept.
		w.onScannedRobot(scan("B", 80, 30, 400));
		assertEquals("A", w.trackName);
		w.onScannedRobot(scan("A", 80, 30, 300));
		// C at 200 is closer than A's latest 300.
		w.onScannedRobot(scan("C", 80, 30, 200));
		assertEquals("C", w.trackName);
		// D is farther than C but has half its energy, so it is taken and announced.
		w.onScannedRobot(scan("D", 40, 30, 500));
		assertEquals("D", w.trackName);
		assertTrue(printed.toString().contains("Better target detected, now tracking D"));
	}

	@Test
	public void walzerkoenigApproachesCirclesAndBacksOff() {
		Walzerkoenig w = robot(new Walzerkoenig());
		answers.put("getEnergy", 50.0);
		// 430 % 50 is 30: the side is -42
		w.onScannedRobot(scan("A", 40, 0, 430));
		// An enemy with 40 energy, below the robot's own 50, is approached.
		assertEquals(Walzerkoenig.APPROACH, w.mode);
		assertEquals(rad(42), last("setTurnBody"), 1e-9);
		assertEquals(50, last("setMove"), 0);
		w.onScannedRobot(scan("A", 40, 0, 300));
		assertEquals(Walzerkoenig.APPROACH, w.mode);
		// The same enemy at 80 energy, above the robot's 50, switches the mode to CIRCLE, turning
		// the body a right angle off the bearing.
		w.onScannedRobot(scan("A", 80, 0, 300));
		assertEquals(Walzerkoenig.CIRCLE, w.mode);
		assertEquals(rad(-90), last("setTurnBody"), 1e-9);
		assertEquals(45, last("setMove"), 0);
		// At distance 50 the move is backwards.
		w.onScannedRobot(scan("A", 40, 0, 50));
		assertEquals(-25, last("setMove"), 0);
	}

	@Test
	public void walzerkoenigShootsByItsTable() {
		Walzerkoenig w = robot(new Walzerkoenig());
		answers.put("getEnergy", 50.0);
		// distance, gun bearing, enemy heading, enemy velocity, power (0: no shot)
		double[][] cases = {{75, 8, 90, 8, 3}, {140, 4, 0, 0, 3}, {240, 2, 180, 8, 0},
			{340, 1, 0, 0, 2.5}, {600, 0.5, 0, 0, 1.1}, {600, 1, 0, 0, 0}};
		for (double[] c : cases) {
			calls.clear();
			w.onScannedRobot(new ScannedRobotEvent("A", 40, rad(c[1]), c[0], rad(c[2]), c[3], false));
			assertEquals(c[4] == 0 ? Double.NaN : c[4], last("setFire"), 1e-9);
		}
		// With its own energy down to 5, the robot's shot at 75 drops to 1.5.
		answers.put("getEnergy", 5.0);
		w.onScannedRobot(new ScannedRobotEvent("A", 40, 0, 75, 0, 0, false));
		assertEquals(1.5, last("setFire"), 1e-9);
	}

	@Test
	public void walzerkoenigBacksOffWallsAndRams() {
		Walzerkoenig w = robot(new Walzerkoenig());
		// Hitting a wall backs the robot off 15 and flips direction to -1.
		w.onHitWall(new HitWallEvent(0));
		assertEquals(-15, last("move"), 0);
		assertEquals(-1, w.direction, 0);
		// A robot hit from behind is rammed with a move of 15 and becomes the tracked one, until
		// its death resets the track and mode.
		w.onHitRobot(new HitRobotEvent("B", rad(180), 100, false));
		assertEquals(15, last("move"), 0);
		assertEquals("B", w.trackName);
		w.onRobotDeath(new RobotDeathEvent("B"));
		assertNull(w.trackName);
		assertEquals(Walzerkoenig.RANDOM, w.mode);
		answers.put("isTeammate", true);
		// A teammate in front makes the robot back off 15.
		w.onHitRobot(new HitRobotEvent("T", 0, 100, false));
		assertEquals(-15, last("move"), 0);
		answers.remove("isTeammate");
		answers.put("getDistanceRemaining", 10.0);
		// two close scans while approaching: still escaping, so C is not taken on
		w.setApproach();
		w.onScannedRobot(scan("A", 40, 0, 40));
		w.onScannedRobot(scan("A", 40, 0, 40));
		w.onHitRobot(new HitRobotEvent("C", 0, 100, false));
		assertEquals("A", w.trackName);
	}

	@Test(timeout = 10000)
	public void walzerkoenigEndsItsRunLoopOnAWin() {
		Walzerkoenig w = robot(new Walzerkoenig());
		w.onWin(new WinEvent());
		w.run();
	}
}
