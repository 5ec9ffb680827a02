/*
 * One game object, or a sprite sheet that objects of a type share.
 *
 * new Lie(name) loads a sheet: the image name.png and the frame table name.frm, read through
 * MainCanvas.getRes so a loaded pack is searched first. The table is an unsigned byte frame
 * count, then per frame a short x and short y of the frame in the image, unsigned bytes width,
 * height and foot x (frameOffsets[f][0]), and 12 signed box bytes (hitBoxes[f]): 0-3 the body box
 * x1,y1,x2,y2 facing right, 4-7 the attack box, 8-9 and 10-11 the body and attack x pairs facing
 * left. Side-half boxes are relative to screenX/screenY, shot-half ones to the frame's top left.
 *
 * new Lie() is a pool entry, free while type is 0. init gives it a type, the sheet of that type's
 * template and 24 values, each animation being a first frame and a frame count:
 *  0-1 state 0 stand, 2-3 state 1 walk, 4-5, 6-7, 8-9 states 2, 3, 4 (the attack combo), 10-11
 *  state 5 jump, 12-13 state 6 jump attack, 14-15 state 7 magic attack (also state 14, casting),
 *  16-17 state 8 dash or charge (count 0: the enemy does not charge), 18-19 state 9 hit (also
 *  state 10, knocked back), 20 lyingFrame (states 11 and 12), 21 leftOffset, where the
 *  left-facing frames start, 22-23 shotKind and shotFrame, the bullet animation of an enemy that
 *  shoots (shotFrame 0: it does not shoot).
 * Shot-half objects and bullets pass only their base animation; the rest are 0. duration is the
 * number of ticks each animation frame is held, counted down in frameDelay; Integer.MAX_VALUE
 * holds the first frame for good.
 *
 * Positions and velocities are 16.16 fixed point.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Lie {

    public static Game game;

    public int type, state, frame, animOffset, frameStep, frameDelay, duration;
    public int baseFrame, depthFrames, lyingFrame, leftOffset;
    public int posX, posY, posZ, velX, velY, velZ, baseX, baseY, screenX, screenY;
    public int hp, maxHp, attack, speed, zSpeed, killValue, gemValue;
    public int angle, pitch, delay, stateTimer, comboStep, comboTimer, shotKind, shotFrame;
    public boolean facingRight, locked;
    public Lie target;

    public Sprite[] frames;
    public int[][] frameOffsets;
    public byte[][] hitBoxes;

    /** The first frame and frame count of the animations of states 0 to 9, given to init */
    private int[] values;

    /** Ticks spent standing or walking, which keep one loop between the two */
    private int loopTicks;

    public Lie() {
    }

    public Lie(String name) throws Exception {
        Sprite sheet = new Sprite(name + ".png");
        DataInputStream in = new DataInputStream(MainCanvas.getRes(name + ".frm"));
        int count = in.readUnsignedByte();
        frames = new Sprite[count];
        frameOffsets = new int[count][1];
        hitBoxes = new byte[count][12];
        for (int f = 0; f < count; f++) {
            // A 1 by 1 cell at (x, y), then a cell of that cell, gives the frame at any position.
            Sprite corner = new Sprite(sheet, in.readShort(), in.readShort(), 1, 1);
            int w = in.readUnsignedByte();
            frames[f] = new Sprite(corner, 0, 0, w, in.readUnsignedByte());
            frameOffsets[f][0] = in.readUnsignedByte();
            in.readFully(hitBoxes[f]);
        }
        in.close();
    }

    public static int toInt(int v) {
        return v >> 16;
    }

    public void init(int type, int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9,
            int v10, int v11, int v12, int v13, int v14, int v15, int v16, int v17, int v18, int v19, int v20,
            int v21, int v22, int v23, int duration) {
        this.type = type;
        Lie template = game.getSpriteTemplate(type);
        frames = template.frames;
        frameOffsets = template.frameOffsets;
        hitBoxes = template.hitBoxes;
        values = new int[] {v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10, v11, v12, v13, v14, v15, v16, v17, v18,
                v19};
        lyingFrame = v20;
        leftOffset = v21;
        shotKind = v22;
        shotFrame = v23;
        this.duration = duration;
        posX = posY = posZ = velX = velY = velZ = baseX = baseY = 0;
        hp = maxHp = attack = speed = zSpeed = killValue = gemValue = 0;
        angle = pitch = delay = stateTimer = comboStep = comboTimer = 0;
        baseFrame = depthFrames = 0;
        facingRight = locked = false;
        target = null;
        animOffset = loopTicks = 0;
        frameDelay = duration;
        setState(0);
    }

    public void setStats(int hp, int attack, int speed, int killValue, int gemValue) {
        this.hp = maxHp = hp;
        this.attack = attack;
        this.speed = zSpeed = speed;
        this.killValue = killValue;
        this.gemValue = gemValue;
    }

    /**
     * Sets the state and its animation. Standing and walking (0 and 1) are set again every tick
     * and share one loop; every other state starts its animation over.
     */
    public void setState(int s) {
        int index = s < 10 ? s : s == 14 ? 7 : s == 10 ? 9 : -1;
        int first = index < 0 ? lyingFrame : values[index * 2];
        int count = index < 0 ? 1 : values[index * 2 + 1];
        if (s > 1) {
            animOffset = 0;
            frameDelay = duration;
        } else {
            animOffset = loopTicks / duration % count;
        }
        state = s;
        frame = first;
        frameStep = count;
        if (s == 10) {
            velZ = -MainCanvas.scale(655360);
        } else if (s == 11) {
            stateTimer = 12;
        } else if (s == 12) {
            stateTimer = 20;
        }
    }

    public void setPosition(int x, int y, int z) {
        posX = x << 16;
        posY = y << 16;
        posZ = z << 16;
    }

    public void setWorldPosition(int x, int y, int z) {
        setPosition(x, y, z);
    }

    /** Side half: posX is the middle of the frame, the feet stand at posY, and posZ lifts them. */
    public void updateScreenPosition() {
        screenX = toInt(posX) - Game.cameraX - getWidth() / 2;
        screenY = Game.groundTop + toInt(posY) + toInt(posZ) - getHeight();
    }

    /**
     * Shot half: the offset from the middle of the view shrinks with depth toward the horizon, to
     * a third at depth 160; screenY is the foot point.
     */
    public void project() {
        int scale = (80 << 8) / (80 + Math.max(toInt(posZ), 0));
        screenX = (Game.viewW >> 1) + (toInt(posX) * scale >> 8);
        screenY = Game.skyHeight + ((Game.viewH / 2 - Game.skyHeight + toInt(posY)) * scale >> 8);
    }

    /**
     * Side half, every live object every tick: blinking, the flight of a knocked-down enemy and
     * the animation. Returns false once the dead player has lain his time.
     */
    public boolean tick() {
        if (delay < 0) {
            delay++;
        }
        if (type >= 2 && type <= 12 && (state == 10 || state == 11)) {
            if (state == 10 || posZ < 0 || velZ < 0) {
                // Flies back from the facing direction and bounces once, as the player does.
                posX += facingRight ? -(MainCanvas.scale(6) << 16) : MainCanvas.scale(6) << 16;
                velZ += Game.GRAVITY;
                posZ += velZ;
                if (posZ >= 0) {
                    posZ = 0;
                    if (state == 10) {
                        setState(11);
                        velZ = -MainCanvas.scale(524288);
                    } else {
                        velZ = 0;
                    }
                }
            } else if (--stateTimer <= 0) {
                if (hp == 0) {
                    Game.removeEnemy(this);
                    return true;
                }
                setState(0);
            }
        }
        if (state <= 1) {
            int step = ++loopTicks / duration;
            if (type >= 14 && type <= 16 && step >= frameStep) {
                release();
            } else {
                animOffset = step % frameStep;
            }
        } else if (--frameDelay <= 0) {
            frameDelay = duration;
            if (++animOffset >= frameStep) {
                if (type == 1 && (state == 2 || state == 3 || state == 4 || state == 7)) {
                    comboStep = (comboStep + 1) % 4;
                    setState(0);
                } else if (state >= 2 && state <= 9 && state != 5 && state != 6) {
                    setState(0);
                } else if (state == 14) {
                    animOffset = 0;
                } else {
                    animOffset = frameStep - 1;
                }
            }
        }
        return !(type == 1 && state == 12 && stateTimer == 0);
    }

    /**
     * Side half, each enemy: faces the player, walks to him, attacks in reach, and charges or
     * shoots when level with him at a distance.
     */
    public void think(Lie player) {
        if (state >= 9 && state <= 12) {
            return;
        }
        if (state == 8) {
            posX += (facingRight ? speed * 3 : -speed * 3) << 16;
            return;
        }
        if (state > 1) {
            return;
        }
        facingRight = player.posX > posX;
        int dx = toInt(player.posX) - toInt(posX);
        int dy = toInt(player.posY) - toInt(posY);
        boolean level = dy > -4 && dy < 4;
        if (Math.abs(dx) < 24 + getWidth() / 2 && level) {
            if (Game.randomRange(6) == 0) {
                setState(2);
            }
            return;
        }
        if (level && Math.abs(dx) > 60 && Game.randomRange(20) == 0) {
            if (values[17] > 0) {
                setState(8);
                return;
            }
            if (shotFrame > 0) {
                setState(2);
                game.fireEnemyShot(this);
                return;
            }
        }
        setState(1);
        if (dx > speed) {
            posX += speed << 16;
        } else if (dx < -speed) {
            posX -= speed << 16;
        }
        int y = toInt(posY) + (dy > 0 ? Math.min(dy, speed) : Math.max(dy, -speed));
        posY = Math.max(0, Math.min(y, Game.fieldHeight)) << 16;
    }

    /**
     * Side half: an enemy bullet (target the player) moves by velX, magic (no target) flies in
     * its facing direction; either is removed once it has left the view.
     */
    public void updateProjectile(Lie target) {
        if (target == null) {
            posX += facingRight ? 12 << 16 : -12 << 16;
        } else {
            posX += velX;
        }
        int x = toInt(posX) - Game.cameraX;
        if (x < -getWidth() || x > Game.viewW + getWidth()) {
            if (target == null) {
                Game.removeMagic(this);
            } else {
                Game.removeEnemyShot(this);
            }
        }
    }

    /** Shot half: moves by the velocity; type 27 circles its base point; enemies fire now and then. */
    public void move() {
        posX += velX;
        posY += velY;
        posZ += velZ;
        if (type == 27) {
            angle = angle + 8 & 0xff;
            posX = baseX + sine(angle + 64) * 32 * 256;
            posY = baseY + sine(angle) * 32 * 256;
        }
        if (type >= 24 && type <= 28 && posZ > 0 && Game.randomRange(40) == 0) {
            game.fireAimedShot(this, type - 24);
        }
    }

    private static int sine(int a) {
        a &= 0xff;
        return a < 128 ? Game.sinTable[a] : -Game.sinTable[a - 128];
    }

    public void refreshVelocity() {
        Game.setAngleVelocity(this, Game.getAngle(this, Game.player), speed);
    }

    /**
     * Shot half, every live object every tick: steps the animation in animOffset. A pose past the
     * animation returns to 0 when its frameDelay runs out, and the effects end with theirs.
     */
    public void advanceFrame() {
        if (--frameDelay <= 0) {
            frameDelay = duration;
            if (++animOffset >= frameStep) {
                if (type == 23 || type == 29 || type == 30 || type == 36) {
                    release();
                } else {
                    animOffset = 0;
                }
            }
        }
    }

    public void release() {
        type = 0;
        locked = false;
        target = null;
    }

    public void drawFrame(Graphics g, int f, int x, int y) {
        frames[f].draw(g, x, y);
    }

    public int frameWidth(int f) {
        return frames[f].width;
    }

    public int frameHeight(int f) {
        return frames[f].height;
    }

    public int getWidth() {
        return frames[frame + animOffset].width;
    }

    public int getHeight() {
        return frames[frame + animOffset].height;
    }
}
