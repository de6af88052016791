import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*
 * The level play. Zombies come in from the top and walk down toward the hero, who walks along the
 * bottom and drops traps in their way; a zombie that steps onto a trap is blown up and scores.
 * The level is won once all its zombies are gone and lost when one reaches the hero's row.
 *
 * phase: 0 loading, 4 level start, 5 play, 6 won, 7 lost, 8 last level won.
 * stage: 0 loading, 3 level ready, 5 play, 6 level over (its dialog shown).
 */
public final class Game {
	// values: the level's counters, saved with it.
	private static final int V_COMING = 0; // 0 to 3: zombies of each variant still to come
	private static final int V_TRAPS = 4; // traps in hand
	private static final int V_START_SCORE = 5; // the score when the level started
	private static final int V_HERO_X = 6;
	// cells: one row a trap slot: x, y, armed (1) or free (0); the other six are not used.
	private static final int TRAP_SLOTS = 24;

	private static final int SPAWN_Y = 40;
	private static final int TRAP_Y = 172;
	private static final int HERO_Y = 214;
	private static final int HERO_ROW = 190; // a zombie's feet here have reached the hero
	private static final int GROUND_Y = 196;
	private static final int HIT_X = 14;
	private static final int HIT_Y = 6;
	private static final int HERO_PX = 8; // the hero's pace: HERO_PX every HERO_MS
	private static final int HERO_MS = 100;
	private static final int POINTS = 10;

	// Frame indexes into Actor.frameTable.
	private static final int HERO_STAND = 0;
	private static final int HERO_WALK = 1;
	private static final int ZOMBIE_WALK = 1; // of the variant's 15
	private static final int TRAP_FRAME = 0;
	private static final int BLAST_FRAME = 2;

	// The animation files the level draws from, held while it is loaded.
	private static final String[] files = { "geroi.anm3", "lovywki.anm3", "vzriv.anm3", "Zombi1.anm3", "Zombi2.anm3",
			"Zombi3.anm3", "Zombi4.anm3" };

	public static boolean hintsOn = true;
	public static boolean timerOn = false;
	public static int[][] cells;
	public static int[] values;

	public int phase;
	public int stage;
	public int timer;

	private GameCanvas canvas;
	private Actor hero;
	private int now;
	private int lastSpawn;
	private int heldKey;
	private boolean offered;

	public Game(GameCanvas canvas) {
		this.canvas = canvas;
		initCells();
		freshValues(GameCanvas.getCurrentLevel() == 0 ? 0 : GameCanvas.score);
	}

	public static void initCells() {
		cells = new int[TRAP_SLOTS][9];
	}

	private static void freshValues(int startScore) {
		int level = GameCanvas.getCurrentLevel();
		values = new int[V_HERO_X + 1];
		for (int v = 0; v < 4; ++v) {
			values[V_COMING + v] = Actor.stateTable[level][v];
			values[V_TRAPS] += values[V_COMING + v];
		}

		values[V_TRAPS] += 3 - GameCanvas.lastLevel;
		values[V_START_SCORE] = startScore;
		values[V_HERO_X] = 88;
	}

	// Called with 0, 5, ... 95; the level is ready after 95.
	public void load(GameCanvas canvas, int percent) {
		stage = 1;
		if (percent / 5 < files.length) {
			TextRenderer.load(files[percent / 5]);
		}

		if (percent == 95) {
			placeActors();
			phase = 4;
			stage = 3;
		}
	}

	private void placeActors() {
		hero = new Actor((byte) 0);
		hero.load();
		hero.setPosition(values[V_HERO_X], HERO_Y);
		hero.setAnimation(HERO_STAND, now, true);
		hero.insertSorted();

		for (int k = 0; k < cells.length; ++k) {
			if (cells[k][2] != 0) {
				placeTrap(k);
			}
		}
	}

	private void placeTrap(int k) {
		Actor trap = new Actor((byte) 2);
		trap.variant = 0;
		trap.tag = k;
		trap.load();
		trap.setPosition(cells[k][0], cells[k][1]);
		trap.setAnimation(TRAP_FRAME, now, true);
		trap.insertSorted();
	}

