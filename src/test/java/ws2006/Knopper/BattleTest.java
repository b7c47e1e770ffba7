/*
 * Runs three real Robocode battles, each with its own engine, and checks the robots through what
 * they printed, their team indexes, their bullet damage and wins, and how far each turned while
 * alone on the field. The class setup fights a three-round duel of one Knoboter against one
 * Walzerkoenig, and a three-round battle of three Knoboters. All tests but the team test read the
 * shared Battle objects these leave behind, and the team test fights a battle of its own.
 */
package ws2006.Knopper;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.util.Utils;

/** Headless battles of the robots in Robocode, which finds them through ROBOTPATH (see the pom). */
public class BattleTest {
	/**
	 * These are robot names as the engine reports a single instance. Several instances of one
	 * class get a suffix such as " (1)", which the team test relies on.
	 */
	static final String K = "ws2006.Knopper.Knoboter*", W = "ws2006.Knopper.Walzerkoenig*";
	static Battle duel, knoboters;

	/** What a battle left: what each robot printed, its team and the results. */
	static class Battle extends BattleAdaptor {
		final Map<String, String> out = new HashMap<>();
		/** Degrees each robot turned its body while it was the last one alive. */
		final Map<String, Double> spun = new HashMap<>();
		final Map<String, Integer> team = new HashMap<>();
		/**
		 * This holds each robot's heading at the end of the previous turn, which onTurnEnded
		 * compares with the current one to add up spun.
		 */
		final Map<String, Double> heading = new HashMap<>();
		BattleResults[] results;

		/**
		 * The true argument makes runBattle wait until the battle is over, so the maps and results
		 * are filled once the constructor returns. The tests take the order in the comma-separated
		 * robots list as the index order of results.
		 */
		Battle(int rounds, String robots) {
			RobocodeEngine engine = new RobocodeEngine(new File("target"));
			engine.addBattleListener(this);
			engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
				engine.getLocalRepository(robots)), true);
			engine.close();
		}

		public void onTurnEnded(TurnEndedEvent e) {
			IRobotSnapshot[] robots = e.getTurnSnapshot().getRobots();
			int alive = 0;
			for (IRobotSnapshot r : robots) {
				alive += r.getState().isAlive() ? 1 : 0;
			}
			for (IRobotSnapshot r : robots) {
				// Each turn's output snapshot is appended to the earlier ones, building up the
				// robot's printed text over the battle.
				out.merge(r.getName(), r.getOutputStreamSnapshot(), String::concat);
				team.put(r.getName(), r.getTeamIndex());
				Double h = heading.put(r.getName(), r.getBodyHeading());
				// Spin counts only in turns with exactly one robot alive, only for that robot, and
				// only once an earlier heading is known. normalRelativeAngle keeps each step
				// within half a turn, so going from 359 to 1 degree adds 2, not 358.
				if (alive == 1 && r.getState().isAlive() && h != null) {
					spun.merge(r.getName(),
						Math.abs(Math.toDegrees(Utils.normalRelativeAngle(r.getBodyHeading() - h))), Double::sum);
				}
			}
		}

		public void onBattleCompleted(BattleCompletedEvent e) {
			results = e.getIndexedResults();
		}
	}

	@BeforeClass
	public static void fight() {
		duel = new Battle(3, K + "," + W);
		knoboters = new Battle(3, K + "," + K + "," + K);
	}

	@Test
	public void knoboterTargetsTheFirstEnemyItScans() {
		assertTrue(duel.out.get(K).contains("New target: " + W + "\n"));
	}

	@Test
	public void knoboterFires() {
		// results[0] is the Knoboter, the first robot in the duel's list.
		assertTrue(duel.results[0].getBulletDamage() > 0);
	}

	@Test
	public void knoboterMournsItsTargetAndTakesTheNext() {
		boolean mourned = false;
		for (String o : knoboters.out.values()) {
			// MULTILINE lets ^ and $ match at line ends. The pattern needs a mourning line, then
			// any SYSTEM lines, then a New target line, and the lookahead on the backreference
			// rejects the mourned name itself.
			mourned |= Pattern.compile("^requiescat in pacem: (.*), searching for new target\\.\n"
				+ "(SYSTEM.*\n)*New target: (?!\\1$)", Pattern.MULTILINE).matcher(o).find();
		}
		assertTrue(mourned);
	}

	@Test
	public void knoboterSpinsAfterAWin() {
		String winner = null;
		for (String k : knoboters.out.keySet()) {
			// This keeps the last robot whose output holds the win line. The 1000 degrees checked
			// below are almost three full turns.
			winner = knoboters.out.get(k).contains("I won. :-)\n") ? k : winner;
		}
		assertTrue(knoboters.spun.get(winner) >= 1000);
	}

	@Test
	public void walzerkoenigTracksItsEnemy() {
		assertTrue(duel.out.get(W).contains("Tracking " + K + "\n"));
	}

	@Test
	public void walzerkoenigShoots() {
		assertTrue(duel.results[1].getBulletDamage() > 0);
	}

	@Test
	public void walzerkoenigSpinsAfterAWin() {
		// Walzerkoenig must win a round, or it is never the last one alive and has nothing in
		// spun.
		assertTrue(duel.results[1].getFirsts() > 0);
		assertTrue(duel.spun.get(W) >= 1000);
	}

	@Test
	public void teamMembersTargetOnlyEnemies() {
		Battle b = new Battle(3, "ws2006.Knopper.Knopper*," + K + "," + W);
		// K (1) and W (1) are taken as the team's members and K (2) as the lone Knoboter, so their
		// team indexes must differ.
		String k = K + " (1)", w = W + " (1)";
		assertEquals(b.team.get(k), b.team.get(w));
		assertNotEquals(b.team.get(k), b.team.get(K + " (2)"));
		for (String[] m : new String[][] {{k, w, "New target: "}, {w, k, "Tracking "}}) {
			// SYSTEM lines are dropped because they may name other robots. After that, each member
			// must never name its teammate but must name some robot of the package after its
			// target prefix.
			String said = b.out.get(m[0]).replaceAll("(?m)^SYSTEM:.*$", "");
			assertFalse(said, said.contains(m[1]));
			assertTrue(said, said.contains(m[2] + "ws2006.Knopper."));
		}
	}
}
