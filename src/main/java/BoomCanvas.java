/*
 * Runs a single-screen MIDP game on a GameCanvas. generateMap builds a 37x25 byte tile grid with
 * walls, passable blocks, bombs and items. paint copies that grid from a 222x150 off-screen buffer
 * (6 pixels per tile) through a following camera, and movePlayer moves a player whose footprint is
 * three by three tiles. Fire near a bomb makes it explode into negative burning tiles, and
 * drawFlames ages them and spreads fire through walls, blocks and the player's trail. The state
 * field selects what paint does. The buffer's Graphics exists only after a state 10 paint, so a
 * new map must pass through state 10 before play.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoomCanvas extends GameCanvas 
{
    /**
     * paint returns at once until this timer's running flag is true. It is created and started
     * last in the constructor, after the sprites and display are ready.
     */
    public GameTimer gameTimer;      
    public BoomMidlet midlet;

    /**
     * Per-character stats indexed by playerIndex 0..3. Speed is compared against a 0..15 frame
     * pattern in movePlayer, max bombs caps pickups, and power time is the length each timed item
     * grants.
     */
    public int playerSpeeds[];
    public int playerMaxBombs[];
    public int playerPowerTimes[];

    /**
     * Laid out as playerSprites[character][row << 2 | frame]. paint and drawMenu put the facing
     * direction in the low two bits and add 0, 4 or 8 to choose the walking row.
     */
    public Sprite[][] playerSprites;
    /**
     * Slot use: 0 draws map value 1, 3 and 4 draw values 4 and 5, 2 and 1 draw bombs in state 0
     * and 1 (and HUD bomb icons), and 5, 7, 8, 6 draw item types 0, 1, 2, 3.
     */
    public Sprite[] tileSprites;
    /**
     * Indexed by the value tileIndex returns, which encodes which of a wall tile's four neighbours
     * are non-zero.
     */
    public Sprite[] softBlockSprites;
    public Sprite[] hardBlockSprites;
    public Sprite backgroundSprite;
    public Sprite hudIcon;
    public Sprite dyingSprite;
    public Sprite deadSprite;
    public BoundedRandom random;

    /**
     * Holds the whole map at 6 pixels per tile. It persists between frames, so flames, blast
     * squares and trail dots painted into it stay until something covers them.
     */
    public Image  buffer;
    /**
     * Null until paint handles state 10. A state 2 paint before that would call methods on null.
     */
    public Graphics bufferGraphics;

    /**
     * explode sets this to the blast radius, and advanceFrame lowers it by one per frame. paint
     * jitters the view while it is positive.
     */
    public int   shakeAmount = 0;
    /**
     * frameCounter cycles 0..255, and its low bits drive animation, blinking and the movement
     * speed pattern. scrollX and scrollY only offset the buffer in states 11 to 13.
     */
    public int frameCounter, scrollX, scrollY;
    
    // Currently held keys
    public boolean upHeld = false, downHeld = false, leftHeld = false, rightHeld = false, fireHeld = false;

    // Latched key-press flags
    public boolean upPressedEdge = false, downPressedEdge = false, firePressedEdge = false;

    /**
     * Values paint acts on: 1 character menu, 2 play, 10 draw a fresh map into the buffer, 11 to
     * 13 scrolled buffer view, 14 and 16 end screen, 18 pause. generateMap holds it at 0, which
     * paint draws nothing for.
     */
    public int state = 0;
    /**
     * playerIndex picks the character. score gains 10000 per type-0 item. bombsInHand counts bombs
     * picked up and never exceeds the character's playerMaxBombs.
     */
    public int playerIndex, score, bombsInHand;
    /**
     * Indexed map[x][y], 37 columns by 25 rows. Value 0 is empty floor. Values 1, 2 and 3 block
     * movement. Values 4 and 5 are passable, with 5 also marking the player's path. Negative
     * values are burning and count up to 0.
     */
    public byte[][] map;

    // Player coordinates (pixels) and movement state
    public int playerX, playerY, facing;
    
    /**
     * Holds the last dir passed to movePlayer, where a negative value means standing still and
     * makes paint show the middle pose. playerX and playerY are aligned to the tile grid when each
     * is 3 more than a multiple of 6, as the start (3, 117) is.
     */
    public int lastMove;

    // Per-bomb coordinates (tile units)
    public int[] bombX, bombY;
    
    // Per-item coordinates (tile units) and type
    public int[] itemX, itemY, itemType;

    // State of each bomb (-1 once gone)
    public int[] bombState;
    /**
     * Number of used entries in bombX, bombY and bombState. Loops in paint and movePlayer stop
     * here, not at the array length.
     */
    public int bombCount;
    /**
     * itemCount is 2..5 after generateMap. level raises the number of wall groups converted, the
     * bomb count, the blast radius range and the fire spread threshold.
     */
    public int itemCount, level;
    
    // Timers for various power-ups
    public int powerTimer, invincibleTimer, speedTimer;

    // Tiles burned in the current flame pass
    public int flameProgress, flamesDrawn;
    
    /**
     * Resume point of the drawFlames scan. wipeX 0..18 and wipeY 0..12 step over every second
     * column and row, and wipePhase 0..3 picks which of four 2x2 offsets is being covered.
     */
    public int wipeX, wipeY, wipePhase;

    /**
     * fuseTimer is only touched while powerTimer runs. tileX and tileY are set by generateMap.
     * deathCountdown is lowered by paint while the dying sprite is shown.
     */
    public int fuseTimer, tileX, tileY, deathCountdown;

    /**
     * Either flag stops movePlayer at its first line and hides the player sprite. It also makes
     * every new fire start at -4 and makes burning tiles spread on every visit.
     */
    public boolean levelComplete, playerDead;
    public int spareCounter;
    /**
     * bonusCleared adds the bonus line to the end screen.
     */
    public boolean spareFlag, bonusCleared;

    /**
     * Reuses the '*' path to pause play (state 2); a paused game stays paused and other states are
     * untouched.
     */
    public final void hideNotify() {
        // keyPressed also runs its game-action switch on KEY_STAR, so whichever held flag that key
        // maps to on the device, if any, is set as well.
        if(state == 2)
        {
            keyPressed(KEY_STAR);
        }
    }

    // Toggles pause on '*' and records pressed keys
    public final void keyPressed(int keyCode) {
        // The '*' key still passes through getGameAction below.
        if(keyCode == KEY_STAR)
        {
            // Only states 2 and 18 react, toggling play and pause. In every other state '*'
            // changes nothing here.
            switch(state)
            {
            case 2:
                state = 18;
                break;
            case 18:
                state = 2;
                break;
            default:
                break;
            }
        }

        // UP, DOWN and FIRE also set an edge flag. Neither this method nor keyReleased clears
        // those flags, so a press stays recorded after the key is let go.
        switch(getGameAction(keyCode))
        {
        case UP:
            upHeld = true;
            upPressedEdge = true;
            break;

        case LEFT:
            leftHeld = true;
            break;

        case RIGHT:
            rightHeld = true;
            break;

        case DOWN:
            downHeld = true;
            downPressedEdge = true;
            break;

        case FIRE:
            fireHeld = true;
            firePressedEdge = true;
            break;
        }
        return;
    }

    /**
     * Clears only the held flags, so the edge flags latched by keyPressed survive the release.
     */
    public final void keyReleased(int keyCode)
    {
        switch(getGameAction(keyCode))
        {
        case UP:
            upHeld = false;
            break;

        case LEFT:
            leftHeld = false;
            break;

        case RIGHT:
            rightHeld = false;
            break;

        case DOWN:
            downHeld = false;
            break;

        case FIRE:
            fireHeld = false;
            break;
        }
        return;
    }

    public BoomCanvas(BoomMidlet boommidlet)
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which are the only
        // input path this class uses.
        super(false);
        setFullScreenMode(true);
        // The canvas opens on the character menu.
        state = 1;
        // 222 x 150 pixels is exactly 37 x 25 tiles of 6 pixels, so the buffer holds the whole
        // map.
        buffer = Image.createImage(222, 150);
        midlet = boommidlet;   
        random = new BoundedRandom();
        
        // Rows are characters 0..3. For example, character 3 takes two steps on 11 of every 16
        // movement frames, carries at most 4 bombs, and gets 100 ticks from each timed item.
        playerSpeeds = new int[4];
        playerMaxBombs = new int[4];
        playerPowerTimes = new int[4]; 
        playerSpeeds[0] = 10;
        playerMaxBombs[0] = 5;
        playerPowerTimes[0] = 80;
        playerSpeeds[1] = 9;
        playerMaxBombs[1] = 5;
        playerPowerTimes[1] = 100;
        playerSpeeds[2] = 8;
        playerMaxBombs[2] = 7;
        playerPowerTimes[2] = 120;
        playerSpeeds[3] = 11;
        playerMaxBombs[3] = 4;
        playerPowerTimes[3] = 100;
        
        // Bomb slots hold up to 100 and item slots 8, above the largest counts generateMap
        // produces.
        bombX = new int[100];
        bombY = new int[100];
        bombState = new int[100];
        itemX = new int[8];
        itemY = new int[8];
		itemType = new int[8];

        // Sprites must exist before the timer starts, because paint draws them as soon as
        // gameTimer.running is true.
        loadSprites();

        // The canvas is made current before the timer starts, so the first repaint targets a
        // visible screen.
        Display.getDisplay(midlet).setCurrent(this);
        gameTimer = new GameTimer(midlet, 100);
        gameTimer.start();
    }

    /**
     * Builds every sprite from one generated tile and one sheet image. tileSprites, playerSprites,
     * block sets, background, icons and death sprites are all filled here, and nothing else in the
     * class creates them.
     */
    public final void loadSprites()
    {
        // Any exception, such as the sheet resource failing to load, ends the method with no
        // error. Every sprite not built by then stays null and would throw when drawn.
        try
        {        
            tileSprites = new Sprite[9];

            Image image;
            Graphics graphics;

            // Build a 6x6 outlined tile in memory
            image = Image.createImage(6, 6);
            graphics = image.getGraphics();
            graphics.setColor(4194175);
            graphics.fillRect(0, 0, 6, 6);
            graphics.setColor(8339327);
            graphics.drawRect(1, 1, 3, 3);
            // This generated tile is what drawMap uses for map value 1, the corner tiles.
            tileSprites[0] = new Sprite(image, 6, 6, 0, 0);
            
            // tileOffset is added to every sheet x coordinate for the block, tile and icon sprites
            // below, but not to the player frames.
            int tileOffset = 96;

            // Load master sprite sheet from resources
            Image sheet = Image.createImage("/graficos.png"); 
            playerSprites = new Sprite[5][];

            // Build player animation frames (5 characters x 12 frames)
            for(int ch = 0; ch < 5; ch++)
            {
                playerSprites[ch] = new Sprite[12];
                for(int row = 0; row < 3; row++)
                {
                    for(int frame = 0; frame < 4; frame++)
                    {
                        // The sheet column is (3 * ch + row) * 24 and the vertical position is
                        // frame * 30, both passed negated. For example, ch 1, row 2, frame 3 comes
                        // from x 120, y 90 and lands in slot 2 << 2 | 3 = 11.
                        playerSprites[ch][row << 2 | frame] =
                        new Sprite(sheet, 24, 30,
                        -((3 * ch + row) * 24),
                        -(frame * 30));
                    }
                }
            }

            // Prepare neighbour-indexed sprite sets for soft and hard blocks
            softBlockSprites = new Sprite[16];
            hardBlockSprites = new Sprite[16];

            // Hard blocks come from sheet columns 204 and 210 and soft blocks from 192 and 198
            // (plus tileOffset), in 6-pixel rows from y 71 to 113. Slot numbers match the values
            // tileIndex returns.
            hardBlockSprites[14] = new Sprite(sheet, 6, 6, -tileOffset - 204, -71);
            hardBlockSprites[15] = new Sprite(sheet, 6, 6, -tileOffset - 210, -71);
            hardBlockSprites[13] = new Sprite(sheet, 6, 6, -tileOffset - 204, -113);
            hardBlockSprites[12] = new Sprite(sheet, 6, 6, -tileOffset - 210, -113);
            softBlockSprites[14] = new Sprite(sheet, 6, 6, -tileOffset - 192, -71);
            softBlockSprites[15] = new Sprite(sheet, 6, 6, -tileOffset - 198, -71);
            softBlockSprites[13] = new Sprite(sheet, 6, 6, -tileOffset - 192, -113);
            softBlockSprites[12] = new Sprite(sheet, 6, 6, -tileOffset - 198, -113);
            
            hardBlockSprites[0] = new Sprite(sheet, 6, 6, -tileOffset - 204, -77);
            hardBlockSprites[4] = new Sprite(sheet, 6, 6, -tileOffset - 204, -89);
            hardBlockSprites[8] = new Sprite(sheet, 6, 6, -tileOffset - 204, -101);
            hardBlockSprites[2] = new Sprite(sheet, 6, 6, -tileOffset - 204, -83);
            hardBlockSprites[6] = new Sprite(sheet, 6, 6, -tileOffset - 204, -95);
            hardBlockSprites[10] = new Sprite(sheet, 6, 6, -tileOffset - 204, -107);
            hardBlockSprites[3] = new Sprite(sheet, 6, 6, -tileOffset - 210, -77);
            hardBlockSprites[7] = new Sprite(sheet, 6, 6, -tileOffset - 210, -89);
            hardBlockSprites[11] = new Sprite(sheet, 6, 6, -tileOffset - 210, -101);
            hardBlockSprites[1] = new Sprite(sheet, 6, 6, -tileOffset - 210, -83);
            hardBlockSprites[5] = new Sprite(sheet, 6, 6, -tileOffset - 210, -95);
            hardBlockSprites[9] = new Sprite(sheet, 6, 6, -tileOffset - 210, -107);
            softBlockSprites[0] = new Sprite(sheet, 6, 6, -tileOffset - 192, -77);
            softBlockSprites[4] = new Sprite(sheet, 6, 6, -tileOffset - 192, -89);
            softBlockSprites[8] = new Sprite(sheet, 6, 6, -tileOffset - 192, -101);
            softBlockSprites[2] = new Sprite(sheet, 6, 6, -tileOffset - 192, -83);
            softBlockSprites[6] = new Sprite(sheet, 6, 6, -tileOffset - 192, -95);
            softBlockSprites[10] = new Sprite(sheet, 6, 6, -tileOffset - 192, -107);
            softBlockSprites[3] = new Sprite(sheet, 6, 6, -tileOffset - 198, -77);
            softBlockSprites[7] = new Sprite(sheet, 6, 6, -tileOffset - 198, -89);
            softBlockSprites[11] = new Sprite(sheet, 6, 6, -tileOffset - 198, -101);
            softBlockSprites[1] = new Sprite(sheet, 6, 6, -tileOffset - 198, -83);
            softBlockSprites[5] = new Sprite(sheet, 6, 6, -tileOffset - 198, -95);
            softBlockSprites[9] = new Sprite(sheet, 6, 6, -tileOffset - 198, -107);
            
            // Single sprites taken from the same column band: the 16x16 background used to tile
            // the buffer, two death poses, and hudIcon, which drawMap places on the exit cell.
            backgroundSprite = new Sprite(sheet, 16, 16, -tileOffset - 192, -49);
            dyingSprite = new Sprite(sheet, 24, 22, -tileOffset - 192, 0);
            deadSprite = new Sprite(sheet, 24, 10, -tileOffset - 192, -23);
            hudIcon = new Sprite(sheet, 16, 16, -tileOffset - 192, -33);
            // Slots 3 and 4 are map values 4 and 5. Slots 1 and 2 are the two bomb looks. Slots 5
            // to 8 are the four item types.
            tileSprites[3] = new Sprite(sheet, 6, 6, -tileOffset - 192, -65);
            tileSprites[4] = new Sprite(sheet, 6, 6, -tileOffset - 198, -65);
            tileSprites[2] = new Sprite(sheet, 6, 6, -tileOffset - 208, -33);
            tileSprites[1] = new Sprite(sheet, 6, 6, -tileOffset - 208, -39);
            tileSprites[7] = new Sprite(sheet, 6, 6, -tileOffset - 208, -45);
            tileSprites[6] = new Sprite(sheet, 6, 6, -tileOffset - 208, -51);
            tileSprites[8] = new Sprite(sheet, 6, 6, -tileOffset - 208, -57);
            tileSprites[5] = new Sprite(sheet, 6, 6, -tileOffset - 208, -63);
        }
        catch(Exception exception){return;}
    }

    /**
     * Builds a new random level and publishes it. The steps are border walls, a maze of wall lines
     * on a 4-tile lattice, conversion of some wall groups to other values, passable 3x3 blocks,
     * then bombs and items on empty tiles. It also resets the player to the bottom-left cell and
     * sets state 10, so the next paint redraws the buffer.
     */
    public final void generateMap()
    {        
        // paint has no case for 0, so nothing reads the map or the bomb arrays while they are
        // being rebuilt.
        state = 0;
        
        byte[][] newMap;

        // The layout is built in a local array and assigned to map only after walls and blocks are
        // finished.
        newMap = new byte[37][];
        int x;
        int y;

        // Create empty level with boundary walls
        for(x = 0; x < 37; x++)
        {
            newMap[x] = new byte[25];
            // Rows 0 and 24 and columns 0 and 36 are hard walls (3) on every level.
            newMap[x][0] = 3;
            newMap[x][24] = 3;
        }

        for(y = 0; y < 25; y++)
        {
            newMap[36][y] = 3;
            newMap[0][y] = 3;
        }

        // Each corner gets three tiles of 1. The bomb and item placement loops rely on (0,0)
        // being non-zero.
        newMap[0][0] = 1;
        // These 1s also split the border of 3s into four separate runs. The flood fill below
        // therefore converts at most one side of the border per group.
        newMap[1][0] = 1;
        newMap[0][1] = 1;
        newMap[36][24] = 1;
        newMap[36][23] = 1;
        newMap[35][24] = 1;
        newMap[36][0] = 1;
        newMap[36][1] = 1;
        newMap[35][0] = 1;
        newMap[0][24] = 1;
        newMap[0][23] = 1;
        newMap[1][24] = 1;

        // Build temporary wall structures for generation
        boolean pillars[][] = new boolean[8][5];
        boolean verticalArms[][] = new boolean[8][6];
        boolean horizontalArms[][] = new boolean[9][5];

        int k, l ,i1;

        // Every crossing starts present. Only the random removal pass below clears any.
        for(x = 0; x < 8; x++)
        {
            for(y = 0; y < 5; y++)
            {
                pillars[x][y] = true;
            }
        }

        // Seeds a few arms that touch the outer border. horizontalArms[0] and [8] meet the left
        // and right walls, and verticalArms[..][0] and [..][5] meet the top and bottom. The bound
        // 4 + nextInt(4) is redrawn on every test, so the number of seeds varies.
        for(k = 1; k < 4 + random.nextInt(4); k++)
        {
            switch(random.nextInt(4))
            {
            case 0:
                horizontalArms[0][random.nextInt(5)] = true;
                break;

            case 1:
                horizontalArms[8][random.nextInt(5)] = true;
                break;

            case 2:
                verticalArms[1 + random.nextInt(6)][0] = true;
                break;

            case 3:
                verticalArms[1 + random.nextInt(6)][5] = true;
                break;
            }
        }

        l = 0;

        // Grows walls from existing arms until every crossing has at least one arm attached. Each
        // arm draws one of 18 cases per pass and only cases 0 to 5 act, so roughly a third of arms
        // try to extend each pass.
        while(l == 0)
        {
            for(y = 0; y < 6; y++)
            {
                for(x = 0; x < 9; x++)
                {
                    // The y < 5 guard is needed because this loop also runs y = 5 for
                    // verticalArms.
                    if(y < 5 && horizontalArms[x][y])
                    {
                        switch(random.nextInt(18))
                        {
                        case 0:
                            // Each case adds an arm joined to one end of the current arm, but only
                            // when none of the other three arms meeting at the new arm's far
                            // crossing exists. For example, case 0 for horizontalArms[2][1] adds
                            // verticalArms[1][1] (tiles 8, 5..7) if verticalArms[1][0],
                            // horizontalArms[1][0] and horizontalArms[2][0] are all absent.
                            if(x > 0 && y > 0 && !verticalArms[x - 1][y - 1] && !horizontalArms[x - 1][y - 1] && !horizontalArms[x][y - 1])
                            {
                                verticalArms[x - 1][y] = true;
                            }
                            break;

                        case 1:
                            if(x > 0 && y < 4 && !verticalArms[x - 1][y + 2] && !horizontalArms[x - 1][y + 1] && !horizontalArms[x][y + 1])
                            {
                                verticalArms[x - 1][y + 1] = true;
                            }
                            break;

                        case 2:
                            if(x < 8 && y > 0 && !verticalArms[x][y - 1] && !horizontalArms[x + 1][y - 1] && !horizontalArms[x][y - 1])
                            {
                                verticalArms[x][y] = true;
                            }
                            break;

                        case 3:
                            if(x < 8 && y < 4 && !verticalArms[x][y + 2] && !horizontalArms[x + 1][y + 1] && !horizontalArms[x][y + 1])
                            {
                                verticalArms[x][y + 1] = true;
                            }
                            break;

                        case 4:
                            if(x > 1 && !horizontalArms[x - 2][y] && !verticalArms[x - 2][y] && !verticalArms[x - 2][y + 1])
                            {
                                horizontalArms[x - 1][y] = true;
                            }
                            break;

                        case 5:
                            if(x < 7 && !horizontalArms[x + 2][y] && !verticalArms[x + 1][y] && !verticalArms[x + 1][y + 1])
                            {
                                horizontalArms[x + 1][y] = true;
                            }
                            break;
                        }
                    }
                    // Vertical arms grow by the same far-crossing rule. The x < 8 guard is needed
                    // because this loop also runs x = 8 for horizontalArms.
                    if(x < 8 && verticalArms[x][y])
                    {
                        switch(random.nextInt(18))
                        {
                        case 0:
                            if(x > 0 && y > 0 && !horizontalArms[x - 1][y - 1] && !verticalArms[x - 1][y - 1] && !verticalArms[x - 1][y])
                            {
                                horizontalArms[x][y - 1] = true;
                            }
                            break;

                        case 1:
                            if(x > 0 && y < 5 && !horizontalArms[x - 1][y] && !verticalArms[x - 1][y] && !verticalArms[x - 1][y + 1])
                            {
                                horizontalArms[x][y] = true;
                            }
                            break;

                        case 2:
                            if(x < 7 && y > 0 && !horizontalArms[x + 2][y - 1] && !verticalArms[x + 1][y - 1] && !verticalArms[x + 1][y])
                            {
                                horizontalArms[x + 1][y - 1] = true;
                            }
                            break;

                        case 3:
                            if(x < 7 && y < 5 && !horizontalArms[x + 2][y] && !verticalArms[x + 1][y] && !verticalArms[x + 1][y + 1])
                            {
                                horizontalArms[x + 1][y] = true;
                            }
                            break;

                        case 4:
                            if(y > 1 && !verticalArms[x][y - 2] && !horizontalArms[x][y - 2] && !horizontalArms[x + 1][y - 2])
                            {
                                verticalArms[x][y - 1] = true;
                            }
                            break;

                        case 5:
                            if(y < 4 && !verticalArms[x][y + 2] && !horizontalArms[x][y + 1] && !horizontalArms[x + 1][y + 1])
                            {
                                verticalArms[x][y + 1] = true;
                            }
                            break;
                        }
                    }
                }
            }

            // l stays 1 only if every crossing (x, y) has an arm above, below, left or right.
            // Otherwise another growth pass runs over the whole lattice.
            l = 1;
            for(y = 0; y < 5; y++)
            {
                for(x = 0; x < 8; x++)
                {
                    if(!verticalArms[x][y] && !verticalArms[x][y + 1] && !horizontalArms[x][y] && !horizontalArms[x + 1][y])
                    {
                        l = 0;
                    }
                }
            }
        }

        // Randomly remove some walls to create open areas
        for(k = 0; k < 6 + random.nextInt(20); k++)
        {
            // This removal runs after the attachment check, so it can leave crossings or arms
            // standing alone. Like the seeding loop, its bound 6 + nextInt(20) is redrawn on every
            // test.
            switch(random.nextInt(3))
            {
            case 0:
                pillars[random.nextInt(8)][random.nextInt(5)] = false;
                break;

            case 1:
                horizontalArms[random.nextInt(9)][random.nextInt(5)] = false;
                break;

            case 2:
                verticalArms[random.nextInt(8)][random.nextInt(6)] = false;
                break;
            }
        }
        
        for(x = 0; x < 8; x++)
        {
            for(y = 0; y < 5; y++) 
            {
                if(pillars[x][y])
                {
                    // Crossing (0, 0) lands on tile (4, 4) and crossing (7, 4) on tile (32, 20).
                    newMap[4 + (x << 2)][4 + (y << 2)] = 3;
                }
            }
        }

        for(x = 0; x < 8; x++)
        {
            for(y = 0; y < 6; y++) 
            {
                if(verticalArms[x][y])
                {
                    // verticalArms[2][3], for example, fills tiles (12, 13), (12, 14) and (12,
                    // 15).
                    newMap[4 + (x << 2)][1 + (y << 2)] = 3;
                    newMap[4 + (x << 2)][2 + (y << 2)] = 3;
                    newMap[4 + (x << 2)][3 + (y << 2)] = 3;
                }
            }
        }

        for(x = 0; x < 9; x++)
        {
            for(y = 0; y < 5; y++)
            {
                if(horizontalArms[x][y])
                {
                    // horizontalArms[8][y] fills columns 33..35, which meet the right border at
                    // column 36.
                    newMap[1 + (x << 2)][4 + (y << 2)] = 3;
                    newMap[2 + (x << 2)][4 + (y << 2)] = 3;
                    newMap[3 + (x << 2)][4 + (y << 2)] = 3;
                }
            }
        }

        // Makes 2 + 2 * level attempts. Each picks a random interior tile, and if it is a wall
        // (3), the whole 4-connected run of 3s it belongs to becomes 2 (7 chances in 10) or 1 (3
        // in 10). A pick that is not 3 changes nothing.
        for(k = 0; k < 2 + (level << 1); k++)
        {
            // Markers 52 and 51 are values no tile holds during generation. Subtracting 50 later
            // turns them into 2 and 1.
            byte marker = 52;
            if(random.nextInt(10) < 3)
            {
                marker = 51;
            }
            
            x = 2 + random.nextInt(32);
            y = 2 + random.nextInt(20);
            
            if(newMap[x][y] == 3)
            {
                newMap[x][y] = marker;
            }
            l = 1;
            
            // Alternating forward and backward sweeps repeat until a sweep pair marks nothing new,
            // so every 3 connected to the start tile is reached whatever the shape.
            while(l != 0)
            {
                l = 0;
                for(x = 0; x < 37; x++)
                {
                    for(y = 0; y < 25; y++)
                    {
                        if(newMap[x][y] != marker)
                        {
                            continue;
                        }
                        if(x > 0 && newMap[x - 1][y] == 3)
                        {
                            newMap[x - 1][y] = marker;
                            l = 1;
                        }
                        if(x < 36 && newMap[x + 1][y] == 3)
                        {
                            newMap[x + 1][y] = marker;
                            l = 1;
                        }
                        if(y > 0 && newMap[x][y - 1] == 3)
                        {
                            newMap[x][y - 1] = marker;
                            l = 1;
                        }
                        if(y < 24 && newMap[x][y + 1] == 3)
                        {
                            newMap[x][y + 1] = marker;
                            l = 1;
                        }
                    }
                }

                for(x = 36; x >= 0; x--)
                {
                    for(y = 24; y >= 0; y--)
                    {
                        if(newMap[x][y] != marker)
                        {
                            continue;
                        }
                        if(x > 0 && newMap[x - 1][y] == 3)
                        {
                            newMap[x - 1][y] = marker;
                            l = 1;
                        }
                        if(x < 36 && newMap[x + 1][y] == 3)
                        {
                            newMap[x + 1][y] = marker;
                            l = 1;
                        }
                        if(y > 0 && newMap[x][y - 1] == 3)
                        {
                            newMap[x][y - 1] = marker;
                            l = 1;
                        }
                        if(y < 24 && newMap[x][y + 1] == 3)
                        {
                            newMap[x][y + 1] = marker;
                            l = 1;
                        }
                    }
                }
            }
            
            for(x = 0; x < 37; x++)
            {
                for(y = 0; y < 25; y++)
                {
                    if(newMap[x][y] == marker)
                    {
                        // Converting right after each fill frees the marker value for the next
                        // attempt.
                        newMap[x][y] = (byte)(marker - 50);
                    }
                }
            }
        }

        // Ten tries, each with 3 chances in 10 of filling a whole lattice cell with a passable
        // block: value 5 for results 0 and 2, value 4 for result 1.
        for(k = 0; k < 10; k++)
        {
            int blockValue = -1;
            switch(random.nextInt(10))
            {
            case 0:  
                blockValue = 5;
                break;
                
            case 1: 
                blockValue = 4;
                break;
                
            case 2: 
                blockValue = 5;
                break;
            }
            
            if(blockValue < 0)
            {
                continue;
            }
            
            // Cell corners are x 1..33 and y 1..17 in steps of 4. y never reaches 21, so the
            // bottom row of cells, including the start cell at tiles 1..3 by 21..23, is never
            // filled.
            x = 1 + 4 * random.nextInt(9);
            y = 1 + 4 * random.nextInt(5);
            
            for(i1 = 0; i1 < 3; i1++)
            {
                for(int j2 = 0; j2 < 3; j2++)
                {
                    newMap[x + j2][y + i1] = (byte)blockValue;
                }
            }
        }

        // Publish the new map and reset player and flame state
        map = newMap;
        // (3, 117) puts the footprint on tiles 1..3 by 21..23. movePlayer derives i1 = (3 + 18) /
        // 6 - 2 = 1 and j1 = (117 + 12) / 6 = 21, both exactly aligned.
        playerX = 3;
        playerY = 117;
        // For this start, tileY is 117 / 6 + 3 = 22 and tileX is 3 / 6 + 2 = 2.
        tileY = playerY / 6 + 3;
        tileX = playerX / 6 + 2;
        
        // Restarts the flame scan at the first position of phase 0 with no tiles counted.
        flameProgress = 0;
        wipePhase = 0;        
        wipeX = wipeY = 0;
        
        // The extra bomb range is 2*level capped at 16, so bombCount is 4 plus nextInt of
        // 10..26. With nextInt(n) below n it stays under the 100 bomb slots.
        int extraBombs = level << 1;
        if(extraBombs > 16)
        {
            extraBombs = 16;
        }
        
        bombCount = 4 + random.nextInt(10 + extraBombs);
        for(int i2 = 0; i2 < bombCount; i2++)
        {
            // Starting at (0,0), which is always 1, forces at least one random pick. Picks repeat
            // until the tile is empty and differs from every earlier bomb. Positions fall in
            // 1..35 by 1..23, so the neighbour checks in paint stay inside the map.
            bombX[i2] = bombY[i2] = 0;
            
            // bombState is written only inside the random pick, which the non-zero (0,0) start
            // guarantees runs at least once.
            while(map[bombX[i2]][bombY[i2]] != 0) 
            {
                boolean taken = true;
                while(taken) 
                {
                    bombX[i2] = 1 + random.nextInt(35);
                    bombY[i2] = 1 + random.nextInt(23);
                    bombState[i2] = 0;
                    taken = false;
                    for(i1 = 0; i1 < i2; i1++) 
                    {
                        if(bombX[i1] == bombX[i2] && bombY[i1] == bombY[i2])
                        {
                            taken = true;
                        }
                    }
                }
            }
        }

        // Gives 2..5 items, within the 8 item slots.
        itemCount = 2 + random.nextInt(4);
        
        for(int j2 = 0; j2 < itemCount; j2++)
        {
            itemX[j2] = itemY[j2] = 0;
            
            while(map[itemX[j2]][itemY[j2]] != 0)
            {
                boolean taken = true;
                
                while(taken)
                {
                    itemX[j2] = 1 + random.nextInt(35);
                    itemY[j2] = 1 + random.nextInt(23);
                    // Each item gets a type 0..3, redrawn together with its position on every
                    // retry.
                    itemType[j2] = random.nextInt(4);
                    taken = false;
                    
                    // Earlier items are checked inside the bomb loop. That covers all of them
                    // because j2 is at most 4 and bombCount is at least 4, given nextInt(n) below
                    // n.
                    for(i1 = 0; i1 < bombCount; i1++)
                    {
                        if(i1 < j2 && itemX[i1] == itemX[j2] && itemY[i1] == itemY[j2])
                        {
                            taken = true;
                        }
                        
                        if(bombX[i1] == itemX[j2] && bombY[i1] == itemY[j2])
                        {
                            taken = true;
                        }
                    }
                }
            }
        }
        // State 10 makes the next paint draw this map into the buffer and create bufferGraphics.
        state = 10;
    }

    /**
     * Draws the whole map into the given Graphics, normally bufferGraphics. A 16-pixel background
     * goes across the clip first, then one 6x6 sprite per tile by value. Tiles of 0 or any
     * negative value show only the background. Wall values 2 and 3 take their sprite from
     * tileIndex so joined walls connect visually.
     */
    public final void drawMap(Graphics graphics)
    {
        byte[][] tiles = map;
        int y, x;
        
        // Steps by 16 until the clip is covered. On a fresh 222x150 buffer that is 14 by 10
        // sprites, with the last row and column partly clipped.
        for(y = 0; y < graphics.getClipHeight(); y += 16)
        {
            for(x = 0; x < graphics.getClipWidth(); x += 16)
            {
                backgroundSprite.draw(graphics, x, y);
            }
        }

        for(y = 0; y < 25; y++)
        {
            for(x = 0; x < 37; x++)
            {
                switch(tiles[x][y])
                {
                case 1: 
                    tileSprites[0].draw(graphics, x * 6, y * 6);
                    break;
                   
                case 2:
                    softBlockSprites[tileIndex(x, y, tiles)].draw(graphics, x * 6, y * 6);
                    break;
                    
                case 3:
                    hardBlockSprites[tileIndex(x, y, tiles)].draw(graphics, x * 6, y * 6);
                    break;
                   
                case 4: 
                    tileSprites[3].draw(graphics, x * 6, y * 6);
                    break;
                   
                case 5: 
                    tileSprites[4].draw(graphics, x * 6, y * 6);
                    break;
                    
                }
            }
        }

        // hudIcon at (199, 7) lies inside tiles 33..35 by 1..3, the cell where movePlayer sets
        // levelComplete.
        graphics.setClip(0, 0, 222, 150);
        hudIcon.draw(graphics, 199, 7);
    }
 
    // Determine tile variant based on neighbors
    private int tileIndex(int x, int y, byte[][] tiles)
    {
        // Bits are 1 above, 2 below, 4 left and 8 right, set for any non-zero neighbour, including
        // burning or passable tiles. Positions outside the map count as empty. For example,
        // neighbours above and to the right give 1 | 8 = 9, which selects sprite slot 6.
        int neighbors = 0;

        if(y > 0 && tiles[x][y - 1] != 0)
        {
            neighbors = 1;
        }
        
        if(y < 24 && tiles[x][y + 1] != 0)
        {
            neighbors |= 2;
        }
        
        if(x > 0 && tiles[x - 1][y] != 0)
        {
            neighbors |= 4;
        }
        
        if(x < 36 && tiles[x + 1][y] != 0)
        {
            neighbors |= 8;
        }
        
        // Maps each of the 16 neighbour patterns to a slot laid out in loadSprites. An isolated
        // tile (0) uses slot 14 and a fully surrounded one (15) uses slot 15.
        switch(neighbors)
        {
        default:
            return 0;
            
        case 0:
            return 14;
            
        case 1:
            return 2;

        case 2:
            return 0;

        case 3:
            return 12;

        case 4:
            return 3;

        case 5:
            return 7;

        case 6:
            return 4;

        case 7:
            return 11;

        case 8:
            return 1;

        case 9:
            return 6;

        case 10:
            return 5;

        case 11:
            return 9;

        case 12:
            return 13;

        case 13:
            return 10;

        case 14:
            return 8;

        case 15:
            return 15;
        }
    }

    // ------------------------------------------------------------------
    // Per-state rendering
    // ------------------------------------------------------------------
    public final void paint(Graphics graphics)
    {
        // Skip drawing while the timer is not running
        if(!gameTimer.running)
        {
            return;
        }
        // The bottom 10 pixels are a HUD band, so the play area height is the screen height minus
        // 10.
        int i1 = getWidth();
        int j1 = getHeight() - 10;
        // k and l centre the 222x150 buffer when the screen is larger and are clamped to 0 when it
        // is smaller. A 176x208 screen gives k = (176 - 222) >> 1 = -23, clamped to 0, and l =
        // (198 - 150) >> 1 = 24.
        int k = i1 - 222 >> 1;
        int l = j1 - 150 >> 1;
        
        if(k < 0)
        {
            k = 0;
        }
        if(l < 0)
        {
            l = 0;
        }

        switch(state)
        {
        case 1:
            drawMenu(graphics);
            break;

        case 2:
            // Render gameplay viewport with bottom HUD band
            int i2 = (i1 >> 1) - 12;
            int j2 = (j1 >> 1) - 12;
            graphics.setClip(0, 0, i1, j1);
            int i = k;
            int j = l;
            // With width 176 (i2 = 76) and playerX 100, i = 76 - 100 = -24, which puts the player
            // at screen x 76. From playerX 122 on, i is pinned at 176 - 222 = -46, so the buffer's
            // right edge meets the screen edge.
            if(playerX > i2)
            {
                if(playerX < 222 - i2 - 24)
                {
                    i = (i2 - playerX) + k;
                }
                else
                {
                    i = i1 - 222 - k;
                }
            }
            // On screens taller than the buffer the middle branch never runs. With height 208 (j2
            // = 87), the bound 150 - 87 - 24 = 39 is below j2, and the else branch gives 198 - 150
            // - 24 = 24, the same as l.
            if(playerY > j2)
            {
                if(playerY < 150 - j2 - 24)
                {
                    j = (j2 - playerY) + l;
                }
                else
                {
                    j = j1 - 150 - l;
                }
            }
            
            if(shakeAmount > 0)
            {
                // The low two bits of shakeAmount pick one of four jitter directions, so
                // successive frames of a decaying shake swing differently. The screen is cleared
                // to black first so the strip the shifted buffer no longer covers doesn't keep old
                // pixels.
                switch(shakeAmount & 3)
                {
                case 0:
                    i -= shakeAmount;
                    j -= shakeAmount;
                    break;

                case 1:
                    i += shakeAmount;
                    j += shakeAmount;
                    break;

                case 2:
                    i -= shakeAmount - 1;
                    j += shakeAmount + 1;
                    break;

                case 3:
                    i += shakeAmount + 1;
                    j -= shakeAmount - 1;
                    break;
                }
                graphics.setColor(0x0);
                graphics.fillRect(0, 0, i1, j1);
            }
            
            // Flames advance inside the buffer before it is copied, so this frame already shows
            // their new colours.
            drawFlames(bufferGraphics);
            graphics.drawImage(buffer, i, j, Graphics.TOP | Graphics.LEFT);
            
            // fpsCounter counts play frames and drops back to 0 once more than a second has passed
            // since fpsTimestamp.
            fpsCounter++;
            
            if(fpsTimestamp + 1000L < System.currentTimeMillis())
            {
                fpsCounter = 0;
                fpsTimestamp = System.currentTimeMillis();
            }
            
            int l2 = 0;
            // The walking row offset runs 0, 4, 8, 4, changing every two frames. A negative
            // lastMove pins it to 4, the standing pose.
            switch(frameCounter >> 1 & 3)
            {
            case 0:
                l2 = 0;
                break;

            case 1:
                l2 = 4;
                break;

            case 2:
                l2 = 8;
                break;

            case 3:
                l2 = 4;
                break;
            }
            
            if(lastMove < 0)
            {
                l2 = 4;
            }
            
            if(!(levelComplete | playerDead))
            {
                // The yellow outline is drawn only when bit 2 of frameCounter is clear, so it
                // blinks every four frames. With the player aligned at (3, 117) it starts at pixel
                // (6, 126), tile (1, 21), and its 17x17 size spans the 18-pixel, three-tile
                // footprint.
                switch(frameCounter & 4)
                {
                case 0:
                    graphics.setColor(0xffff00);
                    graphics.drawRect(playerX + i + 3, playerY + j + 9, 17, 17);
                    break;
                   
                case 4: 
                    break;
                }
            }
            
            for(int k2 = 0; k2 < itemCount; k2++)
            {
                int k3 = -1;
                
                // Collected items have type -1, which leaves k3 at -1 so nothing is drawn.
                switch(itemType[k2])
                {
                case 0: 
                    k3 = 5;
                    break;
                   
                case 1: 
                    k3 = 7;
                    break;
                
                case 2: 
                    k3 = 8;
                    break;
                   
                case 3: 
                    k3 = 6;
                    break;
                }
                if(k3 >= 0)
                {
                    tileSprites[k3].draw(graphics, itemX[k2] * 6 + i, itemY[k2] * 6 + j);
                }
            }
            
            for(int k1 = 0; k1 < bombCount; k1++)
            {
                // Bombs in state -1, whether picked up or exploded, are skipped.
                switch(bombState[k1])
                {
                case 0: 
                    tileSprites[2].draw(graphics, bombX[k1] * 6 + i, bombY[k1] * 6 + j);
                    break;
                
                case 1: 
                    tileSprites[1].draw(graphics, bombX[k1] * 6 + i, bombY[k1] * 6 + j);
                    break;
                 
                }
            }
            
            // While invincibleTimer is non-zero the sprite is drawn only on even frames, so it
            // flickers.
            if(!(levelComplete | playerDead) && (invincibleTimer == 0 || (frameCounter & 1) == 0))
            {
                playerSprites[playerIndex][facing | l2].draw(graphics, playerX + i, (playerY + j) - 6);
            }
            
            if(playerDead)
            {
                // The dying pose shows while deathCountdown is positive, one count per painted
                // frame, and the dead pose after that.
                if(deathCountdown > 0)
                {
                    deathCountdown--;
                    dyingSprite.draw(graphics, playerX + i, (playerY + j) - 6 + 8);
                }
                else
                {
                    deadSprite.draw(graphics, playerX + i, (playerY + j) - 6 + 20);
                }
            }

            // Widens the clip to include the HUD band drawn below.
            graphics.setClip(0, 0, i1, j1 + 10);
            bufferGraphics.setColor(0xffffff);
            // One white pixel at the sprite centre goes into the persistent buffer, leaving a
            // dotted path of where the player has been until fire or a redraw covers it.
            bufferGraphics.drawLine(playerX + 12, playerY + 18, playerX + 12, playerY + 18);
            
            for(int l1 = 0; l1 < bombCount; l1++)
            {
                // A bomb with fire anywhere in the 3x3 around it explodes once and is retired to
                // -1. The ±1 lookups stay in bounds because bombs are placed in 1..35 by 1..23.
                if(bombState[l1] != -1)
                {
                    boolean flag2 = false;
                    
                    if(map[bombX[l1]][bombY[l1]] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(map[bombX[l1] - 1][bombY[l1]] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(map[bombX[l1] + 1][bombY[l1]] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(map[bombX[l1]][bombY[l1] + 1] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(map[bombX[l1]][bombY[l1] - 1] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(map[bombX[l1] - 1][bombY[l1] - 1] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(map[bombX[l1] + 1][bombY[l1] - 1] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(map[bombX[l1] - 1][bombY[l1] + 1] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(map[bombX[l1] + 1][bombY[l1] + 1] < 0)
                    {
                        flag2 = true;
                    }
                    
                    if(flag2)
                    {
                        // The blast radius is drawn from l3..i4. Level 0 always gives 4, level 1
                        // gives 3..5, and level 2 and above give 2..6.
                        int l3 = 3 - level + 1;
                        int i4 = 3 + level + 1;
                        
                        if(l3 < 2)
                        {
                            l3 = 2;
                        }
                        if(i4 > 6)
                        {
                            i4 = 6;
                        }
                        // explode paints into the buffer after it was already copied this frame,
                        // so the blast first shows on the next paint. Setting the bomb to -1 right
                        // after stops a second explosion on later frames.
                        explode(l3 + random.nextInt((i4 - l3) + 1), bombX[l1], bombY[l1], bufferGraphics);
                        bombState[l1] = -1;
                    }
                }
            }
            
            graphics.setColor(0);
            // Clears the HUD band before drawing bomb icons and timer bars into it.
            graphics.fillRect(0, j1, i1, 10);
            
            for(int l3 = 0; l3 < bombsInHand; l3++)
            {
                // Icons sit 7 pixels apart. The icon at index playerMaxBombs - 1, the last slot
                // the cap allows, uses tileSprites[1] instead of [2], so a full hand shows a
                // different final icon.
                if(l3 == playerMaxBombs[playerIndex] - 1)
                {
                    tileSprites[1].draw(graphics, 1 + 7 * l3, j1 + 1);
                }
                else
                {
                    tileSprites[2].draw(graphics, 1 + 7 * l3, j1 + 1);
                }
            }
            
            // The timers tick down here, once per painted play frame, so they stop while paused.
            // Each bar is half the remaining count wide, for example 100 gives 50 pixels, and the
            // three bars sit 2, 4 and 6 pixels into the band.
            if(powerTimer > 0)
            {
                powerTimer--;
                graphics.setColor(0xffff);
                graphics.fillRect(64, j1 + 2, powerTimer >> 1, 2);
            }
            
            if(invincibleTimer > 0)
            {
                invincibleTimer--;
                graphics.setColor(0xff0000);
                graphics.fillRect(64, j1 + 4, invincibleTimer >> 1, 2);
            }
            
            if(speedTimer > 0)
            {
                speedTimer--;
                graphics.setColor(0xff00);
                graphics.fillRect(64, j1 + 6, speedTimer >> 1, 2);
            }
            
            break;

        case 10:
            // Creates bufferGraphics, which state 2 relies on, then clears the screen and draws
            // the whole map once. Later changes reach the buffer only through explode, drawFlames
            // and the trail pixel.
            bufferGraphics = buffer.getGraphics();
            // Clear the screen and draw the new map into the buffer
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            drawMap(bufferGraphics);
            break;

        case 11:
            // States 11 to 13 only show the buffer shifted by scrollX and scrollY plus the
            // centring offsets, clipped above the HUD band.
            graphics.setClip(0, 0, getWidth(), getHeight() - 10);
            graphics.drawImage(buffer, -scrollX + k, -scrollY + l, Graphics.TOP | Graphics.LEFT);
            break;

        case 12:
            graphics.setClip(0, 0, getWidth(), getHeight() - 10);
            graphics.drawImage(buffer, -scrollX + k, -scrollY + l, Graphics.TOP | Graphics.LEFT);
            break;

        case 13:
            graphics.setClip(0, 0, getWidth(), getHeight() - 10);
            graphics.drawImage(buffer, -scrollX + k, -scrollY + l, Graphics.TOP | Graphics.LEFT);
            break;

        case 14:
            // States 14 and 16 draw the same summary text. It is drawn over whatever is already on
            // screen, since nothing is cleared first.
            drawEndScreen(graphics);
            break;
            		
        case 16:        	
        	drawEndScreen(graphics);
            break;

        case 18:
            // Only the HUD band is redrawn, so the last play frame stays visible above the PAUSE
            // label.
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0x0);
            graphics.fillRect(0, j1, getWidth(), 10);
            drawText("PAUSE", graphics, i1 >> 1, j1, Font.SIZE_SMALL, Graphics.TOP | Graphics.HCENTER);
            break;
        }
        return;
    }

    /**
     * paint updates these two fields on each play frame.
     */
    public int fpsCounter = 0;
    public long fpsTimestamp = 0L;

    // ------------------------------------------------------------------
    // Explosion / blast radius logic
    // ------------------------------------------------------------------
    public final void explode(int expRadius, int centerX, int centerY, Graphics graphics)
    {
        // The shake lasts as many frames as the radius, since advanceFrame lowers it by one per
        // frame.
        shakeAmount = expRadius;
        graphics.setColor(0xffff00);

        // Scan the bounding square and set fire to tiles inside the circle
        for(int y = -expRadius + centerY; y < (expRadius + centerY) + 1; y++)
        {
            int x = -expRadius + centerX;
            
            for(; x < (expRadius + centerX) + 1; x++)
            {
                if(x >= 0 && y >= 0 && x <= 36 && y <= 24)
                {
                    boolean flag = false;
                    
                    int distanceX = x - centerX;
                    int distanceY = y - centerY;
                    
                    // The test is a strict < r * r. Radius 2 covers only the 3x3 square around the
                    // centre (diagonals give 2 < 4, straight offsets of 2 give 4), and radius 4
                    // includes (2, 3) at 13 but not (0, 4) or (3, 3).
                    if(distanceX * distanceX + distanceY * distanceY < expRadius * expRadius)
                    {
                        flag = true;
                    }
                    
                    if(flag)
                    {
                        // Masking with 0x2c keeps only the bits worth 4, 8 and 32, so the tile
                        // starts at -16 minus 0, 4, 8, 12, 32, 36, 40 or 44. drawFlames adds 1 per
                        // visit, so it burns for 16 to 60 visits. Every tile in the circle is
                        // overwritten, walls and border included.
                        map[x][y] = (byte)(-(16 + (random.nextInt() & 0x2c)));
                        
                        if(playerDead || levelComplete)
                        {
                            // After death or level completion every blast tile starts at -4 and
                            // burns out in four visits.
                            map[x][y] = -4;
                        }
                        // Each tile in the circle is painted yellow straight into the buffer.
                        graphics.fillRect(x * 6, y * 6, 6, 6);
                    }
                }
            }
        }
        return;
    }

    /**
     * Moves the player in dir (0 up, 1 right, 2 down, 3 left, negative to stand still), sliding
     * around wall corners. It also picks up bombs and items, marks the trail, detects the exit
     * cell and checks fire contact. Every tile test uses the footprint position from the start of
     * the call, before the pixel steps.
     */
    public final void movePlayer(int dir)
    {
        if(levelComplete | playerDead)
        {
            return;
        }
        
        // Adding 18 keeps the numerators positive over the clamped range (playerX >= -3, playerY
        // >= -9), so integer division floors instead of rounding toward zero. The 3 tiles this
        // adds to i and k are taken off again below.
        playerX += 18;
        playerY += 18;
        
        int i = (playerX - 3 + 3) / 6;
        // j and l are pixel offsets from alignment in -3..2, and 0 means the coordinate is 3 more
        // than a multiple of 6. For example, playerX 5 gives i = 23 / 6 = 3 and j = 23 - 21 = 2.
        int j = playerX - ((i * 6 + 3));
        int k = (playerY - 9 + 3) / 6;
        int l = playerY - ((k * 6 + 9));
        
        playerX -= 18;
        playerY -= 18;
        i -= 3;
        k -= 3;
        
        // (i1, j1) is the top-left tile of the 3x3 footprint; the start (3, 117) gives (1, 21).
        int i1 = i + 1;
        int j1 = k + 3;
        
        boolean flag = false;
        
        // Sides are ordered up, right, down, left, matching dir. 0 means free, 1 means only the
        // first of the three tiles beyond that side is solid (value 1, 2 or 3), -1 means only the
        // last is, and 2 means the middle one or several are. Values 1 and -1 double as the
        // sidestep direction away from the blocking tile.
        byte collisionMask[] = new byte[4];
        
        // Each side is tested only when the row or column beyond it is inside the map. The clamps
        // below keep i1 in 0..34 and j1 in 0..22, so i1 + 3 and j1 + 3 are read only when they
        // exist.
        if(j1 > 0)
        {
            int k1 = 0;
            
            if(map[i1][j1 - 1] == 2 || map[i1][j1 - 1] == 3 || map[i1][j1 - 1] == 1)
            {
                collisionMask[0] = 1;
                k1++;
            }
            
            if(map[i1 + 1][j1 - 1] == 2 || map[i1 + 1][j1 - 1] == 3 || map[i1 + 1][j1 - 1] == 1)
            {
                collisionMask[0] = 2;
                k1++;
            }
            
            if(map[i1 + 2][j1 - 1] == 2 || map[i1 + 2][j1 - 1] == 3 || map[i1 + 2][j1 - 1] == 1)
            {
                collisionMask[0] = -1;
                k1++;
            }
           
            if(k1 > 1)
            {
                collisionMask[0] = 2;
            }
        }
        
        if(j1 < 22)
        {
            int i5 = 0;
            
            if(map[i1][j1 + 3] == 2 || map[i1][j1 + 3] == 3 || map[i1][j1 + 3] == 1)
            {
                collisionMask[2] = 1;
                i5++;
            }
            
            if(map[i1 + 1][j1 + 3] == 2 || map[i1 + 1][j1 + 3] == 3 || map[i1 + 1][j1 + 3] == 1)
            {
                collisionMask[2] = 2;
                i5++;
            }
            
            if(map[i1 + 2][j1 + 3] == 2 || map[i1 + 2][j1 + 3] == 3 || map[i1 + 2][j1 + 3] == 1)
            {
                collisionMask[2] = -1;
                i5++;
            }
            
            if(i5 > 1)
            {
                collisionMask[2] = 2;
            }
        }
        
        if(i1 > 0)
        {
            int j5 = 0;
            
            if(map[i1 - 1][j1] == 2 || map[i1 - 1][j1] == 3 || map[i1 - 1][j1] == 1)
            {
                collisionMask[3] = 1;
                j5++;
            }
            
            if(map[i1 - 1][j1 + 1] == 2 || map[i1 - 1][j1 + 1] == 3 || map[i1 - 1][j1 + 1] == 1)
            {
                collisionMask[3] = 2;
                j5++;
            }      
            
            if(map[i1 - 1][j1 + 2] == 2 || map[i1 - 1][j1 + 2] == 3 || map[i1 - 1][j1 + 2] == 1)
            {
                collisionMask[3] = -1;
                j5++;
            }
            
            if(j5 > 1)
            {
                collisionMask[3] = 2;
            }
        }
        
        if(i1 < 34)
        {
            int k5 = 0;
            if(map[i1 + 3][j1] == 2 || map[i1 + 3][j1] == 3 || map[i1 + 3][j1] == 1)
            {
                collisionMask[1] = 1;
                k5++;
            }
            
            if(map[i1 + 3][j1 + 1] == 2 || map[i1 + 3][j1 + 1] == 3 || map[i1 + 3][j1 + 1] == 1)
            {
                collisionMask[1] = 2;
                k5++;
            }
            
            if(map[i1 + 3][j1 + 2] == 2 || map[i1 + 3][j1 + 2] == 3 || map[i1 + 3][j1 + 2] == 1)
            {
                collisionMask[1] = -1;
                k5++;
            }
            
            if(k5 > 1)
            {
                collisionMask[1] = 2;
            }
        }
        
        // Pick up what the player overlaps, up to the bomb limit
        for(int l5 = 0; l5 < bombCount; l5++)
        {
            // A bomb counts as overlapped when its tile lies in the footprint. It is taken only
            // in state 0 and while bombsInHand is below the character's cap. It is then set to -1,
            // so it is neither drawn nor exploded later.
            if(i1 >= bombX[l5] - 2 && i1 <= bombX[l5] && j1 >= bombY[l5] - 2 && j1 <= bombY[l5] && bombState[l5] == 0 && bombsInHand < playerMaxBombs[playerIndex])
            {
                bombState[l5] = -1;
                bombsInHand++;
            }
        }

        // Collect items the player overlaps
        for(int i6 = 0; i6 < itemCount; i6++)
        {
            // Items use the same overlap test as bombs. Any type is collected and then set to -1,
            // so it is neither drawn nor collected again.
            if(i1 >= itemX[i6] - 2 && i1 <= itemX[i6] && j1 >= itemY[i6] - 2 && j1 <= itemY[i6])
            {
                switch(itemType[i6])
                {
                case 0: 
                    score += 10000;
                    break;
                   
                case 1: 
                    // Each timed item restarts its timer at the character's power time rather than
                    // adding to what remains.
                    speedTimer = playerPowerTimes[playerIndex];
                    break;
                    
                case 2: 
                    invincibleTimer = playerPowerTimes[playerIndex];
                    break;
                        
                case 3: 
                    powerTimer = playerPowerTimes[playerIndex];
                    break;
                    
                }
                itemType[i6] = -1;
            }
        }

        // Steps per call depend on player speed against the bit-reversed frame counter
        int speed = ((frameCounter & 1) << 3) + ((frameCounter & 2) << 1) + ((frameCounter & 4) >> 1) + ((frameCounter & 8) >> 3);
        // speed is the low four bits of frameCounter reversed, so it takes each value 0..15 once
        // per 16 frames. Two steps happen when playerSpeeds exceeds it: speed 10 gives 10 double
        // and 6 single steps, 26 pixels per 16 calls. The reversal spreads the double steps
        // evenly.
        int steps;
        if(playerSpeeds[playerIndex] <= speed)
        {
            steps = 1;
        }
        else
        {
            steps = 2;
        }
        
        // A running speed item forces two steps on every call.
        if(speedTimer > 0)
        {
            steps = 2;
        }
        // A negative dir records standing still for the animation but keeps the previous facing.
        lastMove = dir;
        if(dir >= 0)
        {
            facing = dir;
        }

        // Step in the chosen direction, sliding around block corners
        for(int i7 = 0; i7 < steps; i7++)
        {
            switch(dir)
            {
            case 0: 
                if(collisionMask[dir] == 0)
                {
                    playerY--;
                    break;
                }
                
                // When the side is blocked, a misaligned player still moves one pixel toward it,
                // and l is then zeroed so the second step cannot repeat that. With mask 1 or -1
                // the player slides sideways instead; moving up with only the upper-left tile
                // solid adds 1 to playerX per step.
                if(l != 0)
                {
                    playerY--;
                }
                l = 0;
                if(collisionMask[dir] < 2)
                {
                    playerX += collisionMask[dir];
                    flag = true;
                }
                break;
                
            case 1: 
                if(collisionMask[dir] == 0)
                {
                    playerX++;
                    break;
                }
                
                // Horizontal moves follow the same rule with j and playerY swapped.
                if(j != 0)
                {
                    playerX++;
                }
                j = 0;
                if(collisionMask[dir] < 2)
                {
                    playerY += collisionMask[dir];
                    flag = true;
                }
                break;
                
            case 2: 
                if(collisionMask[dir] == 0)
                {
                    playerY++;
                    break;
                }
                if(l != 0)
                {
                    playerY++;
                }
                l = 0;
                if(collisionMask[dir] < 2)
                {
                    playerX += collisionMask[dir];
                    flag = true;
                }
                break;
                
            case 3: 
                if(collisionMask[dir] == 0)
                {
                    playerX--;
                    break;
                }
                if(j != 0)
                {
                    playerX--;
                }
                j = 0;
                if(collisionMask[dir] < 2)
                {
                    playerY += collisionMask[dir];
                    flag = true;
                }
                break;
            }
            
            // The clamps keep the next call's footprint inside the map; for example, playerX 201
            // gives (201 + 18) / 6 - 2 = 34, so i1 + 2 is at most column 36.
            if(playerY < -9)
            {
                playerY = -9;
            }
            if(playerY >= 124)
            {
                playerY = 123;
            }
            if(playerX < -3)
            {
                playerX = -3;
            }
            if(playerX >= 202)
            {
                playerX = 201;
            }
        }

        // Mark the tile under the player
        if(map[i1 + 1][j1 + 1] >= 0)
        {
            // The centre footprint tile becomes 5 unless it is burning. Fire spreads through value
            // 5, so the player's path carries flames.
            map[i1 + 1][j1 + 1] = 5;
        }
        
        // Without a sidestep, a vertical move nudges playerX one pixel toward alignment and a
        // horizontal move nudges playerY, so the player drifts into the centre of the lane.
        if(!flag)
        {
            if(dir == 0 || dir == 2)
            {
                if(j < 0)
                {
                    playerX++;
                }
                if(j > 0)
                {
                    playerX--;
                }
            }
            
            if(dir == 3 || dir == 1)
            {
                if(l < 0)
                {
                    playerY++;
                }
                if(l > 0)
                {
                    playerY--;
                }
            }
        }

        // Reaching the exit tile completes the level
        if(j1 == 1 && i1 == 33)
        {
            // The exit is the cell at tiles 33..35 by 1..3, opposite the start. Once levelComplete
            // is set, later calls return at the first line.
            levelComplete = true;
        }

        // Touching fire kills the player unless invincible
        if(invincibleTimer == 0)
        {
            // The player is dead if any footprint tile, or the tile just past the middle of any
            // side, is burning. This is checked only while not invincible, and the early return at
            // the top means a death is never undone here.
            playerDead = false;
            
            if(map[i1][j1] < 0)
            {
                playerDead = true;
            }
            
            if(map[i1 + 1][j1] < 0)
            {
                playerDead = true;
            }
            
            if(map[i1 + 2][j1] < 0)
            {
                playerDead = true;
            }
            
            if(map[i1][j1 + 1] < 0)
            {
                playerDead = true;
            }
            
            if(map[i1 + 1][j1 + 1] < 0)
            {
                playerDead = true;
            }
            
            if(map[i1 + 2][j1 + 1] < 0)
            {
                playerDead = true;
            }
            
            if(map[i1][j1 + 2] < 0)
            {
                playerDead = true;
            }
            
            if(map[i1 + 1][j1 + 2] < 0)
            {
                playerDead = true;
            }
            if(map[i1 + 2][j1 + 2] < 0)
            {
                playerDead = true;
            }
            
            if(i1 > 0 && map[i1 - 1][j1 + 1] < 0)
            {
                playerDead = true;
            }
            
            if(i1 < 34 && map[i1 + 3][j1 + 1] < 0)
            {
                playerDead = true;
            }
            
            if(j1 > 0 && map[i1 + 1][j1 - 1] < 0)
            {
                playerDead = true;
            }
            
            if(j1 < 22 && map[i1 + 1][j1 + 3] < 0)
            {
                playerDead = true;
            }
        }
    }

    /**
     * Ages burning tiles in the buffer and spreads fire along a scan that resumes where the last
     * call stopped. Each call processes burning tiles until 35 have been counted since the last
     * reset, or until 925 scan positions have been visited. While powerTimer runs, no fire
     * changes.
     */
    public final void drawFlames(Graphics graphics)
    {
        if(powerTimer > 0)
        {
            // While frozen only fuseTimer moves, counting up if positive and snapping to -10 if
            // negative.
            if(fuseTimer > 0)
            {
                fuseTimer++;
            }
            
            if(fuseTimer < 0)
            {
                fuseTimer = -10;
            }
            return;
        }
        
        // 925 is 37 x 25, the cap on scan positions visited in one call.
        int tileCount = 925;
        int i1 = 0;
        int j1 = 0;
        // The starting index comes from the clock's low byte. The index wraps at 256, so
        // random.table must have at least 256 entries.
        int randomTableIndex = (int)(System.currentTimeMillis() & 255L);
        
        // The four phases use offsets (0,0), (1,1), (1,0) and (0,1). With x = 2 * wipeX + offset
        // and y = 2 * wipeY + offset they cover every tile between them; for example, tile (5, 2)
        // comes up in phase 2 at wipeX 2, wipeY 1.
        switch(wipePhase)
        {
        case 0: 
            i1 = 0;
            j1 = 0;
            break;
         
        case 1: 
            i1 = 1;
            j1 = 1;
            break;
        
        case 2: 
            i1 = 1;
            j1 = 0;
            break;
         
        case 3: 
			i1 = 0;
			j1 = 1;
			break;
        }

        // flamesDrawn counts burning tiles handled in this call only, while flameProgress carries
        // over between calls.
        flamesDrawn = 0;
        while(flameProgress < 35)
        {
            int k = random.table[randomTableIndex++];
            randomTableIndex &= 0xff;
            
            // burnRadius is level capped at 10, giving a threshold of 240 + 32 * burnRadius: 240
            // at level 0, 336 at level 3 and 560 from level 10 on. flag decides whether a tile
            // that is still burning spreads on this visit.
            int burnRadius = 10;
            if(level <= 10)
            {
                burnRadius = level;
            }
            
            boolean flag = k < 240 + (burnRadius << 5);
            // After death or level completion every burning tile spreads on every visit.
            if(playerDead || levelComplete)
            {
                flag = true;
            }
            
            // Only burning tiles advance and spread
            if((wipeY << 1) + j1 < 25 && (wipeX << 1) + i1 < 37 && map[(wipeX << 1) + i1][(wipeY << 1) + j1] < 0)
            {
                // Each visit moves the value one step toward 0. The bounds test before this drops
                // positions at column 37 or row 25, which occur when an offset of 1 meets wipeX 18
                // or wipeY 12.
                map[(wipeX << 1) + i1][(wipeY << 1) + j1]++;
                
                // Colour changes only on multiples of 4, so a tile that started at -16 is
                // repainted at -12, -8, -4 and, on reaching 0, black. At 0 the tile is empty floor
                // again, no longer blocks movement, and always spreads.
                switch(map[(wipeX << 1) + i1][(wipeY << 1) + j1])
                {
                case -60: 
                    graphics.setColor(0xffffff);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                
                case -56: 
                    graphics.setColor(0xffff7f);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -52: 
                    graphics.setColor(0xffff00);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -48: 
                    graphics.setColor(0xffcf3f);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -44: 
                    graphics.setColor(0xff7f3f);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -40: 
                    graphics.setColor(0xff3f3f);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                
                case -36: 
                    graphics.setColor(0xffcf00);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                
                case -32: 
                    graphics.setColor(0xff7f00);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -28: 
                    graphics.setColor(0xff3f00);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                
                case -24: 
                    graphics.setColor(0xff0000);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -20: 
                    graphics.setColor(0xcf7f00);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -16: 
                    graphics.setColor(0xcf3f00);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                
                case -12: 
                    graphics.setColor(0xcf0000);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -8: 
                    graphics.setColor(0x7f3f00);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case -4: 
                    graphics.setColor(0x7f0000);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    break;
                    
                case 0: 
                    graphics.setColor(0);
                    graphics.fillRect(((wipeX << 1) + i1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                    flag = true;
                    break;
                }
                
                // Fire spreads to all eight neighbours. Values 2 and 4 become -4 and burn out
                // quickly, while 3 and 5 get a fresh start value from k, drawn from the same set
                // explode uses. Tiles of 0, 1 or already burning are left alone, so empty floor
                // and corner tiles stop fire.
                if(flag)
                {
                    byte newTileValue = (byte)(-(16 + (k & 0x2c)));
                    
                    if(playerDead || levelComplete)
                    {
                        newTileValue = -4;
                    }
                    
                    // Each neighbour is guarded against the map edge, and the diagonal neighbours
                    // sit inside the row guards.
                    if((wipeX << 1) + i1 > 0)
                    {
                        switch(map[((wipeX << 1) + i1) - 1][(wipeY << 1) + j1])
                        {
                        case 2: 
                            map[((wipeX << 1) + i1) - 1][(wipeY << 1) + j1] = -4;
                            graphics.setColor(0xffff00);
                            graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                            break;
                        
                        case 3: 
                            map[((wipeX << 1) + i1) - 1][(wipeY << 1) + j1] = newTileValue;
                            graphics.setColor(0xffff00);
                            graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                            break;
                        
                        case 4: 
                            map[((wipeX << 1) + i1) - 1][(wipeY << 1) + j1] = -4;
                            graphics.setColor(0xffff00);
                            graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                            break;
                        case 5: 
                            map[((wipeX << 1) + i1) - 1][(wipeY << 1) + j1] = newTileValue;
                            graphics.setColor(0xffff00);
                            graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                            break;
                        }
                    }
                    
                    if((wipeX << 1) + i1 < 36)
                    {
                        switch(map[(wipeX << 1) + i1 + 1][(wipeY << 1) + j1])
                        {
                        case 2: 
                            map[(wipeX << 1) + i1 + 1][(wipeY << 1) + j1] = -4;
                            graphics.setColor(0xffff00);
                            graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                            break;
                        
                        case 3:
                            map[(wipeX << 1) + i1 + 1][(wipeY << 1) + j1] = newTileValue;
                            graphics.setColor(0xffff00);
                            graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                            break;
                        
                        case 4:
                            map[(wipeX << 1) + i1 + 1][(wipeY << 1) + j1] = -4;
                            graphics.setColor(0xffff00);
                            graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                            break;
                        
                        case 5:
                            map[(wipeX << 1) + i1 + 1][(wipeY << 1) + j1] = newTileValue;
                            graphics.setColor(0xffff00);
                            graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, ((wipeY << 1) + j1) * 6, 6, 6);
                            break;
                        }
                    }
                    
                    if((wipeY << 1) + j1 > 0)
                    {
                        switch(map[(wipeX << 1) + i1][((wipeY << 1) + j1) - 1])
                        {
                        case 2:
                            map[(wipeX << 1) + i1][((wipeY << 1) + j1) - 1] = -4;
                            graphics.setColor(0xffff00);
                            graphics.fillRect(((wipeX << 1) + i1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                            break;
                        
                        case 3:
                            map[(wipeX << 1) + i1][((wipeY << 1) + j1) - 1] = newTileValue;
                            graphics.setColor(0xffff00);
                            graphics.fillRect(((wipeX << 1) + i1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                            break;
                        
                        case 4:
                            map[(wipeX << 1) + i1][((wipeY << 1) + j1) - 1] = -4;
                            graphics.setColor(0xffff00);
                            graphics.fillRect(((wipeX << 1) + i1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                            break;
                        
                        case 5:
                            map[(wipeX << 1) + i1][((wipeY << 1) + j1) - 1] = newTileValue;
                            graphics.setColor(0xffff00);
                            graphics.fillRect(((wipeX << 1) + i1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                            break;
                        }
                        
                        if((wipeX << 1) + i1 > 0)
                        {
                            switch(map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) - 1])
                            {
                            case 2: 
                                map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) - 1] = -4;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                                break;
                            
                            case 3:
                                map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) - 1] = newTileValue;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                                break;
                            
                            case 4:
                                map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) - 1] = -4;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                                break;
                            
                            case 5:
                                map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) - 1] = newTileValue;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                                break;
                            }
                        }
                        
                        if((wipeX << 1) + i1 < 36)
                        {
                            switch(map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) - 1])
                            {
                            case 2:
                                map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) - 1] = -4;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                                break;
                            
                            case 3:
                                map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) - 1] = newTileValue;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                                break;
                            
                            case 4:
                                map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) - 1] = -4;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                                break;
                            
                            case 5:
                                map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) - 1] = newTileValue;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, (((wipeY << 1) + j1) - 1) * 6, 6, 6);
                                break;
                            }
                        }
                    }
                    
                    if((wipeY << 1) + j1 < 24)
                    {
                        switch(map[(wipeX << 1) + i1][((wipeY << 1) + j1) + 1])
                        {
                        case 2:
                            map[(wipeX << 1) + i1][((wipeY << 1) + j1) + 1] = -4;
                            graphics.setColor(0xffff00);
                            graphics.fillRect(((wipeX << 1) + i1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                            break;
                        
                        case 3:
                            map[(wipeX << 1) + i1][((wipeY << 1) + j1) + 1] = newTileValue;
                            graphics.setColor(0xffff00);
                            graphics.fillRect(((wipeX << 1) + i1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                            break;
                        
                        case 4:
                            map[(wipeX << 1) + i1][((wipeY << 1) + j1) + 1] = -4;
                            graphics.setColor(0xffff00);
                            graphics.fillRect(((wipeX << 1) + i1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                            break;
                        
                        case 5:
                            map[(wipeX << 1) + i1][((wipeY << 1) + j1) + 1] = newTileValue;
                            graphics.setColor(0xffff00);
                            graphics.fillRect(((wipeX << 1) + i1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                            break;
                        }
                        
                        if((wipeX << 1) + i1 > 0)
                        {
                            switch(map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) + 1])
                            {
                            case 2:
                                map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) + 1] = -4;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                                break;
                            
                            case 3:
                                map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) + 1] = newTileValue;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                                break;
                            
                            case 4: 
                                map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) + 1] = -4;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                                break;
                            
                            case 5:
                                map[((wipeX << 1) + i1) - 1][((wipeY << 1) + j1) + 1] = newTileValue;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) - 1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                                break;
                            }
                        }
                        
                        if((wipeX << 1) + i1 < 36)
                        {
                            switch(map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) + 1])
                            {
                            case 2:
                                map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) + 1] = -4;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                                break;
                            
                            case 3:
                                map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) + 1] = newTileValue;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                                break;
                            
                            case 4:
                                map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) + 1] = -4;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                                break;
                            
                            case 5:
                                map[(wipeX << 1) + i1 + 1][((wipeY << 1) + j1) + 1] = newTileValue;
                                graphics.setColor(0xffff00);
                                graphics.fillRect((((wipeX << 1) + i1) + 1) * 6, (((wipeY << 1) + j1) + 1) * 6, 6, 6);
                                break;
                            }
                        }
                    }
                }
                // Only burning tiles count toward the 35-tile budget; empty positions cost only a
                // scan step.
                flameProgress++;
                flamesDrawn++;
            }
            // Advances the scan through wipeX 0..18, then wipeY 0..12, then the next of the four
            // phases. All three fields persist, so the next call continues from here.
            wipeX++;
            if(wipeX > 18)
            {
                wipeX = 0;
                wipeY++;
                if(wipeY > 12)
                {
                    wipeY = 0;
                    wipePhase++;
                    wipePhase &= 3;
                    
                    switch(wipePhase)
                    {
                    case 0:
                        i1 = 0;
                        j1 = 0;
                        break;
                       
                    case 1:
                        i1 = 1;
                        j1 = 1;
                        break;
                       
                    case 2:
                        i1 = 1;
                        j1 = 0;
                        break;
                       
                    case 3:
                        i1 = 0;
                        j1 = 1;
                        break;
                    }
                }
            }
           
            // Stops once 925 positions have been visited, even if fewer than 35 burning tiles were
            // found.
            if(--tileCount == 0)
            {
                break;
            }
        }
        // After 35 tiles the count restarts at 0. A call that hit the position cap first keeps its
        // partial count, so the next call needs fewer tiles to finish.
        if(flameProgress >= 35)
        {
            flameProgress = 0;
        }
        return;
    }

    public final void drawEndScreen(Graphics graphics)
    {
    	// Round or game over summary with score
        if(playerDead)
        {
            // The headline is GAME OVER when playerDead is set and ROUND OVER otherwise.
            drawText("GAME OVER", graphics, graphics.getClipWidth() >> 1, (graphics.getClipHeight() >> 1) - 30, Font.SIZE_LARGE, Graphics.BASELINE | Graphics.HCENTER);
        }
        else
        {
            drawText("ROUND OVER", graphics, graphics.getClipWidth() >> 1, (graphics.getClipHeight() >> 1) - 30, Font.SIZE_LARGE, Graphics.BASELINE | Graphics.HCENTER);
        }

        if(bonusCleared)
        {
            drawText("Burn all bonus: 10000", graphics, graphics.getClipWidth() >> 1, (graphics.getClipHeight() >> 1) - 10, Font.SIZE_SMALL, Graphics.BASELINE | Graphics.HCENTER);
        }
        
        drawText("Score:" + score, graphics, graphics.getClipWidth() >> 1, (graphics.getClipHeight() >> 1) + 20, Font.SIZE_SMALL, Graphics.BASELINE | Graphics.HCENTER);
    }

    // Player select screen
    public final void drawMenu(Graphics graphics)
    {
        // Clears the whole screen, then shows the current playerIndex with its name, an animated
        // sprite and its three stats.
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        int centerX = getWidth() >> 1;
        
        drawText("BOOM", graphics, centerX, 20, Font.SIZE_LARGE, Graphics.BASELINE | Graphics.HCENTER);
        drawText("Player select", graphics, centerX, 33, Font.SIZE_SMALL, Graphics.BASELINE | Graphics.HCENTER);
        
        int frameOffset = 0;

        // Uses the same 0, 4, 8, 4 walking cycle as play, changing every two frames.
        switch(frameCounter >> 1 & 3)
        {
        case 0: 
            frameOffset = 0;
            break;
            
        case 1: 
            frameOffset = 4;
            break;

        case 2: 
            frameOffset = 8;
            break;

        case 3: 
            frameOffset = 4;
            break;
        }

        String name = "";

        // Only indices 0..3 have names; any other index leaves the name empty.
        switch(playerIndex)
        {
        case 0: 
            name = "Alice";
            break;
            
        case 1: 
            name = "Lenny";
            break;
            
        case 2: 
            name = "Bob";
            break;
            
        case 3: 
            name = "Mark";
            break;
        }
        
        drawText(name, graphics, centerX, 47, Font.SIZE_SMALL, Graphics.BASELINE | Graphics.HCENTER);
        // Slot 2 | frameOffset is facing value 2, the direction dir 2 moves (down), in the current
        // walking row.
        playerSprites[playerIndex][0x2 | frameOffset].draw(graphics, centerX - 12, 50);
        
        drawText("Speed:", graphics, centerX, 84, Font.SIZE_SMALL, Graphics.TOP | Graphics.RIGHT);
        drawText("Max bombs:", graphics, centerX, 94, Font.SIZE_SMALL, Graphics.TOP | Graphics.RIGHT);
        drawText("Power time:", graphics, centerX, 104, Font.SIZE_SMALL, Graphics.TOP | Graphics.RIGHT);
        
        graphics.setColor(0xff00);
        // Bar widths scale the stats: speed times 5 (10 gives 50 pixels) and power time halved (80
        // gives 40 pixels).
        graphics.fillRect(centerX + 1, 84, playerSpeeds[playerIndex] * 5, 8);
        
        drawText(Integer.toString(playerMaxBombs[playerIndex]), graphics, centerX + 1, 94, Font.SIZE_SMALL, Graphics.TOP | Graphics.LEFT);
        
        graphics.setColor(0xff00);
        graphics.fillRect(centerX + 1, 104, playerPowerTimes[playerIndex] >> 1, 8);
    }

    // Draw text with a shadow for readability
    public final void drawText(String s, Graphics graphics, int textX, int textY, int size, int anchor)
    {
        // Draws the string twice, first a dark copy one pixel up and left as a shadow, then the
        // lighter main text. The font and lighter colour stay set on graphics afterwards.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size));
        graphics.setColor(0x1f3f7f);
        graphics.drawString(s, textX - 1, textY - 1, anchor);
        graphics.setColor(0x3f7fff);
        graphics.drawString(s, textX, textY, anchor);
    }

    public final void advanceFrame()
    {
        // frameCounter wraps at 256 so its low bits cycle evenly for animation, blinking and the
        // speed pattern.
        frameCounter++;
        frameCounter &= 0xff;
        if(shakeAmount > 0)
        {
            // Each frame lowers the shake by one, so a radius-4 blast shakes for four frames.
            shakeAmount--;
        }
        repaint();
        // serviceRepaints waits until the pending paint has run, so the frame's drawing is
        // finished before this method returns.
        serviceRepaints();
    }
}
