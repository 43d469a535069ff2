/*
 * Groups four GateTile actors into one 2x2 block that is pushed as a unit. The constructor places
 * them at (x, y), (x, y+1), (x-1, y+1) and (x-1, y), passes each a third argument of 0 to 3, calls
 * onEnter on each and registers all four with the ActorRegistry. push moves all four only when
 * every one can move, setFacing turns them together, and only the top-right tile carries the hint
 * that setActive shows.
 */
package unnamed;

public final class QuadBlock {

    /**
     * Each position is {x, y} and is passed to the GateTile at the matching corner.
     */
    private short[] topLeftPos = new short[2];
    private short[] topRightPos = new short[2];
    private short[] bottomLeftPos = new short[2];
    private short[] bottomRightPos = new short[2];
    GateTile topLeftCell;
    private GateTile topRightCell;
    private GateTile bottomLeftCell;
    private GateTile bottomRightCell;

    /**
     * For (5, 8) the tiles land at (5, 8), (5, 9), (4, 9) and (4, 8).
     */
    public QuadBlock(short x, short y) {
        this.topLeftPos[0] = x;
        this.topLeftPos[1] = y;
        this.topRightPos[0] = x;
        this.topRightPos[1] = (short) (y + 1);
        this.bottomLeftPos[0] = (short) (x - 1);
        this.bottomLeftPos[1] = (short) (y + 1);
        this.bottomRightPos[0] = (short) (x - 1);
        this.bottomRightPos[1] = y;
        this.topLeftCell = new GateTile(this.topLeftPos[0], this.topLeftPos[1], (short) 0);
        this.topRightCell = new GateTile(this.topRightPos[0], this.topRightPos[1], (short) 1);
        this.bottomLeftCell = new GateTile(this.bottomLeftPos[0], this.bottomLeftPos[1], (short) 2);
        this.bottomRightCell = new GateTile(this.bottomRightPos[0], this.bottomRightPos[1], (short) 3);
        this.topLeftCell.onEnter();
        this.topRightCell.onEnter();
        this.bottomLeftCell.onEnter();
        this.bottomRightCell.onEnter();
        ActorRegistry.getInstance().register(this.topLeftCell);
        ActorRegistry.getInstance().register(this.topRightCell);
        ActorRegistry.getInstance().register(this.bottomLeftCell);
        ActorRegistry.getInstance().register(this.bottomRightCell);
    }

    public final void setFacing(byte facing) {
        this.topLeftCell.setFacing(facing);
        this.topRightCell.setFacing(facing);
        this.bottomLeftCell.setFacing(facing);
        this.bottomRightCell.setFacing(facing);
    }

    public final void push() {
        // The hint is cleared on every push attempt, even one that is blocked.
        this.topRightCell.setHintShown(false);
        // A push is all-or-nothing: if any tile cannot move, none of the four changes.
        if ((this.topLeftCell.canMove() && this.topRightCell.canMove() && this.bottomLeftCell.canMove() && this.bottomRightCell.canMove())) {
            this.topLeftCell.setActivated(false);
            this.topRightCell.setActivated(false);
            this.bottomLeftCell.setActivated(false);
            this.bottomRightCell.setActivated(false);
            this.topLeftCell.markTile();
            this.topRightCell.markTile();
            this.bottomLeftCell.markTile();
            this.bottomRightCell.markTile();
            this.topLeftCell.setMode(1);
            this.topRightCell.setMode(1);
            this.bottomLeftCell.setMode(1);
            this.bottomRightCell.setMode(1);
        }
    }

    public final void setActive(boolean enabled) {
        this.topRightCell.setHintShown(enabled);
    }

    public final boolean isAligned() {
        // True when the top-left, top-right and bottom-left tiles are all activated.
        if (this.topLeftCell.getActivated() && this.topRightCell.getActivated() && this.bottomLeftCell.getActivated()) {
            return true;
        }
        return false;
    }
}