	// The level of getCurrentLevel from its start, with the score it started with.
	private void resetLevel(int startScore) {
		Actor.releaseAll();
		initCells();
		freshValues(startScore);
		timer = 0;
		heldKey = 0;
		offered = false;
		placeActors();
	}

	// Returns true on the frame the level ends.
	public boolean update(int time) {
		switch (phase) {
		case 4: {
			now = time;
			lastSpawn = time - spawnGap();
			phase = 5;
			stage = 5;
			if (hintsOn) {
				int level = GameCanvas.getCurrentLevel();
				int hint = (level % 2 == 0 ? 39 : 129) + level;
				GameCanvas.enqueueDialog(hint, GameCanvas.rangeType(hint), 9);
				GameCanvas.openFirstDialog();
			}
			return false;
		}

		case 5:
			return play(time);

		default: {
			if (stage != 6) {
				stage = 6;
				if (phase == 6) {
					GameCanvas.showMessage(1, 8, "", ResourceReader.getText(199));
				} else if (phase == 7) {
					GameCanvas.showMessage(1, 10, "", ResourceReader.getText(200));
				} else {
					GameCanvas.showMessage(2, 10, "", ResourceReader.getText(201));
				}
			}
			return false;
		}
		}
	}

	private boolean play(int time) {
		timer += time - now;
		now = time;
		hero.update(time, 176, 220, true);

		if (coming() > 0 && time - lastSpawn >= spawnGap()) {
			spawn();
			lastSpawn = time;
		}

		Actor[] all = actors();
		for (int i = 0; i < all.length; ++i) {
			Actor actor = all[i];
			if (actor.type == 3) {
				actor.update(time, 176, 220, false);
				Actor trap = trapUnder(actor);
				if (trap != null) {
					blowUp(actor, trap);
				} else if (actor.targetY >= HERO_ROW) {
					lose();
					return true;
				} else {
					actor.release(false);
					actor.insertSorted();
				}
			} else if (actor.type == 2 && actor.variant == 1 && actor.drawn) {
				actor.release(true);
			}
		}

		if (coming() == 0 && Actor.activeCount == 0) {
			GameCanvas.playSoundEffect((byte) 1);
			if (GameCanvas.getCurrentLevel() < Actor.stateTable.length - 1) {
				phase = 6;
				GameCanvas.setCurrentLevel(GameCanvas.getCurrentLevel() + 1);
			} else {
				phase = 8;
			}
			return true;
		}

		if (values[V_TRAPS] == 0 && !offered && coming() + Actor.activeCount > 0) {
			offered = true;
			GameCanvas.showMessage(1, 6, "", ResourceReader.getText(198));
		}
		return false;
	}

	// Lost: Try again plays the level from its start, so its start is what the saves hold now.
	private void lose() {
		phase = 7;
		GameCanvas.playSoundEffect((byte) 2);
		int reached = GameCanvas.score;
		resetLevel(values[V_START_SCORE]);
		GameCanvas.score = values[V_START_SCORE];
		GameCanvas.saveRecords((byte) 1);
		GameCanvas.saveRecords((byte) 0);
		GameCanvas.score = reached;
	}

	private int spawnGap() {
		return 3000 - 500 * GameCanvas.lastLevel;
	}

	private static int coming() {
		return values[0] + values[1] + values[2] + values[3];
	}

	private void spawn() {
		int v = FixedMath.random(3);
		while (values[V_COMING + v] == 0) {
			v = (v + 1) % 4;
		}

		values[V_COMING + v]--;
		Actor zombie = new Actor((byte) 3);
		zombie.variant = (byte) v;
		zombie.load();
		zombie.setPosition(32 + FixedMath.random(112), SPAWN_Y);
		// Quicker on a harder difficulty: 100, 80, 60 percent of the variant's time a step.
		zombie.startMove(now, 2, FixedMath.mul(Actor.timingTable[v][6], 100 - 20 * GameCanvas.lastLevel),
				Actor.timingTable[v][0]);
		zombie.setAnimation(15 * v + ZOMBIE_WALK, now, true);
		zombie.insertSorted();
	}

	private static Actor[] actors() {
		int count = 0;
		for (Actor a = Actor.head; a != null; a = a.nextInList) {
			++count;
		}

		Actor[] all = new Actor[count];
		count = 0;
		for (Actor a = Actor.head; a != null; a = a.nextInList) {
			all[count++] = a;
		}
		return all;
	}

