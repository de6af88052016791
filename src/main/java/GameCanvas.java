/*
 * Runs a MIDP game's whole front end on one canvas: a thread loop in run() advances the clocks,
 * feeds the last mapped key to the current input mode, steps a state machine in updateFrame, then
 * repaints and waits until paint has drawn that frame. Screens change through a loading state (2),
 * which drives a 0–100 progress counter, and an animated transition (8), which reveals an
 * offscreen snapshot of the next state; the path runs from splash and sound prompt to the main
 * menu and gameplay. Modal MenuPanel dialogs, shown singly or from a flat queue, pause the game
 * clock and take key input until they slide out, when closeDialog acts on their type and choice.
 * Options, high scores and a game snapshot persist in two record stores that are rewritten whole
 * on each save. Every field is static and shared, so the loop, the key callbacks and paint
 * coordinate through the canvas lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas whose static members hold all application state; the constructor only records the MIDlet,
 * and run() drives everything once started on a thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static MIDlet midlet;
    /**
     * Slots of the state array: S_STATE is the current screen state, S_SUB its sub-state or the
     * target of a pending change, S_STEP a progress or style counter, S_PARAM a phase or direction
     * flag, and S_HAS_TRANS whether state 2 paints a dark background.
     */
    private static final int S_STATE = 0;
    private static final int S_SUB = 1;
    private static final int S_STEP = 2;
    private static final int S_PARAM = 3;
    private static final int S_HAS_TRANS = 4;
    private static final int[] state = new int[S_HAS_TRANS + 1];
    
    /**
     * Holds slots S_SUB through S_HAS_TRANS, which is why it is one shorter than state, while
     * states 2 and 8 borrow those slots; it is copied back at offset S_SUB before the real
     * destination is entered.
     */
    private static final int[] savedState = new int[state.length - 1];
    /**
     * Game-clock time at which each slot was last stamped; the S_STATE entry drives the timed
     * waits, such as the 1500 ms splash and the 300 ms transitions.
     */
    private static final int[] stateStart = new int[state.length];

    /**
     * Last mapped press and release since the previous frame; only the most recent event per frame
     * survives, and the loop resets both to KEY_NONE after dispatch.
     */
    private static int keyDown;
    private static int keyUp;

    private static final int MODE_DIALOG = 1;
    private static final int MODE_MENU = 3;
    /**
     * Reset value for the key fields, matched by no case in dispatchKey, dispatchMenuAction or
     * handleDialogKey.
     */
    private static final int KEY_NONE = 2147483642;
    /**
     * Input mode: -1 drops keys, MODE_DIALOG sends them to the open dialog, 2 to the game and
     * MODE_MENU to the main menu; resetTimers returns it to -1.
     */
    private static int mode;

    public static MenuPanel dialog;
    /**
     * Mode and pause flag captured by startDialog and restored by closeDialog.
     */
    private static int savedMode;
    private static boolean savedPaused;

    // Queued dialogs, three ints each: text id, category, dialog type
    private static int[] dialogQueue = new int[0];

    /**
     * Index of the queued dialog now on screen, or -1 when no queue is active.
     */
    private static int queueIndex = -1;

    /**
     * Wall-clock start of the loop; elapsedTime counts every millisecond since then, split between
     * gameTime (normal, unpaused frames) and pauseTime.
     */
    private static long lastTimeMillis;
    private static int gameTime;
    private static int pauseTime;
    private static int elapsedTime;
    private static boolean paused;
    private static boolean running;
    /**
     * Set by paint once it has drawn the current frame; the loop waits on it before running the
     * next update.
     */
    private static boolean painted;
    private static boolean soundOn;
    /**
     * Soft-key icon switches read by drawOverlay: index 0 for the bottom-left icon, index 1 for
     * the bottom-right one.
     */
    private static final int[] hudFlags = new int[2];
    public static boolean hasSave = false;
    private static Image currentImage;
    private static Image levelImage;
    private static Graphics levelGraphics;
    public static Game game;
    private static Rect viewRect;
    private static Rect fullRect;
    public static byte lastLevel;
    public static GlyphSet sprites;
    private static GlyphSet fontSprites;
    /**
     * Menu slide parameters: [0] start offset, [1] current offset, [2] target offset, [3] start
     * time, [4] duration in ms.
     */
    private static int[] animParams = new int[5];
    private static String[] imageNames;
    private static ValueSelector menu;
    public static byte currentLevel = 0;
    private static byte stepIndex;
    /**
     * Set once script dialogs are queued; the next closeDialog resumes the script instead of
     * running its usual type handling.
     */
    private static boolean pendingMenu;
    /**
     * One row per level, read at stepIndex by runScriptStep; the range a value falls in decides
     * the kind of step.
     */
    private static int[][] script;
    private static byte[] animationIds;
    public static int score;
    /**
     * Ten best scores in descending order, kept sorted by insertScore and persisted in the options
     * record.
     */
    private static int[] highScores = new int[10];
    /**
     * Read from the MoreGames-URL application property; the menu offers its entry only when the
     * value is longer than three characters.
     */
    private static String moreGamesUrl = null;

    private static String[] soundNames = { "menu", "win", "lose" };

    static {
        imageNames = new String[]{ "logo_shamrock.png", "cover.png" };
        // Eighteen single-entry rows, each value between 100 and 199, which runScriptStep treats
        // as a gameplay step.
        script = new int[][]{ { 101 }, { 102 }, { 103 }, { 104 }, { 105 }, { 106 }, { 107 }, { 108 }, { 109 }, { 110 }, { 111 }, { 112 }, { 113 },
                { 114 }, { 115 }, { 116 }, { 117 }, { 118 } };
        animationIds = new byte[]{ 60, 59, 58 };
    }

    public static void playSoundEffect(byte effect) {
        SoundStore.play(effect);
    }

    public GameCanvas(MIDlet app) {
        midlet = app;
    }

    public static byte getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Also resets stepIndex, so the new level's script starts at its first entry.
     */
    public static void setCurrentLevel(int level) {
        currentLevel = (byte)level;
        stepIndex = 0;
    }

    /**
     * Advances one frame of logic: dialog bookkeeping first, then the current state's step. A
     * dialog that is open while mode is -1 takes over input; one that has fully slid out either
     * gives way to the next queued entry or is closed.
     */
    private final void updateFrame() {
        if (dialog != null) {
            if (dialog.isOpen() && mode == -1) {
                setMode(MODE_DIALOG);
            }

            if (dialog.isSlidOut()) {
                if (queueIndex >= 0) {
                    // Each queue entry is three ints, so the entry count is length / 3; e.g. a
                    // 6-int queue holds two dialogs, and once index 1 slides out the queue is
                    // cleared.
                    if (++queueIndex < dialogQueue.length / 3) {
                        dialog = createDialog(queueIndex);
                        dialog.slideIn(elapsedTime);
                    } else {
                        dialogQueue = new int[0];
                        queueIndex = -1;
                        closeDialog();
                    }
                } else {
                    closeDialog();
                }
            }
        }

        switch (state[S_STATE]) {
            // State 0 only enters the splash state on the first frame.
            case  0: { changeState(1);  break;  }
            
            case  1: {
                // The first splash frame loads fonts, sprites and texts, then sets the sub-state
                // to 1, the index of the next image to show.
                if (state[S_SUB] == 0) {
                    loadResources();
                    state[S_SUB]++;
                    break;
                }

                // Every 1500 ms the next name from imageNames is shown; with two names, the logo
                // loaded on entry shows first, then index 1, and then the sound prompt state 500
                // begins.
                if (gameTime - stateStart[S_STATE] > 1500) {
                    if (state[S_SUB] < imageNames.length) {
                        // Drops the old image before loading the new one, so both need not be held
                        // at once.
                        currentImage = null;
                        currentImage = BitmapFont.loadImage(imageNames[state[S_SUB]++]);
                        stateStart[S_STATE] = gameTime;
                        break;
                    }
                    changeState(500);
                    break;
                }
                break;
            }

            case  2: {
                // Loading state: S_STEP climbs toward 100 through updateState. Once it reaches 100
                // and at least 300 ms have passed since state 2 began, the saved slots are
                // restored and the target in S_SUB is entered, through the transition when S_PARAM
                // is 0 or directly otherwise.
                if (state[S_STEP] >= 100) {
                    if (gameTime - stateStart[S_STATE] > 300) {
                        // Read before the arraycopy, which overwrites S_SUB and S_PARAM with the
                        // saved values.
                        int dest = state[S_SUB];
                        boolean forward = state[S_PARAM] == 0;
                        System.arraycopy(savedState, 0, state, S_SUB, savedState.length);
                        if (forward) {
                            startLevelTransition(dest);
                            break;
                        }
                        changeState(dest);
                        break;
                    }
                } else {
                    // The action is the target state; the progress it returns is fed back on the
                    // next frame.
                    state[S_STEP] = updateState(state[S_SUB], state[S_STEP]);
                }
                break;
            }

            case  3: {
                // Only the menu's opening slide needs per-frame work here; menu keys are handled
                // in dispatchKey.
                updateMenuSlide();
                break;
            }

            case  4: {
                TextRenderer animation;

                // Continues the script once the level animation has started and its full duration
                // has passed on the game clock.
                if ((animation = TextRenderer.find(TextRenderer.getDefault(), String.valueOf(getAnimationId(false)))).startTime >= 0 && gameTime - animation.startTime >= animation.getDuration()) {
                    runScriptStep();
                    break;
                }
                break;
            }

            case  5: {
                // game.update runs only while unpaused; a true result switches the sub-state to 57
                // and hands input back to the game.
                if (!paused && game.update(gameTime)) {
                    setStateWithTime(57);
                    break;
                }
                break;
            }

            case  6: {
                TextRenderer.find(TextRenderer.getDefault(), String.valueOf(getAnimationId(true)));
                break;
            }

            case  8: {
                // Fire skips the transition by backdating its start so the 300 ms check below
                // passes this frame.
                if (keyDown == KEY_NUM5) {
                    stateStart[S_STATE] = gameTime - 300;
                }

                if (gameTime - stateStart[S_STATE] >= 300) {
                    // Same restore as in state 2; the destination is then entered for real, so its
                    // setup runs a second time after the snapshot pass in changeState.
                    int dest = state[S_SUB];
                    System.arraycopy(savedState, 0, state, S_SUB, savedState.length);
                    changeState(dest);
                }
                break;
            }

            case 500: {
                // Waits for the sound prompt to close, since closeDialog applies the answer,
                // before loading state 9 with a dark background.
                if (dialog == null) {
                    setState(9, false, true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Ends the current dialog: restores the mode and pause flag saved by startDialog, then acts on
     * the panel's type and choice. Type 5, the sound prompt, only applies sound; otherwise a
     * pending script resumes first, and the rest of the handling depends on the screen state.
     */
    private final void closeDialog() {
        MenuPanel closed = dialog;
        // Type 9 dialogs have their effects unloaded as soon as they close.
        if (dialog.type == 9) {
            MenuPanel.unloadEffects();
        }

        dialog = null;
        setMode(savedMode);
        paused = savedPaused;
        if (closed.type == 5) {
            // Choice 0 turns sound on; turning it off also stops anything playing.
            soundOn = closed.choice == 0;
            SoundStore.setEnabled(soundOn);
            if (!soundOn) {
                SoundStore.stop();
            }

        } else {
            // Returns early, so no type handling below runs for the last dialog of a script batch.
            if (pendingMenu) {
                pendingMenu = false;
                runScriptStep();
                return;
            }

            // Type 7 is the options list; handleDialogKey has already applied its toggles, so
            // closing only persists them.
            if (closed.type == 7) {
                saveRecords((byte)0);
            }

            switch (state[S_STATE]) {
                
                case  3: {
                    switch (closed.type) {
                        case 1:
                        case 4: {
                            // On choice 0, type 4 ends the loop, while type 1 wipes progress and
                            // offers the three-entry list of type 2, whose ids 0–2 become
                            // lastLevel.
                            if (closed.choice == 0) {
                                if (closed.type == 4) {
                                    stopRunning();
                                } else {
                                    resetLevel();
                                    int[] ids = { 0, 1, 2 };
                                    String[] labels = { ResourceReader.getText(33), ResourceReader.getText(34), ResourceReader.getText(35) };
                                    showListDialog(2, ResourceReader.getText(29), ids, labels);
                                }
                            }
                            
                            break;
                        }

                        case 2: {
                            // The chosen id is stored in lastLevel before the script starts, so a
                            // later game save records it.
                            lastLevel = (byte)closed.getSelectedValue();
                            runScriptStep();
                            break;
                        }
                    }
                    break;
                }
                                
                case 5: {
                    switch (closed.type) {
                        case 3: {
                            // In-game menu from dispatchKey: 25 stops the game, saves both records
                            // and returns to the menu through a transition; 5 reopens the options
                            // list; 3 shows text 250; 24 only closes, so play resumes.
                            switch (closed.getSelectedValue()) {
                                case 25: {
                                    game.stop();
                                    saveRecords((byte)1);
                                    saveRecords((byte)0);
                                    setState(3, true, false);
                                    break;
                                }

                                case 5: {
                                    int[] ids = { 0, 1, 2 };
                                    String[] labels = { new StringBuffer().append(ResourceReader.getText(26)).append(' ').append(ResourceReader.getText(soundOn ? 36 : 37)).toString(), new StringBuffer().append(ResourceReader.getText(31)).append(' ').append(ResourceReader.getText(Game.hintsOn ? 36 : 37)).toString(), new StringBuffer().append(ResourceReader.getText(204)).append(' ').append(ResourceReader.getText(Game.timerOn ? 36 : 37)).toString() };
                                    showListDialog(7, ResourceReader.getText(5), ids, labels);
                                    break;
                                }
                                case 3: {
                                    showMessage(2, 0, ResourceReader.getText(3), ResourceReader.getText(250));
                                    break;
                                }
                            }
                            break;
                        }

                        case 6: {
                            // Choice 0 grants a bonus of 10; either way the panel scroll state is
                            // reset.
                            if (closed.choice == 0) {
                                game.grantBonus(10);
                            }

                            MenuPanel.scrollOffset = 0;
                            MenuPanel.scrollDir = 0;
                            break;
                        }

                        case 8: {
                            // Both choices stop the game; only the non-zero choice also saves and
                            // returns to the menu.
                            if (closed.choice == 0) {
                                game.stop();
                            } else {
                                game.stop();
                                saveRecords((byte)1);
                                saveRecords((byte)0);
                                setState(3, true, false);
                            }
                            break;
                        }
                    }
                    break;
                }
            }

            // Type 10: choice 0 returns to the menu and dispatches id 275; any other choice
            // returns to the menu, restarts at level 0 and enters the score in the high-score
            // table before saving options.
            if (closed.type == 10) {
                if (closed.choice == 0) {
                    setState(3, true, true);
                    dispatchMenuAction(1, 275);
                    return;
                }

                setState(3, true, true);
                currentLevel = 0;
                insertScore();
                saveRecords((byte)0);
            }

        }
    }

    /**
     * Moves to the next script entry and wraps into the next level row after the last one; with
     * one-entry rows, stepIndex 0 becomes 1, exceeds the last index 0, so it resets to 0 and
     * currentLevel rises by one.
     */
    private static void advanceScript() {
        if (++stepIndex > script[currentLevel].length - 1) {
            stepIndex = 0;
            ++currentLevel;
        }

    }

    /**
     * Classifies a text id as a speaker category: 39–128 gives 1, 129–197 gives 2, anything else
     * -1, which createDialog ignores. E.g. 150 yields 2 and 20 yields -1.
     */
    public static int rangeType(int value) {
        int type = -1;

        if (value >= 39 && value < 129) {
            type = 1;
        }

        if (value >= 129 && value < 198) {
            type = 2;
        }

        return type;
    }


    /**
     * Carries out the script entry at currentLevel and stepIndex, creating the Game on first use.
     * Values of 1000 and up advance and play the level animation in state 4, 200–999 queue
     * dialogs, and 100–199 start gameplay.
     */
    private final void runScriptStep() {
        int count = 0;
        // Captured before advancing, so the dialog loop stops at a level boundary instead of
        // pulling in the next level's entries.
        byte level = currentLevel;
        if (game == null) {
            game = new Game(this);
        }

        if (script[currentLevel][stepIndex] >= 1000) {
            advanceScript();
            setState(4, true, false);
            return;
        }

        if (script[currentLevel][stepIndex] >= 200 && script[currentLevel][stepIndex] < 1000) {
            boolean opened;
            do {
                opened = false;

                if (level != currentLevel) {
                    break;
                }

                if (script[currentLevel][stepIndex] >= 200 && script[currentLevel][stepIndex] < 1000) {
                    int id;
                    // The text id is the entry minus 200, e.g. 245 shows text 45 with speaker
                    // rangeType(45) = 1; the third field, the dialog type, is 0.
                    enqueueSimple(id = script[currentLevel][stepIndex] - 200, rangeType(id));
                    opened = true;
                    advanceScript();
                }
            } while (opened);

            openFirstDialog();
            // Tells closeDialog to call runScriptStep again when the last queued dialog is
            // dismissed.
            pendingMenu = true;
            return;
        }

        if (script[currentLevel][stepIndex] >= 100 && script[currentLevel][stepIndex] < 200) {
            // The score restarts only when gameplay begins at the first level.
            if (currentLevel == 0) {
                score = 0;
            }

            // Not forward, so after loading the game state is entered directly without a
            // transition.
            setState(5, false, false);
        }
    }

    /**
     * Begins a loading pass toward newState: enters state 2, saves slots S_SUB to S_HAS_TRANS,
     * then reuses them for the target, progress 0, the direction and the background flag. forward
     * true makes state 2 finish through startLevelTransition; flagged true paints state 2 dark.
     */
    public final void setState(int newState, boolean forward, boolean flagged) {
        changeState(2);
        System.arraycopy(state, S_SUB, savedState, 0, savedState.length);
        state[S_SUB] = newState;
        state[S_STEP] = 0;
        state[S_PARAM] = forward ? 0 : 1;

        state[S_HAS_TRANS] = flagged ? 1 : 0;
    }

    /**
     * Performs one loading step for the target state and returns the new progress, 0–100. Most
     * actions end in the shared +5 step below; case 5 and case 9 from 20 upward return their own
     * mapped value instead.
     */
    private final int updateState(int action, int progress) {
        switch (action) {
            case 3: {
                onEvent(progress);
                break;
            }

            case 4: {
                TextRenderer.prepare(String.valueOf(getAnimationId(false)), fullRect.width, fullRect.height);
                // The animation is prepared in a single step, so progress jumps straight to 100.
                progress = 100;
                break;
            }

            case 5: {
                // Below 20 the plain +5 steps run. From 20 on, game.load receives the progress
                // rescaled into the 80 points above 20 and rounded down to a multiple of 5, and
                // the mapped result is capped at 100.
                if (progress != 0) {
                    int min = 20;
                    if (progress < min) {
                        break;
                    }

                    progress -= min;
                    int max = 100 - min;
                    int div = FixedMath.div(progress, max);
                    int percent = div - div % 5;
                    
                    game.load(this, percent);

                    progress = min + FixedMath.mul(max, percent + 5);

                    if (progress > 100) {
                        progress = 100;
                    }
                    return progress;
                }
                break;
            }

            case 6: {
                TextRenderer.prepare(String.valueOf(getAnimationId(true)), fullRect.width, fullRect.height);
                progress = 100;
                break;
            }

            // Startup load: the +5 steps from 0 land exactly on 5 and 15, so menu assets and
            // sounds each load once; soundNames is nulled afterwards, so the sound branch must run
            // only once.
            case 9: {
                switch (progress) {
                    case 5: {
                        ValueSelector.loadAssets();
                        break;
                    }
                    case 15: {
                        SoundStore.init(soundNames.length);

                        for (int k = 0; k < soundNames.length; ++k) {
                            SoundStore.load(new StringBuffer().append('/').append(soundNames[k]).toString(), 0, k == 0 ? -1 : 1);
                        }
                        soundNames = null;
                    }
                }
                                
                // From 20 on, progress is handed to action 3, which calls onEvent, through
                // computeProgress.
                if (progress >= 20)
                   return computeProgress(3, 20, progress);
                break;
            }
        }

        // Shared step: e.g. 90 becomes 95, while 96 to 99 jump to 100, so progress never passes
        // 100.
        if (progress < 96) {
            progress += 5;
        } else {
            progress = 100;
        }

        return progress;
    }

    /**
     * Maps an outer progress in base..100 onto an inner action's own scale through FixedMath,
     * rounds it down to a multiple of 5, runs that action and maps its result back. Forcing the
     * result above the input means every frame gains at least one point, so loading cannot stall,
     * and the cap keeps it at 100 or below.
     */
    private final int computeProgress(int action, int base, int value) {
        int original = value;

        value -= base;
        int max = 100 - base;
        int div = FixedMath.div(value, max);
        int result = base + FixedMath.mul(max, updateState(action, div - div % 5));
        if (result <= original) {
            ++result;
        }

        if (result > 100) {
            result = 100;
        }

        return result;
    }

    /**
     * Startup loading milestones, each fired only when the inner progress equals its value
     * exactly: 30 reads options and reapplies soundOn to SoundStore, 55 builds the main menu, 80
     * loads the last image name.
     */
    private static final void onEvent(int event) {
        switch (event) {
            case 30: {
                loadRecords((byte)0);
                SoundStore.setEnabled(soundOn);
                break;
            }

            case 55: {
                menu = buildMenu((byte)1);
                break;
            }

            case 80: {
                currentImage = BitmapFont.loadImage(imageNames[imageNames.length - 1]);
                break;
            }
        }
    }

    /**
     * Inserts score into the descending table from the bottom: each lower entry shifts down one
     * place until an entry at least as high is found, and the score lands just below it; the tenth
     * entry drops off. E.g. [50,40,30,20,0…] with 35 becomes [50,40,35,30,20,0…]; a tie goes below
     * the equal entry, and a score not above the tenth changes nothing.
     */
    public static final void insertScore() {
        for (int k = highScores.length - 1; k > -1; --k) {
            if (highScores[k] < score) {
                if (k + 1 < highScores.length) {
                    highScores[k + 1] = highScores[k];
                }

                if (k == 0) {
                    highScores[0] = score;
                }
            } else {
                if (k + 1 < highScores.length) {
                    highScores[k + 1] = score;
                }
                break;
            }
        }

    }

    /**
     * Builds the main menu for kind 1; any other kind gets an empty list. Each entry id is also
     * its text id and the action id in dispatchMenuAction.
     */
    private static final ValueSelector buildMenu(byte kind) {
        ValueSelector result = null;
        String[] labels = new String[0];
        int[] ids = new int[0];
        int index = 0;
      
        switch (kind) {
            case 1: {
                boolean hasLevel;
                // The size counts the five fixed entries and exit, plus one slot used by either
                // continue (24) or the saved entry (260). E.g. level 2 without a save gives 7
                // entries starting with 24; level 0 with a save gives 7 ending with 260 and 8. A
                // usable URL adds one more.
                int size = (hasLevel = currentLevel > 0) ? 7 : 6;

                if (hasSave && !hasLevel) {  
                    ++size;
                }

                if (moreGamesUrl != null && moreGamesUrl.length() > 3) {
                    ++size;
                }

                ids = new int[(labels = new String[size]).length];

                if (currentLevel > 0 && !hasSave) {
                    ids[0] = 24;  index++;
                    labels[0] = ResourceReader.getText(ids[0]);  
                }

                ids[index] = 2;
                labels[index] = ResourceReader.getText(ids[index++]);
                ids[index] = 3;
                labels[index] = ResourceReader.getText(ids[index++]);
                ids[index] = 5;
                labels[index] = ResourceReader.getText(ids[index++]);
                ids[index] = 4;
                labels[index] = ResourceReader.getText(ids[index++]);
                ids[index] = 6;
                labels[index] = ResourceReader.getText(ids[index++]);

                if (hasSave) {
                    ids[index] = 260;
                    labels[index] = ResourceReader.getText(ids[index++]);
                }

                if (moreGamesUrl != null && moreGamesUrl.length() > 3) {
                    ids[index] = 261;
                    labels[index] = ResourceReader.getText(ids[index++]);
                }

                // Exit fills the last slot, so index is not advanced again.
                ids[index] = 8;
                labels[index] = ResourceReader.getText(ids[index]);
                break;
            }
        }

        result = new ValueSelector(kind, labels, ids, 176, 0);
        // Both soft-key icon flags are set non-zero while this menu is built.
        setHudFlags(1, 2);
        return result;
    }

    /**
     * Starts phase 1 of the menu: its offset animates from 0 to one row height over 350 ms
     * starting now.
     */
    private static final void startMenuSlide() {
        state[S_PARAM] = 1;
        stateStart[S_PARAM] = gameTime;
        animParams[0] = 0;
        animParams[2] = ValueSelector.getRowHeight();
        animParams[3] = gameTime;
        animParams[4] = 350;
    }

    private static final void releaseImages() {
        if (fontSprites != null) {
            BitmapFont.release(fontSprites);
        }

        fontSprites = null;
        currentImage = null;
    }

    /**
     * Phase 1 interpolates the offset each frame; only when it equals the target exactly does the
     * menu take keys (MODE_MENU), move to phase 2 and play sound 0.
     */
    private static void updateMenuSlide() {
        switch (state[S_PARAM]) {
            case 1: {
                if (animParams[1] != animParams[2]) {
                    animParams[1] = ResourceReader.interpolate(gameTime, animParams[3], animParams[0], animParams[2], animParams[4]);
                    break;
                }
                setMode(MODE_MENU);
                state[S_PARAM] = 2;
                stateStart[S_PARAM] = gameTime;
                playSoundEffect((byte)0);
                break;
            }
        }
    }

    /**
     * (176 - w) >> 1 centres the image, e.g. a 120-wide image at x 28, with anchor 20 being
     * TOP|LEFT; the menu is drawn animParams[1] pixels above the bottom edge, so it rises into
     * view during phase 1.
     */
    private static final void drawMenuScreen(Graphics graphics) {
        int fullHeight = fullRect.height;

        graphics.drawImage(currentImage, 176 - currentImage.getWidth() >> 1, 220 - currentImage.getHeight() >> 1, 20);

        if (state[S_PARAM] == 2 || state[S_PARAM] == 1) {
            menu.draw(graphics, 0, fullHeight - animParams[1], gameTime - stateStart[S_STATE] + pauseTime);
        }
    }

    /**
     * Must run before anything uses sprites, fullRect, MenuPanel or the texts; the splash calls it
     * on its first frame.
     */
    private static final void loadResources() {
        BitmapFont.loadFontFile("interface.obj");
        GlyphSet font;
        BitmapFont.acquire(font = BitmapFont.getOrLoadFont("font.obj", "font.png"));
        BitmapFont.setFont(font);

        sprites = BitmapFont.getOrLoadFont("interface.obj", "interface_win.png");
        ResourceReader.init(midlet);
        // Both rectangles cover the fixed 176×220 area that all drawing code here assumes.
        viewRect = new Rect(0, 0, 176, 220);
        fullRect = new Rect(0, 0, 176, 220);
        MenuPanel.init(fullRect);
        ResourceReader.load("map.pass");
        TextRenderer.load("load.anm3");
    }

    /**
     * Sets the game sub-state, stamps its start time and hands input to the game (mode 2).
     */
    private static void setStateWithTime(int value) {
        state[S_SUB] = value;
        stateStart[S_SUB] = gameTime;
        setMode(2);
    }

    /**
     * Clears progress back to level 0 and persists that with the options record.
     */
    private static final void resetLevel() {
        currentLevel = 0;
        stepIndex = 0;
        score = 0;
        saveRecords((byte)0);
    }

    /**
     * Switches the screen state: drops any dialog without restoring its saved mode, turns input
     * off, runs the old state's cleanup (a GC plus a 200 ms sleep), stamps the entry time, runs
     * the new state's setup and stops sound.
     */
    private final void changeState(int newState) {
        if (dialog != null) {
            dialog = null;
            paused = false;
        }

        resetTimers();
        cleanupState(state[S_STATE]);
        state[S_STATE] = newState;
        stateStart[S_STATE] = gameTime;

        switch (newState) {
            case 5: {
                setStateWithTime(53);
                break;
            }

            case 9: {
                startLevelTransition(3);
                break;
            }

            case 1: {
                currentImage = null;
                currentImage = BitmapFont.loadImage(imageNames[0]);
                break;
            }

            case 3: {
                startMenuSlide();
                break;
            }

            case 500: {
                showMessage(1, 5, ResourceReader.getText(5), ResourceReader.getText(22));
                setHudFlags(1, 0);
                break;
            }

            case 8: {
                // Transition entry, with the destination in S_SUB. The destination is entered once
                // so its setup runs and it can be painted into an offscreen 176×220 image; the
                // state is then forced back to 8 with that destination and style 1, and any dialog
                // or queue the setup opened is discarded.
                int prevLevel = state[S_SUB];
                changeState(prevLevel);
                levelImage = null;
                levelImage = BitmapFont.createImage(176, 220);
                levelGraphics = levelImage.getGraphics();
                levelGraphics.translate(0, 0);
                levelGraphics.setClip(0, 0, 176, 220);
                drawState(levelGraphics, prevLevel);
                
                if (dialog != null) {
                    dialog = null;
                    paused = false;
                }

                if (queueIndex >= 0) {
                    queueIndex = -1;
                    dialogQueue = new int[0];
                }

                state[S_STATE] = 8;
                state[S_SUB] = prevLevel;
                state[S_STEP] = 1;
                switch (state[S_STEP]) {
                    case 2: case 3: {
                        state[S_PARAM] = FixedMath.random(1000) < 500 ? 1 : 0;
                        break;
                    }
                }
                SoundStore.stop();
                return;
            }

        }

        SoundStore.stop();
    }

    /**
     * Frees what the state being left holds: the game, the menu and its images, the level
     * animation, or the transition snapshot.
     */
    private static final void cleanupState(int stateId) {
        switch (stateId) {
            case 5: {
                if (game != null) {
                    game.release(-1);
                    game = null;
                }
                break;
            }

            case 3: {
                if (menu != null) {
                    releaseImages();
                    menu = null;
                }
                break;
            }

            case 4:
            case 6: {
                TextRenderer.clear();
                break;
            }

            case 8: {
                levelImage = null;
                levelGraphics = null;
                break;
            }
        }

        // Every state change runs a collection and sleeps 200 ms, which also advances wall time;
        // startLevelTransition re-reads the clock afterwards so its 300 ms transition starts after
        // this pause.
        System.gc();

        try {
            Thread.sleep(200);
        }
        catch (InterruptedException ex) {
        }

    }

    /**
     * Appends a dialog entry to the queue; openFirstDialog is needed to show it.
     */
    public static void enqueueDialog(int kind, int arg, int extra) {
        appendQueue(kind, arg, extra);
    }

    private static void enqueueSimple(int kind, int arg) {
        appendQueue(kind, arg, 0);
    }

    /**
     * Shows entry 0 of the queue; updateFrame walks the rest as each one slides out.
     */
    public static void openFirstDialog() {
        dialog = createDialog(0);
        startDialog();
    }

    /**
     * Reads an entry as text id, speaker and dialog type. Type 9 gets a second constructor
     * argument derived from sprite frame 96's height; other types share the value used by the
     * message dialogs. A negative speaker, such as rangeType's -1, leaves the panel's default.
     */
    private static final MenuPanel createDialog(int index) {
        MenuPanel created;

        if (dialogQueue[index * 3 + 2] == 9) {
            created = new MenuPanel(9, 70 - sprites.frames[96].height - 4);
        } else {
            created = new MenuPanel(dialogQueue[index * 3 + 2], FixedMath.mul(220, 100));   
        }

        created.setText(ResourceReader.getText(dialogQueue[index * 3 + 0]));

        if (dialogQueue[index * 3 + 1] >= 0) {
            created.speaker = dialogQueue[index * 3 + 1];
        }

        return created;
    }

    /**
     * Opens a one-off dialog in place of any current one; style 1 enables the choice that
     * closeDialog reads. An active queue is emptied with queueIndex set to 0, so on slide-out
     * updateFrame finds no entries left, clears the queue and closes the dialog.
     */
    public static void showMessage(int style, int type, String title, String body) {
        if (queueIndex >= 0) {
            queueIndex = 0;
            dialogQueue = new int[0];
        }

        dialog = new MenuPanel(type, FixedMath.mul(220, 100));

        switch (style) {
            case 1: {
                dialog.setChoiceEnabled(true);
                break;
            }
        }
        
        dialog.setTitle(title);   
        dialog.setText(body);
        startDialog();
    }

    /**
     * Like showMessage, but fills the panel with label and value rows, as the high-score table
     * does.
     */
    public static void showMenuDialog(int type, String title, String[] lines, String[] values) {
        if (queueIndex >= 0) {
            queueIndex = 0;
            dialogQueue = new int[0];
        }

        dialog = new MenuPanel(type, FixedMath.mul(220, 100));

        dialog.setTitle(title);
        dialog.setLines(lines, values);
        startDialog();
    }

    /**
     * Starts the slide-in and pauses the game clock, remembering the previous mode and pause flag;
     * input stays off at mode -1 until updateFrame sees the panel open and sets MODE_DIALOG.
     */
    private static final void startDialog() {
        dialog.slideIn(elapsedTime);
        savedMode = mode;
        resetTimers();
        savedPaused = paused;
        paused = true;
    }

    /**
     * Grows the flat queue by one three-int entry, copying the old array each time. Starting a new
     * queue discards the current dialog, which openFirstDialog will replace.
     */
    private static final void appendQueue(int kind, int arg, int extra) {
        if (queueIndex < 0) {
            dialog = null;
            queueIndex = 0;
        }

        int[] grown = new int[dialogQueue.length + 3];
        System.arraycopy(dialogQueue, 0, grown, 0, dialogQueue.length);
        grown[dialogQueue.length + 0] = kind;
        grown[dialogQueue.length + 1] = arg;
        grown[dialogQueue.length + 2] = extra;
        dialogQueue = grown;
    }

    /**
     * Shows a selectable list whose chosen id closeDialog reads with getSelectedValue; the type
     * decides the handling there.
     */
    private static void showListDialog(int type, String title, int[] ids, String[] labels) {
        if (queueIndex >= 0) {
            queueIndex = 0;
            dialogQueue = new int[0];
        }

        dialog = new MenuPanel(type, FixedMath.mul(220, 100));

        dialog.setTitle(title);
        dialog.setMenu(ids, labels);
        startDialog();
    }

    public static Rect getViewRect() {
        return viewRect;
    }

    /**
     * Thread body: shows the canvas full screen, zeroes all clocks, then loops until stopRunning.
     * Update and paint alternate under the canvas lock: the loop clears painted, requests a
     * repaint and waits in 50 ms slices until paint sets it, so logic never runs ahead of drawing.
     */
    public final void run() {
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        resetTimers();
        painted = false;
        running = true;
        resumeGame();
        lastTimeMillis = System.currentTimeMillis();
        gameTime = 0;
        pauseTime = 0;
        elapsedTime = 0;
        setFullScreenMode(true);
        moreGamesUrl = midlet.getAppProperty("MoreGames-URL");

        while (running) {
            synchronized (this) {
                updateTimers();
                dispatchKey(keyDown, keyUp);
                updateFrame();
                keyUp = KEY_NONE;
                keyDown = KEY_NONE;
                painted = false;
            }
            repaint();
            

            synchronized (this) {
                try {
                    while (!painted) {
                        wait(50);
                    }
                } catch (Exception ex) {
                    // An interruption ends the loop as a quit would, so the records below are
                    // still saved.
                    running = false;
                }
            }
        }

        // On exit a game in progress is stopped and saved when past level 0, then options are
        // saved and shared resources freed before the MIDlet is destroyed.
        if (game != null) {
            game.stop();

            if (currentLevel > 0) {
                saveRecords((byte)1);
            }
        }

        saveRecords((byte)0);
        shutdownResources();
        SoundStore.stop();
        midlet.notifyDestroyed();
    }

    /**
     * Routes this frame's key to the active mode; at mode -1 every key is dropped.
     */
    private void dispatchKey(int down, int up) {
        int[] ids;

        switch (mode) {
            case MODE_DIALOG: {
                handleDialogKey(dialog, down, up);
                break;
            }
            case 2: {
                // Key -7 opens the in-game menu only when the stage is above 4 and the game is in
                // phase 4 outside stage 5, or in phase 5; otherwise keys go to the game.
                if (down == -7 && (game.phase == 4 && game.stage != 5 || game.phase == 5) && game.stage > 4) {
                    String[] labels = new String[(ids = new int[4]).length];
                    ids[0] = 24;
                    labels[0] = ResourceReader.getText(24);
                    ids[1] = 3;
                    labels[1] = ResourceReader.getText(3);
                    ids[2] = 5;
                    labels[2] = ResourceReader.getText(5);
                    ids[3] = 25;
                    labels[3] = ResourceReader.getText(25);
                    showListDialog(3, "", ids, labels);
                    break;
                }

                game.handleKey(down, up);
                break;
            }

            case MODE_MENU: {
                switch (down) {
                    case KEY_NUM5:
                    case -6:
                        // Fire or key -6 activates the highlighted id; 4 and 6 step the selector,
                        // which receives gameTime since entry plus pause time.
                        dispatchMenuAction(menu.kind, menu.getValue());
                        break;

                    case KEY_NUM4: {
                        menu.step(false, gameTime - stateStart[S_STATE] + pauseTime);
                        break;
                    }

                    case KEY_NUM6: {
                        menu.step(true, gameTime - stateStart[S_STATE] + pauseTime);
                        break;
                    }

                    case -7:
                        // Key -7 asks the exit question, a type 4 dialog that closeDialog turns
                        // into stopRunning on choice 0.
                        showMessage(1, 4, "", ResourceReader.getText(23));  
                        break;
                }
            }
        }
    }

    /**
     * Acts on a main-menu id; most ids open a dialog whose outcome closeDialog handles later.
     */
    private final void dispatchMenuAction(int kind, int choice) {
        switch (kind) {
            case 1: {
                switch (choice) {
                    case 3: {
                        showMessage(2, 0, ResourceReader.getText(3), ResourceReader.getText(250));
                        break;
                    }

                    case 6: {
                        showMessage(2, 0, ResourceReader.getText(6), new StringBuffer().append(ResourceReader.getText(257)).append(midlet.getAppProperty("MIDlet-Version")).toString());
                        break;
                    }

                    case 8: {
                        showMessage(1, 4, "", ResourceReader.getText(23));   
                        break;
                    }

                    case 4: {
                        String[] labels = new String[10];
                        String[] values = new String[10];
                        // Rows read "1." to "10." beside the stored scores.
                        for (int k = 0; k < 10; ++k) {
                            labels[k] = new StringBuffer().append(k + 1).append(".").toString();
                            values[k] = String.valueOf(highScores[k]);
                        }

                        showMenuDialog(0, ResourceReader.getText(4), labels, values);
                        break;
                    }

                    case 5: {
                        int[] ids = { 0, 1, 2 };
                        String[] labels = { new StringBuffer().append(ResourceReader.getText(26)).append(' ').append(ResourceReader.getText(soundOn ? 36 : 37)).toString(), new StringBuffer().append(ResourceReader.getText(31)).append(' ').append(ResourceReader.getText(Game.hintsOn ? 36 : 37)).toString(), new StringBuffer().append(ResourceReader.getText(204)).append(' ').append(ResourceReader.getText(Game.timerOn ? 36 : 37)).toString() };
                        showListDialog(7, ResourceReader.getText(5), ids, labels);
                        break;
                    }

                    case 261: {
                        try {
                            // platformRequest returns true when the MIDlet must exit before the
                            // request can be served, so the loop is stopped; any failure is
                            // ignored.
                            if (midlet.platformRequest(moreGamesUrl)) {
                                stopRunning();
                            }
                        }
                        catch (Exception ex) {
                        }
                        break;
                    }

                    case 2: {
                        // A fresh start goes straight to the three-entry list; with progress, the
                        // type 1 confirmation runs first and closeDialog resets the level before
                        // showing the same list.
                        if (currentLevel == 0) {
                            int[] ids = { 0, 1, 2 };
                            String[] labels = { ResourceReader.getText(33), ResourceReader.getText(34), ResourceReader.getText(35) };
                            showListDialog(2, ResourceReader.getText(29), ids, labels);
                            return;
                        }

                        showMessage(1, 1, "", ResourceReader.getText(259));
                        break;
                    }

                    case 24: {
                        // runScriptStep creates the Game if needed, which loadRecords(1) requires
                        // before restoring the saved game; the loading pass it starts runs on
                        // later frames, after the restore.
                        runScriptStep();
                        loadRecords((byte)1);
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Key handling for an open dialog. On the options list (type 7), 4, 6 and fire toggle the
     * highlighted setting and relabel it, and fire does not close that list, so only key -6
     * dismisses it. On other dialogs fire or -6 starts the slide-out.
     */
    private static final void handleDialogKey(MenuPanel target, int key, int extra) {
        switch (key) {
            case KEY_NUM4:
            case KEY_NUM6: {
                if (target.type == 7) {
                    if (target.getSelectedValue() == 0) {
                        // Toggles and applies sound, stopping playback when it goes off and
                        // playing the menu sound when it comes on over the main menu.
                        soundOn = !soundOn;
                        SoundStore.setEnabled(soundOn);

                        if (!soundOn) {
                            SoundStore.stop();
                        } else if (menu != null && menu.kind == 1) {
                            playSoundEffect((byte)0);
                        }

                        target.setSelectedItem(new StringBuffer().append(ResourceReader.getText(26)).append(' ').append(ResourceReader.getText(soundOn ? 36 : 37)).toString());
                    }

                    if (target.getSelectedValue() == 1) {
                        Game.hintsOn = !Game.hintsOn;
                        target.setSelectedItem(new StringBuffer().append(ResourceReader.getText(31)).append(' ').append(ResourceReader.getText(Game.hintsOn ? 36 : 37)).toString());
                    }

                    if (target.getSelectedValue() == 2) {
                        Game.timerOn = !Game.timerOn;
                        target.setSelectedItem(new StringBuffer().append(ResourceReader.getText(204)).append(' ').append(ResourceReader.getText(Game.timerOn ? 36 : 37)).toString());
                    }
                    
                }
                break;
            }

            case KEY_NUM5: {
                if (target.type == 7) {
                    if (target.getSelectedValue() == 0) {
                        soundOn = !soundOn;
                        SoundStore.setEnabled(soundOn);

                        if (!soundOn) {
                            SoundStore.stop();
                        } else if (menu != null && menu.kind == 1) {
                            playSoundEffect((byte)0);
                        }

                        target.setSelectedItem(new StringBuffer().append(ResourceReader.getText(26)).append(' ').append(ResourceReader.getText(soundOn ? 36 : 37)).toString());
                    }

                    if (target.getSelectedValue() == 1) {
                        Game.hintsOn = !Game.hintsOn;
                        target.setSelectedItem(new StringBuffer().append(ResourceReader.getText(31)).append(' ').append(ResourceReader.getText(Game.hintsOn ? 36 : 37)).toString());
                    }

                    if (target.getSelectedValue() == 2) {
                        Game.timerOn = !Game.timerOn;
                        target.setSelectedItem(new StringBuffer().append(ResourceReader.getText(204)).append(' ').append(ResourceReader.getText(Game.timerOn ? 36 : 37)).toString());
                        return;
                    }
                    // Fire on the options list returns before the slide-out below.
                    return;
                }

                target.slideOut(elapsedTime);
                resetTimers();
                break;
            }

            case KEY_NUM2: {
                // 2 and 8 both move the choice, passing false or true respectively to
                // setScrollPending.
                target.toggleChoice();
                MenuPanel.setScrollPending(false);
                break;
            }

            case KEY_NUM8: {
                target.toggleChoice();
                MenuPanel.setScrollPending(true);
                break;
            }

            case -6: {
                target.slideOut(elapsedTime);
                resetTimers();
                break;
            }

            case -7: {
                // Key -7 closes a dialog only in game phases 6–8, dropping the rest of the queue
                // and forwarding the key to the game.
                if (game != null && (game.phase == 6 || game.phase == 7 || game.phase == 8)) {
                    dialogQueue = new int[0];
                    queueIndex = -1;
                    target.slideOut(elapsedTime);
                    game.handleKey(key, extra);
                    resetTimers();
                }
                break;
            }
        }
    }

    /**
     * elapsedTime is the total already accounted for, so delta is the time since the last call.
     * Frames that are paused or longer than 2000 ms go to pauseTime, which keeps the game clock
     * from jumping; e.g. a 40 ms frame adds 40 to gameTime, while a 3000 ms stall adds 3000 to
     * pauseTime.
     */
    private static void updateTimers() {
        int delta = (int)(System.currentTimeMillis() - lastTimeMillis - elapsedTime);
        elapsedTime += delta;

        if (paused || delta > 2000) {
            pauseTime += delta;
        } else {
            gameTime += delta;
        }
    }

    private static final void setMode(int newMode) {
        resetTimers();
        mode = newMode;
    }

    /**
     * Turns input off: mode becomes -1 and pending keys are dropped, so a key pressed before a
     * screen change cannot act on the new screen.
     */
    private static final void resetTimers() {
        mode = -1;
        keyUp = KEY_NONE;
        keyDown = KEY_NONE;
    }

    /**
     * Synchronized with the loop, so keys cannot change mid-update; a second press in the same
     * frame overwrites the first.
     */
    public final synchronized void keyPressed(int keyCode) {
        keyDown = mapKeyCode(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        keyUp = mapKeyCode(keyCode);
    }

    /**
     * Draws only the first paint after each update and marks it done; notifyAll wakes the loop
     * even when a system repaint arrives with nothing new to draw.
     */
    public final synchronized void paint(Graphics graphics) {
        if (!painted) {
            graphics.translate(0, 0);
            graphics.setClip(0, 0, 176, 220);
            drawState(graphics, state[S_STATE]);
            drawOverlay(graphics);
            painted = true;
        }

        notifyAll();
    }

    /**
     * Without a game, draws soft-key icons 3 px from the bottom corners: frame 13 at the left when
     * its flag is set and the menu has input or a dialog is in state 2, frame 12 at the right in
     * menu mode. With a game, the HUD is drawn from stage 3 on except in stage 6, or whenever a
     * dialog is up.
     */
    private static final void drawOverlay(Graphics graphics) {
        int topIcon = -1;

        if (game == null) {
            if (hudFlags[0] != 0) {
                if (mode == MODE_MENU) {
                    topIcon = 13;
                } else {
                    if (dialog != null && dialog.state == 2) {
                        topIcon = 13;
                    }
                }

                if (topIcon != -1) {
                    BitmapFont.drawFrameAt(graphics, sprites, topIcon, false, 3, 217 - sprites.frames[topIcon].height);
                }
            }

            int bottomIcon = -1;

            if (hudFlags[1] != 0) {
                if (mode == MODE_MENU) {
                    bottomIcon = 12;
                }

                if (bottomIcon != -1) {
                    int right = 173 - sprites.frames[bottomIcon].width;
                    BitmapFont.drawFrameAt(graphics, sprites, bottomIcon, false, right, 217 - sprites.frames[bottomIcon].height);
                }
            }

        } else if (game.stage >= 3 && game.stage != 6 || dialog != null) {
            game.drawHud(graphics);
        }

    }

    /**
     * Paints one screen state with any dialog drawn on top; changeState also uses it to render the
     * destination into the transition snapshot.
     */
    private static final void drawState(Graphics graphics, int stateId) {
        switch (stateId) {
            case 1: {
                fillBackground(graphics, false);
                graphics.drawImage(currentImage, 176 - currentImage.getWidth() >> 1, 220 - currentImage.getHeight() >> 1, 20);
                break;
            }

            case 2: {
                if (state[S_HAS_TRANS] == 1) {
                    fillBackground(graphics, true);
                }
                break;
            }

            case 5: {
                game.draw(graphics);
                break;
            }

            case 3: {
                fillBackground(graphics, false);
                drawMenuScreen(graphics);
                break;
            }

            case 500: {
                fillBackground(graphics, true);
                break;
            }

            case 4:
            case 6: {
                // States 4 and 6 draw their animation centred on the screen, with state 6 taking
                // the second id.
                TextRenderer.draw(graphics, String.valueOf(getAnimationId(stateId != 4)), TextRenderer.getDefault(), false, fullRect.x + (fullRect.width >> 1), fullRect.y + (fullRect.height >> 1), gameTime, -1L, false, true);
                break;
            }

            case 8: {
                drawLevelTransition(graphics);
                break;
            }
        }

        if (dialog != null) {
            dialog.render(graphics, elapsedTime);
        }

    }

    private static final int getAnimationId(boolean second) {
        int index = script[currentLevel][1] * 3;
        
        if (second) {
            ++index;
        }

        return animationIds[index];
    }

    /**
     * Reveals the snapshot of the next state over 300 ms. Style 1, the one changeState sets, grows
     * a 10×10 grid of clip windows from each cell's centre: on 176×220 cells are 17×22, and the
     * offset is half the unrevealed size, e.g. a 9-wide window sits 4 px in, since (17 - 9) >> 1 =
     * 4.
     */
    private static final void drawLevelTransition(Graphics graphics) {
        switch (state[S_STEP]) {
            case 1: {
                int cellW = fullRect.width / 10;
                int cellH = fullRect.height / 10;

                int tileW = ResourceReader.interpolate(gameTime, stateStart[S_STATE], 0, cellW, 300);
                int tileH = ResourceReader.interpolate(gameTime, stateStart[S_STATE], 0, cellH, 300);
                int offX = cellW - tileW >> 1;
                int offY = cellH - tileH >> 1;

                // Integer cell sizes leave a remainder (176 = 10×17 + 6), so the loop adds a
                // partial eleventh column that the screen edge clips.
                for (int ty = fullRect.y; ty < fullRect.y + fullRect.height; ty += cellH) {
                    for (int tx = fullRect.x; tx < fullRect.x + fullRect.width; tx += cellW) {
                        graphics.setClip(tx + offX, ty + offY, tileW, tileH);
                        graphics.drawImage(levelImage, 0, 0, 20);
                    }
                }
                break;
            }

            case 2: {
                // Style 2: vertical strips 11 px wide (176 / 15), each opening from its left edge,
                // or from its right edge when S_PARAM is 1.
                int cellW = fullRect.width / 15;
                int tileW = ResourceReader.interpolate(gameTime, stateStart[S_STATE], 0, cellW, 300);

                for (int tx = fullRect.x; tx < fullRect.x + fullRect.width; tx += cellW) {
                    if (state[S_PARAM] == 0) {
                        graphics.setClip(tx, fullRect.y, tileW, fullRect.height);
                    } else {
                        graphics.setClip(tx + cellW - tileW, fullRect.y, tileW, fullRect.height);
                    }

                    graphics.drawImage(levelImage, 0, 0, 20);
                }
                break;
            }

            case 3: {
                // Style 3: horizontal bands 11 px high (220 / 20), each opening from its top, or
                // from its bottom when S_PARAM is 1.
                int cellH = fullRect.height / 20;
                int tileH = ResourceReader.interpolate(gameTime, stateStart[S_STATE], 0, cellH, 300);

                for (int ty = fullRect.y; ty < fullRect.y + fullRect.height; ty += cellH) {
                    if (state[S_PARAM] == 0) {
                        graphics.setClip(fullRect.x, ty, fullRect.width, tileH);
                    } else {
                        graphics.setClip(fullRect.x, ty + cellH - tileH, fullRect.width, tileH);
                    }

                    graphics.drawImage(levelImage, 0, 0, 20);
                }
                break;
            }

            default: {
                // Any other style slides the snapshot in from the right, clamped so it stops at x
                // 0.
                int offX = ResourceReader.interpolate(gameTime, stateStart[S_STATE], 176, 0, 300);
                if (offX < 0) {
                    offX = 0;
                }

                graphics.drawImage(levelImage, offX, 0, 20);
            }
        }

    }

    // Maps soft keys and game actions onto the numeric key codes used everywhere else
    private final int mapKeyCode(int code) {
        // Both signs of 6 and 7 map to the codes -6 and -7 that the handlers test, so devices that
        // report them as positive behave the same.
        if (Math.abs(code) == 6) {
            return -6;
        }

        if (Math.abs(code) == 7) {
            return -7;
        }

        // Digits, # and * pass through unchanged; -11 also counts as -7.
        if (code < KEY_NUM0 || code > KEY_NUM9) {
            if (code == KEY_POUND || code == KEY_STAR) {
                return code;
            }

            try {
                if (code == -11) {
                    return -7;
                }

                // code is overwritten with the game action, so a key whose action is not mapped
                // here returns the action value rather than the raw code; if getGameAction throws,
                // the original code is returned.
                switch (code = getGameAction(code)) {
                    case UP: {
                        code = KEY_NUM2;
                        break;
                    }

                    case DOWN: {
                        code = KEY_NUM8;
                        break;
                    }

                    case RIGHT: {
                        code = KEY_NUM6;
                        break;
                    }

                    case FIRE: {
                        code = KEY_NUM5;
                        break;
                    }

                    case LEFT: {
                        code = KEY_NUM4;
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
            catch (Throwable t) {
            }
        }

        return code;
    }

    /**
     * Called when the canvas is hidden; gameTime stops advancing while paused.
     */
    public static final void pauseGame() {
        if (paused) {
            return;
        }

        paused = true;
    }

    /**
     * Keeps the game paused while a dialog is up, because closeDialog restores the pause flag
     * itself.
     */
    public static final void resumeGame() {
        if (!paused) {
            return;
        }

        if (dialog == null) {
            paused = false;
        }
    }
    
    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        pauseGame();
    }

    /**
     * The loop finishes its current frame, then saves and exits.
     */
    public static final void stopRunning() {
        running = false;
    }

    public static final void shutdownResources() {
        TextRenderer.release();
        ValueSelector.releaseAssets();
        MenuPanel.dispose();
    }

    public static final boolean isRunning() {
        return running;
    }

    /**
     * Reads the first record of the options store (kind 0) or the game store (kind 1); saveRecords
     * keeps one record per store. Any exception, including a short record, stops reading silently,
     * so fields already read keep their new values and the rest keep their old ones. The game
     * record applies only when a Game exists.
     */
    private static final void loadRecords(byte kind) {
        RecordStore store = null;
        String name = null;

        if (kind == 0) {
            name = "options_db_rec";
        }

        if (kind == 1) {
            name = "game_db_rec";
        }

        try {
            store = RecordStore.openRecordStore(name, true);

            if (store.getNumRecords() > 0) {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                byte[] data = enumeration.nextRecord();
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

                // Options layout: three booleans, the level byte, the score int, then ten
                // high-score ints; stepIndex restarts at 0 for the loaded level.
                if (kind == 0) {
                    hasSave = input.readBoolean();
                    Game.hintsOn = input.readBoolean();
                    Game.timerOn = input.readBoolean();
                    currentLevel = input.readByte();
                    stepIndex = 0;
                    score = input.readInt();

                    for (int k = 0; k < 10; ++k) {
                        highScores[k] = input.readInt();
                    }
                }

                if (kind == 1 && game != null) {
                    lastLevel = input.readByte();
                    byte savedLevel = input.readByte();
                    if (currentLevel != savedLevel) {
                        System.out.println("BUG:  currentLevel != level in loadRecords()");
                    }

                    currentLevel = savedLevel;
                    stepIndex = 0;
                    score = input.readInt();
                    game.timer = input.readInt();
                    // Cell storage is created on demand, so a saved game can be restored before
                    // play has started.
                    if (Game.cells == null) {
                        Game.initCells();
                    }

                    for (int k = 0; k < Game.cells.length; ++k) {
                        for (int m = 0; m < Game.cells[k].length; ++m) {
                            Game.cells[k][m] = input.readInt();
                        }
                    }

                    for (int k = 0; k < Game.values.length; ++k) {
                        Game.values[k] = input.readInt();
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex2) {
                }
            }

        }

    }

    /**
     * Rewrites a store from scratch: the store is deleted, ignoring its absence, and a single
     * record is added. For kind 1 the game is written only when a Game exists and the level is
     * above 0; otherwise an empty record is stored, and reading it fails at the first byte and
     * changes nothing.
     */
    public static final void saveRecords(byte kind) {
        String name = null;

        if (kind == 0) {
            name = "options_db_rec";
        }

        if (kind == 1) {
            name = "game_db_rec";
        }

        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException ex) {
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            if (kind == 0) {
                out.writeBoolean(hasSave);
                out.writeBoolean(Game.hintsOn);
                out.writeBoolean(Game.timerOn);
                out.writeByte(currentLevel);
                out.writeInt(score);

                if (highScores != null) {
                    for (int k = 0; k < 10; ++k) {
                        out.writeInt(highScores[k]);
                    }
                }
            }

            if (kind == 1 && game != null && currentLevel != 0) {
                out.writeByte(lastLevel);
                out.writeByte(currentLevel);
                out.writeInt(score);

                if (game != null) {
                    out.writeInt(game.timer);
                }

                // Each cell is written as its first three ints followed by six fixed ints: 0, 0,
                // 1, 0, 0, 0.
                for (int k = 0; k < Game.cells.length; ++k) {
                    for (int m = 0; m < 3; ++m) {
                        out.writeInt(Game.cells[k][m]);
                    }

                    out.writeInt(0);
                    out.writeInt(0);
                    out.writeInt(1);
                    out.writeInt(0);
                    out.writeInt(0);
                    out.writeInt(0);
                }

                for (int k = 0; k < Game.values.length; ++k) {
                    out.writeInt(Game.values[k]);
                }
            }

            byte[] data = buffer.toByteArray();
            store.addRecord(data, 0, data.length);
        }
        catch (Exception ex) {
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (RecordStoreException ex3) {
                }
            }

        }

    }

    private static void setHudFlags(int leftFlag, int rightFlag) {
        hudFlags[0] = leftFlag;
        hudFlags[1] = rightFlag;
    }

    /**
     * dark selects a near-black fill for the loading and prompt screens; otherwise a near-white
     * fill sits behind the splash and the menu.
     */
    private static final void fillBackground(Graphics graphics, boolean dark) {
        if (dark) {
            graphics.setColor(1, 2, 4);
        } else {
            graphics.setColor(254, 253, 254);
        }

        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Saves the current slots, puts the destination in S_SUB and enters state 8; the clock is then
     * re-read and the start restamped, so the time changeState spends on setup, the snapshot, the
     * GC and the sleep does not eat into the 300 ms transition.
     */
    private final void startLevelTransition(int value) {
        System.arraycopy(state, S_SUB, savedState, 0, savedState.length);
        state[S_SUB] = value;
        changeState(8);
        updateTimers();
        stateStart[S_STATE] = gameTime;
    }

    /**
     * Formats milliseconds as mm:ss, treating negatives as zero; e.g. 125000 gives 125 s, that is
     * 2 min 5 s, shown as "02:05". Minutes above 99 print in full, so 100 minutes gives "100:00".
     */
    private static String formatTime(int millis) {
        int seconds;
        int minutes = (seconds = (millis /= 1000) > 0 ? millis : 0) / 60;
        String text = new StringBuffer().append(minutes / 10).append(minutes % 10).append(":").toString();
        int secs = seconds % 60;
        text = new StringBuffer().append(text).append(secs / 10).append(secs % 10).toString();
        return text;
    }

    /**
     * Tiles sprite frame 40 across the full width and the given height from top, clipping each
     * tile to that band; the x loop uses <= so a partial tile covers the right edge.
     */
    public static void drawTiled(Graphics graphics, int top, int height) {
        for (int y = 0; y < height; y += sprites.frames[40].height) {
            for (int x = 0; x <= fullRect.width; x += sprites.frames[40].width) {
                BitmapFont.drawFrame(graphics, sprites, 40, false, x, top + y, 0, top, fullRect.width, height);
            }
        }
    }

    /**
     * Draws a panel from sprite tiles: frames 2, 4, 7 and 8 at the top-left, top-right,
     * bottom-left and bottom-right corners, 3 and 9 repeated along the top and bottom, 5 and 6
     * down the sides. A tile repeats while it starts before the far corner, so the last one may
     * overlap that corner unless the size is a whole number of tiles. The optional shadow is a
     * solid fill set 4 px in from the top-left.
     */
    private static void drawPanel(Graphics graphics, int left, int top, int width, int height, boolean frame, boolean shadow) {
        if (shadow) {
            graphics.setColor(12829858);
            graphics.fillRect(left + 4, top + 4, width - 10, height - 8);
        }

        if (frame) {
            BitmapFont.drawFrameAt(graphics, sprites, 2, false, left, top);

            for (int cx = left + sprites.frames[2].width; cx < left + width - sprites.frames[4].width; cx += sprites.frames[3].width) {
                BitmapFont.drawFrameAt(graphics, sprites, 3, false, cx, top);
            }

            BitmapFont.drawFrameAt(graphics, sprites, 4, false, left + width - sprites.frames[4].width, top);

            for (int cy = top + sprites.frames[2].height; cy < top + height - sprites.frames[7].height; cy += sprites.frames[5].height) {
                BitmapFont.drawFrameAt(graphics, sprites, 5, false, left, cy);
                BitmapFont.drawFrameAt(graphics, sprites, 6, false, left + width - sprites.frames[6].width, cy);
            }

            int bottomY = top + (height - sprites.frames[7].height);
            BitmapFont.drawFrameAt(graphics, sprites, 7, false, left, bottomY);

            for (int bx = left + sprites.frames[7].width; bx < left + width - sprites.frames[8].width; bx += sprites.frames[9].width) {
                BitmapFont.drawFrameAt(graphics, sprites, 9, false, bx, bottomY);
            }

            BitmapFont.drawFrameAt(graphics, sprites, 8, false, left + width - sprites.frames[8].width, bottomY);
        }

    }

    /**
     * Fits a panel into width by rounding the space between the corners down to whole frame-3
     * tiles and centring the result within width; the height is rounded the same way with frame-5
     * tiles, and the panel's bottom sits at y. Returns {x0+4, y0+4, innerW-16, totalH-16}, where
     * innerW is the unrounded space between the corners. E.g. with 8-wide corners and 6-wide edge
     * tiles, width 103 leaves 87, rounded to 84, giving a 100-wide panel starting at x + 1.
     */
    public final int[] drawCenteredPanel(Graphics graphics, int x, int y, int width, int height, boolean frame, boolean shadow) {
        int[] result = new int[4];
        int innerW;
        int tiledW;
        int x0 = x + (width - ((tiledW = (innerW = width - sprites.frames[2].width - sprites.frames[4].width) / sprites.frames[3].width * sprites.frames[3].width) + (sprites.frames[2].width + sprites.frames[4].width)) >> 1);
        int totalH = (height - sprites.frames[2].height - sprites.frames[7].height) / sprites.frames[5].height * sprites.frames[5].height + (sprites.frames[2].height + sprites.frames[7].height);
        int y0 = y - totalH;
        result[0] = x0 + 4;
        result[1] = y0 + 4;
        result[2] = innerW - 16;
        result[3] = totalH - 16;
        drawPanel(graphics, x0, y0, tiledW + (sprites.frames[2].width + sprites.frames[4].width), totalH, frame, shadow);
        return result;
    }

    /**
     * Draws a framed counter sized for three digits, or for "00:00" when asTime formats value
     * through formatTime. The width is one whole top tile more than fits in the text width, e.g.
     * 18 px of text with 6 px tiles gives 24, plus the corners; the height rounds the line height
     * down to whole side tiles. The box is centred on x, then kept right of the frame-13 icon and
     * inside the screen, with the right limit winning if both apply. Returns {width, height}.
     */
    public final int[] drawTimeLabel(Graphics graphics, int x, int y, int value, boolean asTime) {
        String text = String.valueOf(value);
        int minX = sprites.frames[13].width;

        if (asTime) {
            text = formatTime(value);
        }
        
        int[] result = new int[2];
        int textW = BitmapFont.stringWidth("000", 1);

        if (asTime) {
            textW = BitmapFont.stringWidth("00:00", 1);
        }

        int boxW = (textW / sprites.frames[3].width + 1) * sprites.frames[3].width + (sprites.frames[2].width + sprites.frames[4].width);
        int textH;

        if ((textH = BitmapFont.getLineHeight(1)) % sprites.frames[5].height != 0) {
            textH = textH / sprites.frames[5].height * sprites.frames[5].height;
        }

        int boxH = textH + (sprites.frames[2].height + sprites.frames[7].height);
        int boxX;

        if ((boxX = x - (boxW >> 1)) < minX + 1) {
            boxX = minX + 1;
        }

        if (boxX > fullRect.width - boxW - 1) {
            boxX = fullRect.width - boxW - 1;
        }

        int centerX = boxX + (boxW >> 1);
        drawPanel(graphics, boxX, y, boxW, boxH, true, true);
        // The text is centred in the box, shifted 2 px left, and centred vertically on the font's
        // line height.
        BitmapFont.drawString(graphics, centerX - 2 - (BitmapFont.stringWidth(text, 1) >> 1), y + (boxH - BitmapFont.getLineHeight(1) >> 1), text, 1);
        result[0] = boxW;
        result[1] = boxH;
        return result;
    }
}
