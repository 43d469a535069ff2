package unnamed;

/**
 * Four GateTiles registered as one block. For x=5, y=3 the cells sit at (5,3), (5,4), (4,4) and
 * (4,3), with indexes 0 to 3.
 */
public final class QuadBlock {

    private short[] xs = new short[2];
    private short[] ys = new short[2];
    private short[] corners = new short[2];
    private short[] edges = new short[2];
    GateTile topLeftCell;
    private GateTile topRightCell;
    private GateTile bottomLeftCell;
    private GateTile bottomRightCell;

    public QuadBlock(short x, short y) {
        this.xs[0] = x;
        this.xs[1] = y;
        this.ys[0] = x;
        this.ys[1] = (short) (y + 1);
        this.corners[0] = (short) (x - 1);
        this.corners[1] = (short) (y + 1);
        this.edges[0] = (short) (x - 1);
        this.edges[1] = y;
        this.topLeftCell = new GateTile(this.xs[0], this.xs[1], (short) 0);
        this.topRightCell = new GateTile(this.ys[0], this.ys[1], (short) 1);
        this.bottomLeftCell = new GateTile(this.corners[0], this.corners[1], (short) 2);
        this.bottomRightCell = new GateTile(this.edges[0], this.edges[1], (short) 3);
        this.topLeftCell.onEnter();
        this.topRightCell.onEnter();
        this.bottomLeftCell.onEnter();
        this.bottomRightCell.onEnter();
        ActorRegistry.getInstance().register(this.topLeftCell);
        ActorRegistry.getInstance().register(this.topRightCell);
        ActorRegistry.getInstance().register(this.bottomLeftCell);
        ActorRegistry.getInstance().register(this.bottomRightCell);
    }

    public final void moveAll(byte direction) {
        this.topLeftCell.setFacing(direction);
        this.topRightCell.setFacing(direction);
        this.bottomLeftCell.setFacing(direction);
        this.bottomRightCell.setFacing(direction);
    }

    public final void settle() {
        this.topRightCell.setHintShown(false);
        // All four cells must be able to move. Otherwise nothing changes except that the hint is
        // hidden.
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
        // Only the cell with index 1 carries the hint.
        this.topRightCell.setHintShown(enabled);
    }

    public final boolean isAligned() {
        // True when the first three cells are activated.
        if (this.topLeftCell.getActivated() && this.topRightCell.getActivated() && this.bottomLeftCell.getActivated()) {
            return true;
        }
        return false;
    }
}
