package unnamed;

/**
 * One step of the actor being followed: facing, mode, position and moving flag; all fields public.
 */
public final class ActorEntry {

	public byte facing = 0;
	public int mode = 0;
	public int x = 0;
	public int y = 0;
	public boolean moving = false;

	public ActorEntry(byte facing, int mode, int x, int y, boolean moving) {
		this.facing = facing;
		this.mode = mode;
		this.x = x;
		this.y = y;
		this.moving = moving;
	}
}