	private static Actor trapUnder(Actor zombie) {
		for (Actor a = Actor.head; a != null; a = a.nextInList) {
			if (a.type == 2 && a.variant == 0 && Math.abs(zombie.targetX - a.targetX) < HIT_X
					&& Math.abs(zombie.targetY - a.targetY) <= HIT_Y) {
				return a;
			}
		}
		return null;
	}

	private void blowUp(Actor zombie, Actor trap) {
		Actor blast = new Actor((byte) 2);
		blast.variant = 1;
		blast.load();
		blast.setPosition(trap.targetX, trap.targetY);
		blast.setAnimation(BLAST_FRAME, now, false);
		blast.insertSorted();
		cells[trap.tag][2] = 0;
		trap.release(true);
		zombie.release(true);
		GameCanvas.score += POINTS;
	}

	public void handleKey(int down, int up) {
		if (phase != 5) {
			return;
		}

		if (down == Canvas.KEY_NUM4 || down == Canvas.KEY_NUM6) {
			hero.finishMove();
			hero.startMove(now, down == Canvas.KEY_NUM4 ? 3 : 4, HERO_MS, HERO_PX);
			hero.setAnimation(HERO_WALK, now, true);
			hero.mirrored = down == Canvas.KEY_NUM4;
			heldKey = down;
		} else if (down == Canvas.KEY_NUM5) {
			dropTrap();
		}

		if (up == heldKey && heldKey != 0) {
			standStill();
		}
	}

	private void standStill() {
		boolean mirrored = hero.mirrored;
		hero.finishMove();
		hero.setAnimation(HERO_STAND, now, true);
		hero.mirrored = mirrored;
		heldKey = 0;
		values[V_HERO_X] = hero.targetX;
	}

	private void dropTrap() {
		if (values[V_TRAPS] <= 0) {
			return;
		}

		for (int k = 0; k < cells.length; ++k) {
			if (cells[k][2] == 0) {
				cells[k][0] = hero.targetX;
				cells[k][1] = TRAP_Y;
				cells[k][2] = 1;
				placeTrap(k);
				values[V_TRAPS]--;
				return;
			}
		}
	}

	public void grantBonus(int traps) {
		values[V_TRAPS] += traps;
		offered = false;
	}

	// Called before the level is saved or left: after a won level the next one starts afresh in
	// its place; in play, the zombies on their way come again when the level goes on.
	public void stop() {
		if (phase == 6) {
			resetLevel(GameCanvas.score);
			phase = 4;
			stage = 3;
			return;
		}

		if (phase == 7) {
			GameCanvas.score = values[V_START_SCORE];
			return;
		}

		Actor[] all = actors();
		for (int i = 0; i < all.length; ++i) {
			if (all[i].type == 3) {
				values[V_COMING + all[i].variant]++;
				all[i].release(true);
			}
		}

		if (hero != null) {
			standStill();
		}
	}

	// which: -1 frees all, the actors and the level's files.
	public void release(int which) {
		Actor.releaseAll();
		hero = null;
		for (int i = 0; i < files.length; ++i) {
			TextRenderer.unload(files[i]);
		}
	}

	public void draw(Graphics g) {
		Rect view = GameCanvas.getViewRect();
		g.setColor(0x8a7a5a);
		g.fillRect(view.x, view.y, view.width, view.height);
		GameCanvas.drawTiled(g, GROUND_Y, view.height - GROUND_Y);

		for (Actor a = Actor.head; a != null; a = a.nextInList) {
			a.draw(g, a.targetX, a.targetY, now);
		}
	}

	public void drawHud(Graphics g) {
		drawCounter(g, 26, GameCanvas.score, false, 202);
		drawCounter(g, 150, values[V_TRAPS], false, 203);
		if (timerOn) {
			drawCounter(g, 88, timer, true, 204);
		}
	}

	private void drawCounter(Graphics g, int x, int value, boolean asTime, int label) {
		int[] box = canvas.drawTimeLabel(g, x, 2, value, asTime);
		String text = ResourceReader.getText(label);
		BitmapFont.drawString(g, x - (BitmapFont.stringWidth(text, 0) >> 1), 3 + box[1], text, 0);
	}
}
