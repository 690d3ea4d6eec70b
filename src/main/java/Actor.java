/**
 * Base class holding shared actor state. The STATE_ values are used as state codes.
 */
public abstract class Actor {

	public static final byte STATE_IDLE = 0;
	public static final byte STATE_WALK = 1;
	public static final byte STATE_JUMP = 2;
	public static final byte STATE_FALL = 3;

	public static final byte STATE_HURT = 4;
	public static final byte STATE_ATTACK = 5;
	public static final byte STATE_DEAD = 6;
	public static final byte STATE_SPAWN = 7;

	public static final byte STATE_CLIMB = 9;
	public static final byte STATE_PUSH = 10;
	public static final byte STATE_GRAB = 11;
	public static final byte STATE_CROUCH = 12;
	public static final byte STATE_SWIM = 13;
	public static final byte STATE_STUNNED = 14;
	public static final byte STATE_FLY = 15;

	public static final byte STATE_LAND = 17;
	public static final byte STATE_TURN = 18;
	public static final byte STATE_BOUNCE = 19;
	public static final byte STATE_WAIT = 20;
	public static final byte STATE_RUN = 21;
	public static final byte STATE_SLIDE = 22;
	public static final byte STATE_EXIT = 23;
	/**
	 * STATE_ENTER has the same value as STATE_EXIT (23), so the two states cannot be told apart.
	 */
	public static final byte STATE_ENTER = 23;

	public static final byte STATE_HIT = 24;
	public static final byte STATE_KNOCK = 25;
	public static final byte STATE_FROZEN = 28;
	public static final byte STATE_WARP = 29;
	public static final byte STATE_SHOOT = 30;
	public static final byte STATE_PAUSE = 35;

	public static final byte STATE_SIGNAL = 36;
	public static final byte STATE_TALK = 37;
	public static final byte STATE_TRADE = 38;
	public static final byte STATE_REST = 39;
	public static final byte STATE_SCAN = 40;
	public static final byte STATE_LOCK = 41;

	/**
	 * STATE_UNLOCK has the same value as STATE_LOCK (41), so comparisons cannot tell these two
	 * apart.
	 */
	public static final byte STATE_UNLOCK = 41;

	public byte state;
	public int originX, originY;
	public int width, height;
	public int widthHint;

	public int frameIndex;
	public int spriteIndex;
	public int hitboxLeft, hitboxTop, hitboxRight, hitboxBottom;
	public int level = 1;

	public int hitPoints, maxHitPoints;
	public int accelerationX, energy;
	public int maxEnergy, attack;
	public int resistChance;
	public int defense, experience;
	public int experienceNeeded;
	public boolean facingLeft;

	public byte priority;
	public int zOrder;
	public short spawnX;
	public int spawnY;
	public short damage;
	public byte team;

	public int patrolLength;
}
