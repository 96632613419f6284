/*
 * Drives the game from a java.util.Timer: each tick reads the BoomCanvas input flags and state
 * number, updates the shared canvas fields for that state, and usually ends by calling
 * advanceFrame. The states are selection (1), new game (4), map build (5), a panning intro (10 to
 * 13), play (2), and level-end or death screens that wait for fire (14 to 17). A TimerTask can be
 * scheduled only once, so start must not be called twice.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class GameTimer extends TimerTask {

    /**
     * Created in start; its thread calls run every period milliseconds.
     */
    public Timer timer;
    /**
     * Set while a tick is processed; every return after the guard clears it again.
     */
    public boolean running;
    public BoomMidlet midlet;
    public int period;

    public GameTimer(BoomMidlet midlet, int period) {
        this.midlet = midlet;
        this.period = period;
    }

    public final void start() {
        timer = new Timer();
        // The first tick comes after 500 ms, then the ticks run at a fixed delay of period ms;
        // scheduling this same task a second time throws IllegalStateException.
        timer.schedule(this, 500, this.period);
        running = false;
    }

    public final void run() {
        // skip this tick while the previous one is still being processed
        if (running) {
            return;
        }
        running = true;
        int direction = 0;
        switch (midlet.game.state) {
            case 1:
                if (midlet.game.upPressedEdge) {
                    midlet.game.playerIndex--;
                    // Masking with 3 keeps the choice within 0 to 3: from 0, decrementing gives
                    // -1, and -1 & 3 is 3.
                    midlet.game.playerIndex &= 3;
                }
                if (midlet.game.downPressedEdge) {
                    midlet.game.playerIndex++;
                    midlet.game.playerIndex &= 3;
                }
                midlet.game.upPressedEdge = false;
                midlet.game.downPressedEdge = false;
                // Returns before advanceFrame, so the state 4 reset runs on the next tick.
                if (midlet.game.firePressedEdge) {
                    midlet.game.state = 4;
                    midlet.game.firePressedEdge = false;
                    running = false;
                    return;
                }
                break;
            case 2:
                // -1 means no movement; each later held key overrides the earlier ones, so right
                // beats left, left beats down, and down beats up.
                direction = -1;
                if (midlet.game.upHeld) {
                    direction = 0;
                }
                if (midlet.game.downHeld) {
                    direction = 2;
                }
                if (midlet.game.leftHeld) {
                    direction = 3;
                }
                if (midlet.game.rightHeld) {
                    direction = 1;
                }
                if (midlet.game.firePressedEdge) {
                    if ((midlet.game.bombsInHand > 0) && (!midlet.game.playerDead) && (!midlet.game.levelComplete)) {
                        midlet.game.bombsInHand--;
                        // The tile comes from the player's pixel position over 6-pixel tiles plus
                        // a random 0 to 2; e.g. playerX 30 gives 36 / 6 = 6, so bombX is 6, 7 or
                        // 8.
                        midlet.game.bombX[midlet.game.bombCount] = (midlet.game.playerX + 6) / 6 + midlet.game.random.nextInt(3);
                        midlet.game.bombY[midlet.game.bombCount] = (midlet.game.playerY + 12) / 6 + midlet.game.random.nextInt(3);
                        midlet.game.bombState[midlet.game.bombCount] = 1;
                        // keep the new entry off the border tiles
                        if (midlet.game.bombX[midlet.game.bombCount] == 0) {
                            midlet.game.bombX[midlet.game.bombCount]++;
                        }
                        if (midlet.game.bombY[midlet.game.bombCount] == 0) {
                            midlet.game.bombY[midlet.game.bombCount]++;
                        }
                        // 36 and 24 are the last column and row of the 37-by-25 map scanned below;
                        // only exact border values are moved, one tile inward.
                        if (midlet.game.bombX[midlet.game.bombCount] == 36) {
                            midlet.game.bombX[midlet.game.bombCount]--;
                        }
                        if (midlet.game.bombY[midlet.game.bombCount] == 24) {
                            midlet.game.bombY[midlet.game.bombCount]--;
                        }
                        midlet.game.bombCount++;
                    }
                }
                // Cleared even when no bomb could be placed, so a refused press is not saved for
                // later.
                midlet.game.firePressedEdge = false;
                midlet.game.movePlayer(direction);
                // A positive fuseTimer counts down and writes -17 into the stored tile when it
                // reaches zero. A negative one counts up toward zero while flamesDrawn is 0.
                if (midlet.game.fuseTimer > 0) {
                    midlet.game.fuseTimer--;
                    if (midlet.game.fuseTimer == 0) {
                        midlet.game.map[midlet.game.tileX][midlet.game.tileY] = -17;
                    }
                } else {
                    if (midlet.game.fuseTimer == 0) {
                        if (midlet.game.flamesDrawn == 0) {
                            // Starts a 10-tick count up to zero and records the tile one greater
                            // in both indices than the player's, which the later positive
                            // countdown overwrites.
                            midlet.game.fuseTimer = -10;
                            midlet.game.tileY = (midlet.game.playerY + 12) / 6 + 1;
                            midlet.game.tileX = (midlet.game.playerX + 6) / 6 + 1;
                        } else {
                            if (midlet.game.levelComplete) {
                                // While levelComplete holds, spareCounter gains 3 on each flame
                                // tick with tile (34, 2) non-negative; once that tile is negative,
                                // spareFlag blocks further gains until state 5 clears it.
                                if (midlet.game.map[34][2] >= 0) {
                                    if (!midlet.game.spareFlag) {
                                        midlet.game.spareCounter += 3;
                                    }
                                } else {
                                    midlet.game.spareFlag = true;
                                }
                            }
                        }
                    } else {
                        // Any flames drawn reset the count to 0, so the -10 count finishes only
                        // after 10 flame-free ticks in a row.
                        if (midlet.game.flamesDrawn == 0) {
                            midlet.game.fuseTimer++;
                            if (midlet.game.fuseTimer == 0) {
                                // At zero, a dead player goes to state 16, and a finished level
                                // goes to state 14 with level raised; otherwise a 10-tick
                                // countdown starts toward the -17 write.
                                if (midlet.game.playerDead) {
                                    midlet.game.bonusCleared = false;
                                    midlet.game.state = 16;
                                }
                                if (midlet.game.levelComplete) {
                                    midlet.game.level++;
                                    midlet.game.state = 14;
                                    midlet.game.bonusCleared = true;
                                    // Any tile valued 2, 3, 4 or 5 left anywhere in the map
                                    // cancels the 10000 bonus.
                                    for (int i = 0; i < 37; i++) {
                                        for (int j = 0; j < 25; j++) {
                                            if (midlet.game.map[i][j] == 2) {
                                                midlet.game.bonusCleared = false;
                                            }
                                            if (midlet.game.map[i][j] == 3) {
                                                midlet.game.bonusCleared = false;
                                            }
                                            if (midlet.game.map[i][j] == 4) {
                                                midlet.game.bonusCleared = false;
                                            }
                                            if (midlet.game.map[i][j] == 5) {
                                                midlet.game.bonusCleared = false;
                                            }
                                        }
                                    }
                                    if (midlet.game.bonusCleared) {
                                        midlet.game.score += 10000;
                                    }
                                } else if (!midlet.game.playerDead) {
                                    midlet.game.fuseTimer = 10;
                                }
                            }
                        } else {
                            midlet.game.fuseTimer = 0;
                        }
                    }
                }
                // Added once per play tick, so e.g. 4 flames held for 5 ticks adds 20.
                midlet.game.score += midlet.game.flamesDrawn;
                break;
            case 4:
                // Resets the run and sets spareCounter to 100; this tick still calls advanceFrame
                // before state 5 runs.
                midlet.game.level = 0;
                midlet.game.state = 5;
                midlet.game.powerTimer = 0;
                midlet.game.invincibleTimer = 0;
                midlet.game.speedTimer = 0;
                midlet.game.score = 0;
                midlet.game.playerDead = false;
                midlet.game.deathCountdown = 16;
                midlet.game.bombsInHand = 0;
                midlet.game.spareCounter = 100;
                midlet.game.spareFlag = false;
                break;
            case 5:
                // The next fuse is spareCounter plus 20, capped at 120: the 100 set by state 4
                // gives 120, and a counter of 30 gives 50.
                midlet.game.fuseTimer = midlet.game.spareCounter + 20;
                if (midlet.game.fuseTimer > 120) {
                    midlet.game.fuseTimer = 120;
                }
                midlet.game.spareCounter = 0;
                midlet.game.spareFlag = false;
                midlet.game.generateMap();
                break;
            case 10:
                midlet.game.scrollX = 0;
                midlet.game.scrollY = 0;
                midlet.game.state = 11;
                midlet.game.levelComplete = false;
                break;
            case 11:
                midlet.game.scrollX += 3;
                // Pans right 3 px per tick until past 222 minus the screen width, then steps back;
                // e.g. width 176 gives a limit of 46, so scrollX stops at 45.
                if (midlet.game.scrollX > 222 - midlet.game.getWidth()) {
                    midlet.game.scrollX -= 3;
                    midlet.game.state = 12;
                    running = false;
                    return;
                }
                break;
            case 12:
                midlet.game.scrollY += 2;
                if (midlet.game.scrollY > 150 - (midlet.game.getHeight() - 10)) {
                    midlet.game.scrollY -= 2;
                    midlet.game.state = 13;
                    running = false;
                    return;
                }
                break;
            case 13:
                midlet.game.scrollX -= 3;
                // Pans back left; from 45 it reaches 0 and is raised to 3 before play starts.
                if (midlet.game.scrollX <= 0) {
                    midlet.game.scrollX += 3;
                    midlet.game.state = 2;
                    // Both fire flags are cleared so that a key held during the pan does not drop
                    // a bomb on the first play tick.
                    midlet.game.firePressedEdge = false;
                    midlet.game.fireHeld = false;
                    running = false;
                    return;
                }
                break;
            case 14:
                // Waits for fire without calling advanceFrame; state 15 then sends play to state 5
                // to build the next map, and states 16 and 17 do the same back to selection.
                if (midlet.game.fireHeld) {
                    midlet.game.state = 15;
                    midlet.game.fireHeld = false;
                    midlet.game.firePressedEdge = false;
                }
                running = false;
                return;
            case 15:
                midlet.game.state = 5;
                running = false;
                return;
            case 16:
                if (midlet.game.fireHeld) {
                    midlet.game.state = 17;
                    midlet.game.fireHeld = false;
                    midlet.game.firePressedEdge = false;
                }
                running = false;
                return;
            case 17:
                midlet.game.state = 1;
                running = false;
                return;
            default:
                break;
        }
        // Skipped by states 14 to 17 and by the returns on state changes in 1 and 11 to 13.
        midlet.game.advanceFrame();
        running = false;
    }
}
