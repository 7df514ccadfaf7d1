// Rows of three values each

public interface EntryTable {

    /**
     * Each row holds three shorts, and the second value runs from 15 to 400 across the eight rows.
     */
    public static final short[][] entries = {
        {1, 150, 20},
        {13, 15, 20},
        {29, 100, 0},
        {16, 30, 10},
        {47, 100, 0},
        {53, 100, 15},
        {62, 100, 10},
        {63, 400, 10},
    };

}
