package unnamed;

// Projection with the single "data15" column
class ProjectionColumns extends Object {

    /**
     * Every caller shares this one array and must leave its element unchanged.
     */
    public static final String[] PROJECTION = {"data15"};

}
