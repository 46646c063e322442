/*
 * Reads a 3x3 matrix of nine big-endian 32-bit ints (36 bytes) and classifies it as 90, 180 or 270
 * degrees, or 0 when no reference matches.
 */
package unnamed;

class TransformMatrix {

    private static final int[][] ROTATE_90_MATRIX = new int[][]{
            {0x00000000, 0xffff0000, 0x00000000},
            {0x00010000, 0x00000000, 0x00000000},
            {0x00000000, 0x00000000, 0x40000000},
    };

    private static final int[][] ROTATE_180_MATRIX = new int[][]{
            {0xffff0000, 0x00000000, 0x00000000},
            {0x00000000, 0xffff0000, 0x00000000},
            {0x00000000, 0x00000000, 0x40000000},
    };

    private static final int[][] ROTATE_270_MATRIX = new int[][]{
            {0x00000000, 0x00010000, 0x00000000},
            {0xffff0000, 0x00000000, 0x00000000},
            {0x00000000, 0x00000000, 0x40000000},
    };

    private int[][] matrix;

    public TransformMatrix(byte[] matrixBytes) {

        matrix = new int[3][3];

        int i = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Offset is i * 32 / 8 = 4i, so entry (row, col) starts at byte 4*(3*row+col);
                // e.g. (2,2) reads bytes 32 to 35, so at least 36 bytes are needed.
                matrix[row][col] = ByteUtils.readInt32BigEndian(matrixBytes, i++ * Integer.SIZE / Byte.SIZE);
            }
        }
    }

    private boolean matchesMask(int[][] a, int[][] b) {
        // Only a[0][1] and a[1][1] are compared; the other entries of the reference matrices do
        // not affect the result.
        for (int row = 0; row < 2; row++) {
            for (int col = 1; col <= 1; col++) {
                if (a[row][col] != b[row][col]) {
                    return false;
                }
            }
        }

        return true;
    }

    public int toDegrees() {

        // Tried in order 90, 180, 270; e.g. [0][1]=0x00010000 with [1][1]=0 matches only the 270
        // reference.
        if (matchesMask(matrix, ROTATE_90_MATRIX)) {
            return 90;
        } else if (matchesMask(matrix, ROTATE_180_MATRIX)) {
            return 180;
        } else if (matchesMask(matrix, ROTATE_270_MATRIX)) {
            return 270;
        }

        // Any pair matching none of the references, e.g. [0][1]=0 with [1][1]=0x00010000, gives 0.
        return 0;
    }
}
