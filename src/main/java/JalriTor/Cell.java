package JalriTor;

// A board position: col 0..4, row 0..9 counted from the bottom
public class Cell {
    /**
     * The larger of the two offsets: from (0,0) to (3,1) is 3 steps.
     */
    int col;
    int row;

    public Cell() {
    }
    public Cell(Cell c) {
        set(c);
    }
    public void set(Cell c) {
        col = c.col;
        row = c.row;
    }
    // Steps between two cells along one of the eight scan directions
    public int distanceTo(Cell c) {
        int dc = Math.abs(col-c.col);
        int dr = Math.abs(row-c.row);
        if (dc > dr) return dc;
        return dr;
    }
}
