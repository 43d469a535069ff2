package unnamed;

/**
 * Plain mutable record for one placed actor; all fields public.
 */
public final class ActorEntry {

	public byte kind = 0;
	public int index = 0;
	public int x = 0;
	public int y = 0;
	public boolean visible = false;

	public ActorEntry(byte kind, int index, int x, int y, boolean visible) {
		this.kind = kind;
		this.index = index;
		this.x = x;
		this.y = y;
		this.visible = visible;
	}
}
